/*
 * Generic message dialog whose title and message travel in the fragment arguments, so they survive
 * recreation. The cancelable flag is set on the fragment itself. When the host activity implements
 * OnDialogShownListener, it is told once the dialog is on screen.
 */
package com.taltero.mobile.core.startpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dialog.DialogFactory;

public class MessageDialogFragment extends DialogFragment {

    public static MessageDialogFragment newInstance(String title, String message, boolean cancelable) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        fragment.setArguments(bundle);
        // Cancelability is a fragment property, not an argument, so it is applied here rather than
        // read back in onCreateDialog.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");
        Dialog dialog = DialogFactory.create(getActivity()).setTitle(title).setMessage(message).create();
        // The host type is checked when the dialog is built, but the host is fetched again inside
        // onShow, so the callback reaches whichever activity hosts the fragment at show time.
        if (getActivity() instanceof OnDialogShownListener) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((OnDialogShownListener)getActivity()).onDialogShown();
                }
            });
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getActivity();
    }

    /**
     * SyncApGuidanceDialog implements this to start its dictionary work only after the updating
     * message is visible.
     */
    public interface OnDialogShownListener {
        void onDialogShown();
    }
}
