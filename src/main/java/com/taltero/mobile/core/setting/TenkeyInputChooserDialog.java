/*
 * Lets the user pick the tenkey input style and switches the related sub-settings on or off:
 * flick, gesture and multitap follow the choice, and auto cursor always stays enabled. Values are
 * the strings "0" to "3", with "-1" meaning unset and treated as "1". The constructor sets only
 * the summary; onAttached, refreshValue and callChangeListener run updateSubPreferences, which
 * needs those other preferences in the same hierarchy.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.taltero.mobile.core.common.AnalyticsHelper;
import com.justsystems.atokmobile.pv.service.R;

public final class TenkeyInputChooserDialog extends ListPreference {
	public TenkeyInputChooserDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		initValue();
	}

	private void updateSubPreferences(int value) {
		final Context context = super.getContext();
		final Resources res = context.getResources();
		final PreferenceScreen flickPreference = (PreferenceScreen) getPreferenceManager()
				.findPreference(
				res.getString(R.string.pref_kbd_flick_input_settings));
		final PreferenceScreen gesturePreference = (PreferenceScreen) getPreferenceManager()
				.findPreference(
				res.getString(R.string.pref_kbd_gesture_input_settings));
		final CheckBoxPreference multitapPreference = (CheckBoxPreference) getPreferenceManager()
				.findPreference(
				res.getString(R.string.pref_kbd_multitap_toggle_enable));
		final PreferenceScreen autoCursor = (PreferenceScreen) getPreferenceManager()
				.findPreference(res.getString(R.string.pref_kbd_auto_cursor_settings));

		// Value 1 enables gesture and multitap; 2 enables flick and multitap; 0 and 3 disable all
		// three. Any other value uses the label at index 1 with gesture and multitap on.
		boolean isFlick = false;
		boolean isGesture = true;
		boolean isMultiTap = true;
		final String[] array = res.getStringArray(R.array.setting_kbd_input);
		String inputString = array[1];
		switch (value) {
		case 1:
			inputString = array[1];
			isGesture = true;
			isMultiTap = true;
			break;
		case 2:
			inputString = array[2];
			isFlick = true;
			isGesture = false;
			isMultiTap = true;
			break;
		case 3:
			inputString = array[3];
			isGesture = false;
			isMultiTap = false;
			break;
		case 0:
			inputString = array[0];
			isGesture = false;
			isMultiTap = false;
			break;
		default:
			inputString = array[1];
			break;
		}
		setSummary(inputString);
		flickPreference.setEnabled(isFlick);
		gesturePreference.setEnabled(isGesture);
		multitapPreference.setEnabled(isMultiTap);
        autoCursor.setEnabled(true);
	}

	/**
	 * Runs from the constructor, before the preference is attached, so it reads the default shared
	 * preferences directly. An out-of-range number such as 7 falls back to the label at index 1.
	 */
	private void initValue() {
		final Context context = super.getContext();
		final Resources res = context.getResources();
		final SharedPreferences manager = PreferenceManager
				.getDefaultSharedPreferences(context);
		String value = manager.getString(res
				.getString(R.string.pref_kbd_tenkey_input), "-1");
		if (value == null) {
			value = "1";
		}
		if (value.equals("-1")) {
			value = "1";
		}
		int inputOption = Integer.parseInt(value);
		String[] array = res.getStringArray(R.array.setting_kbd_input);
		if(inputOption >= 0 && inputOption < array.length) {
			setSummary(array[inputOption]);
		} else {
			setSummary(array[1]);
		}
	}

	@Override
	public void onAttached() {
		super.onAttached();
		String value = getValue();
		// Replaces the unset marker with "1" and stores it, so later reads see a real choice.
		if (value.equals("-1")) {
			value = "1";
			setValue(value);
		}
		int inputType = Integer.parseInt(value);
		updateSubPreferences(inputType);
	}

	/**
	 * Re-reads the stored choice and applies it to the value, summary and sub-preferences.
	 */
	public void refreshValue() {
		final Context context = super.getContext();
		final Resources res = context.getResources();
		final SharedPreferences manager = PreferenceManager
				.getDefaultSharedPreferences(context);
		String value = manager.getString(res
				.getString(R.string.pref_kbd_tenkey_input), "-1");
		if (value.equals("-1")) {
			value = "1";
		}
		setValue(value);
		int inputType = Integer.parseInt(value);
		updateSubPreferences(inputType);
	}

	@Override
	public boolean callChangeListener(Object newValue) {
		// Sub-preferences and analytics are updated only when the choice really changes, and the
		// analytics label is the same array entry used for the summary. The change is passed to
		// the base listener either way.
		if (!newValue.equals(getValue())) {
			final String value = (String) newValue;
			final int inputType = Integer.parseInt(value);
			updateSubPreferences(inputType);

			if (AnalyticsHelper.isAvailable()) {
				final String[] array = super.getContext().getResources()
                        .getStringArray(R.array.setting_kbd_input);
				final String inputTypeString = array[Integer.parseInt(value)];
				AnalyticsHelper.setInputStyle(inputTypeString);
			}
		}
		return super.callChangeListener(newValue);
	}
}
