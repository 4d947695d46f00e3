/*
 * Activity with no UI of its own. In onCreate it cancels the notification it was launched from,
 * asks for the system input method picker and finishes at once. createIntent builds the launch
 * intent with no animation and adds the notification ID under "notificationIdKey" only when it is
 * non-zero.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

/**
 * 入力メソッドピッカーを表示するためのダイアログ<br />
 * 入力メソッドピッカーはシステム的にはInputMethodManager.showInputMethodPicker()で表示される.
 */
public class ShowImePickerActivity extends Activity {

	public static Intent createIntent(Context context, int imeNotificationId) {
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}

		Intent intent = new Intent(context, ShowImePickerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Zero means no notification. This matches cancelNotification, where a missing extra reads
		// back as 0 and is skipped.
		if (imeNotificationId != 0) {
			intent.putExtra("notificationIdKey", imeNotificationId);
		}
		return intent;
	}

	private void cancelNotification() {
		if (getIntent().getExtras() != null) {
			int notificationId = getIntent().getExtras().getInt("notificationIdKey");
			if (notificationId != 0) {
				NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mgr.cancel(notificationId);
			}
		}
	}

	private void showImePicker() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showInputMethodPicker();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cancelNotification();
		showImePicker();

		// Finishing inside onCreate keeps this activity from staying on screen.
		finish();
	}
}
