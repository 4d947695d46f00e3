/*
 * Shows a plain alert whose title and message come from the fragment arguments. The host activity
 * can follow its lifecycle by implementing the two listener interfaces. UpdateShowListener is told
 * when the dialog appears, and UpdateDismissListener is told when it goes away.
 */
package com.taltero.mobile.core.startpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.taltero.mobile.core.dialog.AlertDialogFactory;

public class UpdateNotificationDialogFragment extends DialogFragment {

	public interface UpdateShowListener {
		void onShow2();
	}

	public interface UpdateDismissListener {
		void onDismissed();
	}

	public static UpdateNotificationDialogFragment newInstance(final String title, final String message, final boolean cancelable) {
		final UpdateNotificationDialogFragment fragment = new UpdateNotificationDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		fragment.setArguments(bundle);
		// Cancelability is set on the fragment itself rather than in the arguments, and it decides
		// whether back or an outside touch closes the dialog.
		fragment.setCancelable(cancelable);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The arguments bundle is set only by newInstance, so creating the fragment any other way
		// leaves it null and this line throws.
		final Bundle b = getArguments();
		final String title = b.getString("title");
		final String message = b.getString("message");
		final AlertDialog dialog = AlertDialogFactory.create(getActivity()).setTitle(title).setMessage(message).create();
		// The host is checked once, when the dialog is built, and no show listener is attached if
		// the host does not implement the interface at that point.
		if (getActivity() instanceof UpdateShowListener) {
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					((UpdateShowListener) getActivity()).onShow2();
				}
			});
		}
		return dialog;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Runs after any dismissal, including a cancel when the dialog is cancelable, so the host
		// hears about every way the dialog can close.
		super.onDismiss(dialog);
		final FragmentActivity activity = getActivity();
		if (activity instanceof UpdateDismissListener) {
			((UpdateDismissListener) activity).onDismissed();
		}
	}
}
