/*
 * A checkbox preference that unchecks with a single tap but needs a confirmed warning to become
 * checked. A tap while checked lets the base class toggle it off. A tap while unchecked shows the
 * warning dialog instead, and only its OK button checks the box. Cancel or dismissal leaves it
 * unchecked.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

public class JBCursorPreference extends CheckBoxPreference implements DialogInterface.OnClickListener {

	/**
	 * Context kept from construction, used to build the warning dialog.
	 */
	private final Context context;

	public JBCursorPreference(Context context, AttributeSet attrs) {

		super(context, attrs);
		this.context = context;
	}

	public JBCursorPreference(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		this.context = context;
	}

	private void showComposingWarning() {
		DialogFactory.newBuilder(context)
				.setTitle(R.string.setting_not_update_composing)
				.setMessage(R.string.dialog_message_not_update_composing)
				.setPositiveButton(R.string.ok, this)
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
	}

	@Override
	protected void onClick() {
		if (isChecked()) {
			super.onClick();
		} else {
			showComposingWarning();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Unlike super.onClick, setChecked does not go through callChangeListener. It only
			// stores and shows the new state.
			setChecked(true);
		}
	}
}
