/*
 * Runs one of two resets, chosen by the android:title resource this preference was declared with,
 * and does nothing unless performReset gets true. The settings reset calls
 * KeyboardSettings.applyOperatorChange, calls AppBridge.resetCloud on success, shows a success or
 * failure toast and returns the control panel to its main screen if one was set. The learning
 * reset opens the engine with a dictionary config parsed from a raw resource and clears learning
 * data for both input languages. It then restores the language, releases the engine and clears
 * input history.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.preference.DialogPreference;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.AtokEngine.InputLanguage;
import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;
import config.DictionaryConfig;
import config.PropertiesDictionaryConfig;

import java.io.IOException;
import java.io.InputStream;

public final class ClearSettingDialog extends DialogPreference {

	/**
	 * Title resource read from the layout; it falls back to the settings-reset title when the
	 * attribute is absent. Any id other than the two reset titles makes performReset do nothing.
	 */
	private final int titleResId;
	/**
	 * Set through setControlPanel and used only after a settings reset. When it is null, the toast
	 * is still shown.
	 */
	private BaseAtokControlPanel controlPanel;

	public ClearSettingDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		titleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", //$NON-NLS-1$
				"title", //$NON-NLS-1$
				R.string.setting_reset_settings);
	}
	public ClearSettingDialog(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		titleResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", //$NON-NLS-1$  
				"title", //$NON-NLS-1$
				R.string.setting_reset_settings);
	}

	public void performReset(boolean positiveResult) {

		if (positiveResult) {

			Context context = getContext();
			Context app = context.getApplicationContext();
			int toastMsgId = R.string.message_done_reset_settings;

			if (titleResId == R.string.setting_reset_settings) {

				boolean result = KeyboardSettings.applyOperatorChange(context);
				if (result) {

					AppBridge.resetCloud();
					toastMsgId = R.string.message_done_reset_settings;
				} else {
					toastMsgId = R.string.message_failed_reset_settings;
				}

				Toast.makeText(app, toastMsgId, Toast.LENGTH_LONG).show();
				if (controlPanel != null) {
					controlPanel.exitToMain();
				}
			} else if (titleResId == R.string.setting_reset_learn) {

				try {
					
					InputStream is;
					
					Resources resources = context.getResources();
					is = resources.openRawResource(R.raw.atokengine);
					DictionaryConfig dc;
					// The stream is closed in finally whether or not parsing succeeds. An
					// IOException from opening, parsing or closing reaches the outer catch and
					// shows the failure toast.
					try {
						dc = PropertiesDictionaryConfig.create(is);
					} finally {
						is.close();
					}
					AtokEngine engine = AtokEngine.getInstance();
					// The engine is released in the finally below, even if a language switch or
					// clear throws.
					engine.open(context, dc, AtokEngine.getLicense());

					try {
						// reset learning of the other language first, then of the current one
						AtokEngine.InputLanguage inputLang = engine.getLanguage();
						// A null language counts as Japanese, so English learning is cleared first
						// and Japanese second.
						if (inputLang == null) {
							inputLang = InputLanguage.JAPANESE;
						}
						// For example, with English current, Japanese is cleared first, then
						// English, and the engine is left set to English.
						if (InputLanguage.ENGLISH ==inputLang) {
							engine.setLanguage(InputLanguage.JAPANESE);
						} else {
							engine.setLanguage(InputLanguage.ENGLISH);
						}
						engine.clearLearningData();

						engine.setLanguage(inputLang);
						engine.clearLearningData();

					} finally {
						engine.release();
					}
					// History is cleared only after the engine is released and only when no
					// IOException occurred.
					InputHistory.clearHistory(app);
					Toast.makeText(app, R.string.message_done_reset_learn, Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(app, R.string.message_failed_reset_learn, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public void setControlPanel(BaseAtokControlPanel controlPanel) {
		this.controlPanel = controlPanel;
	}
}
