/*
 * Shows a guidance dialog from the counter_guidance layout that the back key cannot dismiss. The
 * layout supplies its own positive and negative buttons. Each button first dismisses the dialog
 * and then reports the choice to the host activity, but only if that activity implements
 * PassportGuidanceCallback. With any other host, a click only closes the dialog.
 */
package com.taltero.mobile.core.startpage;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.taltero.mobile.core.dialog.AlertDialogFactory;
import com.justsystems.atokmobile.pv.service.R;

public class PassportCounterGuidanceDialogFragment extends DialogFragment {

	/**
	 * Host activities implement this to learn which button closed the dialog.
	 */
	interface PassportGuidanceCallback {
		void onPositiveClicked();
		void onNegativeClicked();
	}

	static PassportCounterGuidanceDialogFragment newInstance() {
		final PassportCounterGuidanceDialogFragment fragment = new PassportCounterGuidanceDialogFragment();
		final Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden in the host window while the guidance is shown.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//バックキーをキャンセルされないようにする
		setCancelable(false);
		// The builder only supplies the title and the frame; the buttons come from the inflated
		// layout, not from the builder.
		final AlertDialog.Builder adb = AlertDialogFactory.create(getActivity());
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.counter_guidance, null, false);
		final Button positive = (Button) view.findViewById(R.id.dlgButtonPos);
		final Button negative = (Button) view.findViewById(R.id.dlgButtonNeg);
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback runs, so a callback that opens
				// another screen does not find this dialog still showing.
				PassportCounterGuidanceDialogFragment.this.dismiss();
				if (getActivity() instanceof PassportGuidanceCallback) {
					((PassportGuidanceCallback) getActivity()).onPositiveClicked();
				}
			}
		});

		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PassportCounterGuidanceDialogFragment.this.dismiss();
				if (getActivity() instanceof PassportGuidanceCallback) {
					((PassportGuidanceCallback) getActivity()).onNegativeClicked();
				}
			}
		});
		adb.setView(view);
		adb.setTitle(R.string.dialog_title_counter_guidance);

		return adb.create();
	}

}
