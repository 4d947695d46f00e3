/*
 * Shows the counter guidance layout as a dialog that cannot be cancelled and hides the soft
 * keyboard while it is up. Both buttons close the dialog, then report the choice to the host
 * activity if it implements CounterGuidanceListener; any other host only sees the dialog close.
 */
package com.taltero.mobile.core.startpage;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.justsystems.atokmobile.pv.service.R;
import dialog.DialogFactory;

public class CounterGuidanceDialog extends DialogFragment {
    /**
     * The arguments bundle is empty, but giving every instance one keeps getArguments non-null
     * after the fragment is recreated.
     */
    static CounterGuidanceDialog newInstance() {
        CounterGuidanceDialog fragment = new CounterGuidanceDialog();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This changes the host activity's window, not the dialog's, so the keyboard stays hidden
        // behind the dialog.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Back presses and outside touches do nothing, so only the two layout buttons can close
        // the dialog.
        setCancelable(false);
        AlertDialog.Builder builder = DialogFactory.create(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.counter_guidance, null, false);
        // The buttons belong to the inflated layout, not to the builder, so the builder does not
        // dismiss on click and each listener must call dismiss itself.
        View positiveButton = (Button)dialogView.findViewById(R.id.dlgButtonPos);
        View negativeButton = (Button)dialogView.findViewById(R.id.dlgButtonNeg);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismiss comes before the callback, so the listener runs with the dialog
                // already closing; getActivity is still read afterwards to find the host.
                CounterGuidanceDialog.this.dismiss();
                Activity activity = CounterGuidanceDialog.this.getActivity();
                if (activity instanceof CounterGuidanceListener) {
                    CounterGuidanceListener listener = (CounterGuidanceListener)activity;
                    listener.onPositiveClicked();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CounterGuidanceDialog.this.dismiss();
                Activity activity = CounterGuidanceDialog.this.getActivity();
                if (activity instanceof CounterGuidanceListener) {
                    CounterGuidanceListener listener = (CounterGuidanceListener)activity;
                    listener.onNegativeClicked();
                }
            }
        });

        builder.setView(dialogView);

        builder.setTitle(R.string.dialog_title_counter_guidance);
        return builder.create();
    }

    /**
     * Implemented by the host activity; the dialog never holds a reference to it and finds it
     * through getActivity at click time.
     */
    interface CounterGuidanceListener {
        void onNegativeClicked();

        void onPositiveClicked();
    }
}
