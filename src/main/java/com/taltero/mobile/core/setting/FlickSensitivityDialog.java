/*
 * Shows a stored sensitivity integer as its summary, computed at construction and again on each
 * updateSummary call. The title decides which of two preference keys is read.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

public final class FlickSensitivityDialog extends DialogPreference {

	public FlickSensitivityDialog(Context context, AttributeSet attrs) {

		super(context, attrs);
		updateSummary();
	}

	public void updateSummary() {

		final Context context = getContext();
		Resources res = context.getResources();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(super.getContext());
		
		String key;
		// The flick key is read only when getTitle() equals the flick-sensitivity setting string; any
		// other value reads the gesture key.
		if (getTitle().equals(getContext().getResources().getString(R.string.setting_kbd_flick_sensitivity))) {
			key = res.getString(R.string.pref_kbd_flick_sensitivity);
		} else {
			key = res.getString(R.string.pref_kbd_gesture_sensitivity);
		}

		// A missing value reads as 50, and negatives are clamped, so the summary is never
		// negative. For example, a stored -3 shows "0".
		int fs = pref.getInt(key, 50);
		fs = fs < 0 ? 0 : fs;
		
		// The summary is the bare number, with no unit appended.
		setSummary(Integer.toString(fs));
	}
}
