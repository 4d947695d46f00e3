/*
 * Dialog preference whose summary shows, in whole milliseconds, the auto cursor delay stored under
 * a key picked by the tenkey input mode. The summary is refreshed when constructed, when attached
 * and when a dependency changes.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import com.justsystems.atokmobile.pv.service.R;

import app.prefs.PreferenceReader;

public final class AutoCursorSpeedDialog extends DialogPreference {
    /**
     * Key and default delay set by readCursorDelay for the current mode.
     */
    private int delayLabelRes;
    private int defaultDelay;
    private int tenkeyMode;

    public AutoCursorSpeedDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set here so the summary is filled in before the preference is attached.
        updateSummary();
    }

    private float readCursorDelay() {
        PreferenceReader reader = new PreferenceReader(getContext());
        // The mode defaults to 1; modes 1, 2 and 3 default to 500 ms, and any other mode uses the
        // repeat key with 1000 ms.
        tenkeyMode = reader.getParsedInt(R.string.pref_kbd_tenkey_input, 1);
        switch (tenkeyMode) {
            case 2:
                delayLabelRes = R.string.pref_kbd_multitap_cursor_delay_flick;
                defaultDelay = 500;
                break;
            case 3:
                delayLabelRes = R.string.pref_kbd_multitap_cursor_delay_bell;
                defaultDelay = 500;
                break;
            case 1:
                delayLabelRes = R.string.pref_kbd_multitap_cursor_delay_satellite;
                defaultDelay = 500;
                break;
            default:
                delayLabelRes = R.string.pref_kbd_multitap_cursor_delay_repeat;
                defaultDelay = 1000;
                break;
        }

        float speed = reader.getFloat(delayLabelRes, defaultDelay);
        // A negative stored delay shows as 0.
        if (speed < 0) {
            speed = 0;
        }
        return speed;
    }

    public void updateSummary() {
        float speed = readCursorDelay();
        // The cast truncates: a stored 750.9 shows as 750 ms.
        setSummary(((int) speed) + " ms");
    }

    @Override
    public void onAttached() {
        super.onAttached();
        updateSummary();
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        updateSummary();
    }
}
