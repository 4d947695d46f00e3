/*
 * Checkbox preference whose value is stored under a key picked by the current tenkey input mode
 * rather than under one key of its own. It reads that value when attached and when a dependency
 * changes, writes it when the user changes it, and each time enables or disables the auto cursor
 * speed preference to match. readAutoCursorEnabled has to run before saveAutoCursor writes,
 * because it sets the key the write uses.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

import app.prefs.PreferenceReader;

public final class AutoCursorCheckbox extends CheckBoxPreference {
    /**
     * Resource id of the key for the current mode; set only by readAutoCursorEnabled.
     */
    private int cursorLabelRes;
    private int tenkeyMode;

    public AutoCursorCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean readAutoCursorEnabled() {
        PreferenceReader reader = new PreferenceReader(getContext());
        // The mode defaults to 1 when unset; modes 2, 3 and 1 have their own keys and every other
        // value uses the repeat key, so mode 5 reads pref_kbd_multitap_cursor_repeat.
        tenkeyMode = reader.getParsedInt(R.string.pref_kbd_tenkey_input, 1);
        switch (tenkeyMode) {
            case 2:
                cursorLabelRes = R.string.pref_kbd_multitap_cursor_flick;
                break;
            case 3:
                cursorLabelRes = R.string.pref_kbd_multitap_cursor_bell;
                break;
            case 1:
                cursorLabelRes = R.string.pref_kbd_multitap_cursor_satellite;
                break;
            default:
                cursorLabelRes = R.string.pref_kbd_multitap_cursor_repeat;
                break;
        }
        // An unset key counts as enabled.
        return reader.getBoolean(cursorLabelRes, true);
    }

    private void saveAutoCursor(boolean isSet) {
        // 必ずtenkeyModeを確認してcursorLabelResも設定する。
        readAutoCursorEnabled();

        Resources r = super.getContext().getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(super.getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(r.getString(cursorLabelRes), isSet);
        // commit writes synchronously, so a read right after sees the new value.
        editor.commit();
    }

    private void updateCursorSpeedDialog(boolean enabled) {
        Resources r = super.getContext().getResources();
        // Looked up by key in this preference's hierarchy; the cast and the call expect it to
        // exist there as a DialogPreference.
        DialogPreference speedCtrl = (DialogPreference) getPreferenceManager().findPreference(
                r.getString(R.string.pref_kbd_auto_cursor_speed));
        speedCtrl.setEnabled(enabled);
    }

    @Override
    public void onAttached() {
        super.onAttached();
        boolean autoEnabled = readAutoCursorEnabled();
        setChecked(autoEnabled);
        updateCursorSpeedDialog(autoEnabled);
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        // Ignores both arguments and re-reads the stored value, so the checkbox follows whichever
        // key the current mode selects.
        boolean autoEnabled = readAutoCursorEnabled();
        setChecked(autoEnabled);
        updateCursorSpeedDialog(autoEnabled);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // The new value is saved under the mode key before the base listener runs.
        boolean autoEnabled = (Boolean) newValue;
        saveAutoCursor(autoEnabled);
        updateCursorSpeedDialog(autoEnabled);
        return super.callChangeListener(newValue);
    }
}
