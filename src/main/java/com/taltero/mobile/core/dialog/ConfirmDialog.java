/*
 * Builds a Yes/No dialog whose title and message come from a ConfirmType's string resources.
 * newInstance resolves those strings once and stores them in the fragment's arguments, so
 * onCreateDialog can rebuild the same dialog after recreation. Yes, No, and a cancel by the back
 * key or an outside touch are each reported to a ConfirmListener. The target fragment is tried
 * first, then the host activity.
 */
package com.taltero.mobile.core.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.taltero.mobile.core.BaseAtok;
import com.justsystems.atokmobile.pv.service.R;
import dialog.DialogFactory;

/**
 * 確認ダイアログ
 */
public class ConfirmDialog extends DialogFragment {
	/**
	 * Each constant pairs a title string resource with a message string resource, in that order in
	 * the constructor.
	 */
	public enum ConfirmType {
        APP(R.string.confirm_dialog_external_app_title, R.string.confirm_dialog_external_app_message),
        WEB(R.string.confirm_dialog_external_web_title, R.string.confirm_dialog_external_web_message),
        ;
        private int titleRes;
        private int messageRes;
        ConfirmType(int title, int message) {
        	titleRes = title;
        	messageRes = message;
        }
        int getMessageRes() {
        	return messageRes;
        }
        int getTitleRes() {
        	return titleRes;
        }
    }

    /**
     * Callback for confirmation dialog
     */
    public interface ConfirmListener {

        /**
         * Called when Yes is clicked.
         */
        void onConfirmed();

        /**
         * Called when No is clicked, or dialog is closed without choice.
         */
        void onCancelled();
    }

    /**
     * The strings are resolved through BaseAtok.getContext() when the dialog is made, not when it
     * is shown. A null type throws NullPointerException at the first getter.
     */
    public static ConfirmDialog newInstance(ConfirmType type) {
        String title = BaseAtok.getContext().getString(type.getTitleRes());
        String message = BaseAtok.getContext().getString(type.getMessageRes());

        ConfirmDialog instance = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden while the dialog is up, so it does not cover the host
        // window behind the translucent dialog.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // These keys must match the ones written in newInstance; a dialog created without
        // newInstance has no arguments to read.
        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");
        Dialog dialog =
        	DialogFactory.newBuilder(getActivity())
        		.setTitle(title)
				.setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyConfirmed();
					}
				})
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notifyCancelled();
					}
				})
                .create();
        return dialog;
    }

    /**
     * Notify cancellation.
     */
    public void notifyCancelled() {
        // The fragment from getTargetFragment() takes precedence over the activity, and only one of them is
        // notified. If neither implements ConfirmListener, the choice is dropped.
        Fragment fragment = getTargetFragment();
        if (fragment instanceof ConfirmListener) {
            ((ConfirmListener) fragment).onCancelled();
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof ConfirmListener) {
                ((ConfirmListener) activity).onCancelled();
            }
        }
    }

    /**
     * Notify confirmation.
     */
    public void notifyConfirmed() {
        // Uses the same routing as notifyCancelled: the target fragment is notified if it is a
        // listener, otherwise the activity is, and otherwise nothing happens.
        Fragment fragment = getTargetFragment();
        if (fragment instanceof ConfirmListener) {
            ((ConfirmListener) fragment).onConfirmed();
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof ConfirmListener) {
                ((ConfirmListener) activity).onConfirmed();
            }
        }
    }

    /**
     * The framework calls this when the dialog is dismissed without a button, such as by the back
     * key or a touch outside it, so ConfirmActivity still finishes in that case.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // treat cancellation like No
        notifyCancelled();
    }
}
