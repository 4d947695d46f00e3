/*
 * Shows a stored float delay as a whole number of milliseconds in the summary, at construction and
 * on each updateSummary call.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

public final class GestureShowTimeDialog extends DialogPreference
{
    public GestureShowTimeDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        updateSummary();
    }

    public void updateSummary()
    {
        Resources res = getContext().getResources();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(super.getContext());

        // This is stored as a float, and an absent key reads as 0.0.
        float flick_delay = pref.getFloat(res.getString(R.string.pref_kbd_flick_delay_ms), 0.0F);
        
        flick_delay = (0 <= flick_delay) ? flick_delay : 0;
        
        StringBuilder sb = new StringBuilder();

        // The cast truncates toward zero. For example, 120.9 shows "120 ms", and a stored -5 has
        // already become 0 and shows "0 ms".
        sb.append((int)flick_delay).append(" ms");
        
        setSummary(sb.toString());
    }
}
