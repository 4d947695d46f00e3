/*
 * Sync setup guidance dialog that cannot be cancelled and hides the soft keyboard in the host
 * window. Its two layout buttons each dismiss it, then call onSetUpSyncRequested or
 * onSyncLaterRequested on the host activity if it implements SyncApGuidanceListener.
 * SyncApGuidanceDialog is such a host.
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

public class SyncApGuidanceFragment extends DialogFragment {

    /**
     * SyncApGuidanceDialog implements this. Setup enables sync and opens the settings screen;
     * later shows a follow-up message.
     */
    interface SyncApGuidanceListener {
        void onSetUpSyncRequested();

        void onSyncLaterRequested();
    }

    /**
     * The empty arguments bundle keeps getArguments non-null after recreation, though nothing
     * reads it.
     */
    static SyncApGuidanceFragment newInstance() {
        SyncApGuidanceFragment fragment = new SyncApGuidanceFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Without this, the back key could close the dialog without either callback, and the host
        // activity would be left open with no way forward.
        setCancelable(false);
        AlertDialog.Builder builder = DialogFactory.create(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.syncap_guidance, null, false);
        // These are layout views, not builder buttons, so closing the dialog is left to each
        // listener's own dismiss call.
        View positiveButton = (Button)dialogView.findViewById(R.id.dlgButtonPos);
        View negativeButton = (Button)dialogView.findViewById(R.id.dlgButtonNeg);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss first, then look up the host; the host is found through getActivity at
                // click time rather than kept in a field.
                SyncApGuidanceFragment.this.dismiss();
                Activity activity = SyncApGuidanceFragment.this.getActivity();
                // A host that does not implement the listener gets no callback; the dialog just
                // closes.
                if (activity instanceof SyncApGuidanceListener) {
                    SyncApGuidanceListener listener = (SyncApGuidanceListener)activity;
                    listener.onSetUpSyncRequested();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SyncApGuidanceFragment.this.dismiss();
                Activity activity = SyncApGuidanceFragment.this.getActivity();
                if (activity instanceof SyncApGuidanceListener) {
                    SyncApGuidanceListener listener = (SyncApGuidanceListener)activity;
                    listener.onSyncLaterRequested();
                }
            }
        });

        builder.setView(dialogView);

        builder.setTitle(R.string.dialog_title_syncap_guidance);
        return builder.create();
    }
}
