/*
 * Shows a Yes/No confirmation dialog inside a translucent activity and closes the activity once
 * the user answers. For the WEB type, a Yes opens the URL passed in the intent before the activity
 * closes. The activity receives the answer as the dialog's ConfirmListener.
 */
package com.taltero.mobile.core.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.dialog.ConfirmDialog.ConfirmListener;
import com.taltero.mobile.core.dialog.ConfirmDialog.ConfirmType;
import com.justsystems.atokmobile.pv.service.R;

/**
 * 確認ダイアログ
 */
public class ConfirmActivity extends EdgeToEdgeActivity implements ConfirmListener {
	/**
	 * Set only when the type is WEB; null means a Yes just closes the activity.
	 */
	private String confirmUrl;

	@Override
	public void onCancelled() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug(this, "onCreate");
		setTitle("");
		Intent intent = getIntent();
		// The theme is set before super.onCreate so that the translucent dialog style applies to
		// the window when it is created.
		setTheme(R.style.Theme_ApplicationTranslucentDialog);
		super.onCreate(savedInstanceState);
		ConfirmType type = (ConfirmType) intent.getSerializableExtra("confirm_type");
		if (ConfirmType.WEB.equals(type)) {
			confirmUrl = intent.getStringExtra("confirm_url");
		} else {
			confirmUrl = null;
		}
		// After recreation, such as a rotation, the fragment manager restores the existing dialog,
		// so this check stops a second one from being shown.
		if (getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment") == null) {
			ConfirmDialog dialog = ConfirmDialog.newInstance(type);
			dialog.show(getSupportFragmentManager(), "ConfirmDialogFragment");
		}
	}

	@Override
	public void onConfirmed() {
		if (confirmUrl != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(confirmUrl));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
}
