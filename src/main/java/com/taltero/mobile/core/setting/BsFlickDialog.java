/*
 * Summarises the stored bs flick delay in milliseconds, computing it at construction and again on
 * each updateSummary call.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

public final class BsFlickDialog extends DialogPreference {

	public BsFlickDialog(Context context, AttributeSet attrs) {

		super(context, attrs);
		updateSummary();
	}

	public void updateSummary() {

		final Context context = getContext();
		Resources res = context.getResources();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(super.getContext());
		// A missing value reads as 50, and a negative one is clamped to 0.
		int bs_flick_delay = pref.getInt(res.getString(R.string.pref_kbd_bs_flick_delay), 50);
		if (bs_flick_delay < 0) {
			bs_flick_delay = 0;
		}
		// scale the stored value to milliseconds
		bs_flick_delay = bs_flick_delay * 600 / 100;
		// The scaling above is six times the stored value. For example, the default 50 gives
		// 50*600/100 = 300, shown as "300 ms".
		setSummary(bs_flick_delay + " ms"); //$NON-NLS-1$
	}
}
