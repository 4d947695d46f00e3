/*
 * Shows a notice dialog whose title, message and button choice travel in the fragment's arguments,
 * so they survive the fragment being recreated. It must be created through newInstance, since
 * onCreateDialog reads those arguments. However the dialog is closed, onDismiss runs and tells an
 * activity that implements AtokDialogListener to close its screen.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

/**
 * Notice with a title, a message and an OK button (and a cancel button when asked for). However it
 * is closed, its host is asked to close its screen.
 */
public class AtokDialogFragment extends DialogFragment {

    public interface AtokDialogListener {
        void closeScreen();
    }

    public static AtokDialogFragment newInstance(String title, String message, boolean cancelButton) {
        AtokDialogFragment fragment = new AtokDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelButton", cancelButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Neither button has a listener, so a click only closes the dialog, and OK and cancel both
        // end in onDismiss.
        AlertDialog.Builder builder = DialogFactory.create(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(R.string.ok, null);
        if (args.getBoolean("cancelButton")) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A host that does not implement the listener is left open.
        if (getActivity() instanceof AtokDialogListener) {
            ((AtokDialogListener) getActivity()).closeScreen();
        }
    }
}
