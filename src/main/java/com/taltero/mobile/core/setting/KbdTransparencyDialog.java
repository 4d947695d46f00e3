/*
 * Shows the stored transparency value as its summary, at construction and on each updateSummary
 * call.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

public final class KbdTransparencyDialog extends DialogPreference
{

    public KbdTransparencyDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        updateSummary();
    }

    public void updateSummary()
    {
        Resources res = getContext().getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        // A missing key reads as 50, and negatives show as 0. For example, a stored -10 gives "0".
        int theme_index = pref.getInt(res.getString(R.string.pref_sip_transparency), 50);
        if (theme_index < 0) {
        	theme_index = 0;
        }
        setSummary(Integer.toString(theme_index));
    }
    
}
