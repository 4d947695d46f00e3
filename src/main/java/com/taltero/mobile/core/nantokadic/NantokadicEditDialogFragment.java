/*
 * Shows a dialog that edits one string and reports the result to the host activity through
 * EditDialogListener. The dialog holds one EditText, prefilled from the "VALUE" argument that
 * newInstance stores, so the fragment must be built through newInstance before onCreateDialog
 * reads getArguments(). Real button handlers are attached in the OnShowListener, because
 * AlertDialog button views only exist once the dialog is shown. OK reports the current text and
 * leaves the dialog open, so the host decides when to close it. Cancel closes the dialog and then
 * reports onCancelled, and onDismiss reports onDismissed.
 */
package com.taltero.mobile.core.nantokadic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

/**
 * Dialog for editing one string. Outcomes reach the listener only when getActivity() implements
 * EditDialogListener; otherwise they are dropped.
 */
public class NantokadicEditDialogFragment extends DialogFragment {

    /**
     * onTextConfirmed may fire several times, once per OK press. onCancelled only comes from the
     * Cancel button, since the dialog cannot be cancelled by back or an outside touch. onDismissed
     * follows a dismissal from any path.
     */
    interface EditDialogListener {
        void onDismissed();

        void onTextConfirmed(String value);

        void onCancelled();
    }

    /**
     * The value goes into the arguments rather than a field so that it survives fragment
     * recreation. A null value ends up as empty text, because TextView.setText treats null as "".
     */
    static NantokadicEditDialogFragment newInstance(String value) {
        NantokadicEditDialogFragment f = new NantokadicEditDialogFragment();
        Bundle b = new Bundle();
        b.putString("VALUE", value);
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = DialogFactory.createBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dlg_edit_text, null, false);

        final String value = getArguments().getString("VALUE");

        final EditText view = (EditText) rootView.findViewById(R.id.editText);
        // The private IME option string is passed as-is to the input method serving this field.
        view.setPrivateImeOptions("ATOK_WordRegister_TextRead");

        view.setText(value);

        b.setTitle(R.string.nantokadic_title_trigger);
        // The null listener is deliberate: the OK handler is installed in onShow so that a press
        // does not auto-dismiss.
        b.setPositiveButton(R.string.ok, null);
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This listener is replaced in onShow, so it only runs if that replacement was not
                // installed.
                dialog.dismiss();
            }
        });
        b.setView(rootView);
        // Both flags are set because DialogFragment applies its own cancelable flag to the dialog,
        // which would override the builder's setting.
        b.setCancelable(false);
        setCancelable(false);

        Dialog dialog = b.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns views after the dialog is shown, which is why the wiring
                // happens here rather than on the builder.
                if (dialogInterface instanceof AlertDialog) {
                    final AlertDialog alertDialog = (AlertDialog) dialogInterface;
                    View btn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // replaces the default handler, so the OK button does not dismiss the dialog
                    if (btn != null) {
                        btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (getActivity() instanceof EditDialogListener) {
                                    ((EditDialogListener) getActivity()).onTextConfirmed(view.getText().toString());
                                }
                            }
                        });
                    }

                    btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (btn != null) {
                        btn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The dialog is closed before the listener is told, so the host
                                // never sees a still-open dialog after onCancelled.
                                dialogInterface.dismiss();
                                if (getActivity() instanceof EditDialogListener) {
                                    ((EditDialogListener) getActivity()).onCancelled();
                                }
                            }
                        });
                    }
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super runs first so the fragment finishes its own dismissal handling before the host is
        // notified.
        super.onDismiss(dialog);
        if (getActivity() instanceof EditDialogListener) {
            ((EditDialogListener) getActivity()).onDismissed();
        }
    }
}
