/*
 * Exercises KeyboardSettings against real Robolectric preferences. Values written through its
 * setter or straight through PreferenceWriter are read back by a freshly constructed instance. The
 * static margin helpers rewrite margin preferences and report whether they changed anything.
 * Construction with a stored version code of 80 rewrites the floating flags. Each test builds a
 * new instance after writing, because the stored values are taken in when an instance is
 * constructed.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.keyboard.KeyboardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PreferenceReader;
import app.prefs.PreferenceWriter;

@RunWith(RobolectricTestRunner.class)
public class KeyboardSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsChangedReadBackAfterReload() {
        KeyboardSettings settings = new KeyboardSettings(context);
        // Portrait allows at most 1.4.
        settings.setKeyboardScale(context, KeyboardType.QWERTY_HIRAGANA, 2.0f);
        PreferenceWriter.saveString(context, R.string.pref_candidates_port, "3");
        PreferenceWriter.saveBoolean(context, R.string.pref_learning, false);

        KeyboardSettings reloaded = new KeyboardSettings(context);
        // The scale set for QWERTY_HIRAGANA is read back for QWERTY_ALPHABET, clamped from 2.0 to
        // 1.4, while TENKEY_HIRAGANA keeps 1.0.
        assertEquals(1.4f, reloaded.getKeyboardScale(context.getResources(), KeyboardType.QWERTY_ALPHABET), 0.01f);
        assertEquals(1.0f, reloaded.getKeyboardScale(context.getResources(), KeyboardType.TENKEY_HIRAGANA), 0.01f);
        // The row count is stored as the string "3" and read back as the int 3 for the portrait
        // case.
        assertEquals(3, reloaded.getCandidateRows(true));
        assertFalse(reloaded.isLearning());
    }

    @Test
    public void floatingMarginsAreResetOnlyWhileUntouched() {
        int forced = context.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_size);
        assertTrue(KeyboardSettings.forceMargins(context, true));
        PreferenceReader reader = new PreferenceReader(context);
        // Forcing sets each margin preference, tenkey margins and floating padding alike, to the
        // pixel size of the dimension resource.
        assertEquals(forced, reader.getInt(R.string.pref_tenkey_kbd_left_margin, 0));
        assertEquals(forced, reader.getInt(R.string.pref_sip_floating_bottom_padding_port, 0));
        // Already at the forced size: nothing more to force.
        assertFalse(KeyboardSettings.forceMargins(context, true));

        // The user moved the qwerty keyboard: only the tenkey group goes back to 0.
        PreferenceWriter.saveInt(context, R.string.pref_qwerty_kbd_left_margin, forced + 1);
        // resetMargins returns true because the tenkey group still held exactly the forced size;
        // the qwerty group, with one side at forced + 1, is left whole, so its right margin stays
        // at forced.
        assertTrue(KeyboardSettings.resetMargins(context, true));
        assertEquals(0, reader.getInt(R.string.pref_tenkey_kbd_left_margin, -1));
        assertEquals(forced + 1, reader.getInt(R.string.pref_qwerty_kbd_left_margin, -1));
        assertEquals(forced, reader.getInt(R.string.pref_qwerty_kbd_right_margin, -1));
    }

    @Test
    public void oldInstallTurnsFloatingOffWhereBothKeyboardsFit() {
        // Storing version code 80 in the eternal preferences sets up the case the constructor
        // handles below.
        context.getSharedPreferences(context.getString(R.string.prefname_eternal), 0).edit()
                .putInt(context.getString(R.string.pref_version_code), 80).commit();
        PreferenceWriter.saveBoolean(context, R.string.pref_sip_floating_kbd_port, true);
        PreferenceWriter.saveBoolean(context, R.string.pref_sip_floating_kbd_land, true);
        // Small margins everywhere; only the landscape keyboard floats high above the bottom.
        PreferenceWriter.saveInt(context, R.string.pref_sip_floating_bottom_padding_land, 50);

        KeyboardSettings settings = new KeyboardSettings(context);
        assertFalse(settings.isFloatingPort());
        assertTrue(settings.isFloatingLand());
        // The change is written back to the preferences, not only held in the instance.
        assertFalse(new PreferenceReader(context).getBoolean(R.string.pref_sip_floating_kbd_port, true));
    }
}
