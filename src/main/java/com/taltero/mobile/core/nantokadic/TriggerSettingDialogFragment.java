/*
 * Shows a dialog that cannot be cancelled, with one text field filled from the "VALUE" argument
 * that newInstance sets, and reports the outcome to the host activity when it implements
 * TriggerListener. onCreateDialog builds the dialog and, once it is shown, replaces both button
 * handlers. OK passes the field text to onTriggerConfirmed without closing the dialog. Cancel
 * closes the dialog and calls onCancelled. Any dismissal also reaches onDismissed through
 * onDismiss.
 */
package com.taltero.mobile.core.nantokadic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.taltero.mobile.core.dialog.AlertDialogFactory;
import com.justsystems.atokmobile.pv.service.R;

public class TriggerSettingDialogFragment extends DialogFragment {

    /**
     * The host activity must implement this to receive anything; each call site checks
     * getActivity() at the moment it fires, so a host without this interface gets no callbacks at
     * all.
     */
    interface TriggerListener {
        void onTriggerConfirmed(String trigger);
        void onCancelled();
        void onDismissed();
    }

    /**
     * The initial text travels in the arguments bundle, so it is still there when the fragment is
     * recreated and onCreateDialog reads it back under the same "VALUE" key.
     */
    static TriggerSettingDialogFragment newInstance(String trigger) {
        TriggerSettingDialogFragment fragment = new TriggerSettingDialogFragment();
        Bundle args = new Bundle();
        args.putString("VALUE", trigger);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = AlertDialogFactory.create(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dlg_edit_text, null, false);

        Bundle args = getArguments();
        String initialValue = args.getString("VALUE");

        final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
        // Passes a private option string to whichever input method serves this field.
        editText.setPrivateImeOptions("ATOK_WordRegister_TextRead");
        editText.setText(initialValue);

        builder.setTitle(R.string.nantokadic_title_trigger);

        // The button is registered with no listener only so that it exists; its real handler is
        // attached in onShow. A handler set directly on the Button leaves the dialog open after
        // OK, whereas a builder listener would close it automatically.
        builder.setPositiveButton(R.string.ok, null);  // OnClickListener はあとでセット

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setView(dialogView);
        // Both the dialog and the fragment are marked not cancelable, so a back press or a touch
        // outside does not close it; only the buttons do.
        builder.setCancelable(false);
        setCancelable(false);

        AlertDialog alertDialog = builder.create();
        // The buttons can only be fetched after the dialog is shown, which is why their handlers
        // are attached in a show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                if (dialog instanceof AlertDialog) {
                    Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    if (button != null) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof TriggerListener) {
                                    ((TriggerListener) getActivity()).onTriggerConfirmed(editText.getText().toString());
                                }
                            }
                        });
                    }
                    // This replaces the negative listener set on the builder, so this handler is
                    // the one that runs: it dismisses the dialog and then reports the cancel.
                    Button button2 = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (button2 != null) {
                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                if (getActivity() instanceof TriggerListener) {
                                    ((TriggerListener) getActivity()).onCancelled();
                                }
                            }
                        });
                    }
                }
            }
        });

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof TriggerListener) {
            ((TriggerListener) getActivity()).onDismissed();
        }
    }
}
