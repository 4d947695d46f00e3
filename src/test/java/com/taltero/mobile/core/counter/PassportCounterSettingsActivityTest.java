/*
 * Opens the passport counter settings activity, finds its preference fragment in R.id.content and
 * clicks the counter checkbox. That one click must both persist the key's boolean in the default
 * shared preferences and turn off the guidance flag read through PassportCounterPrefs, which is on
 * for a fresh install.
 */
package com.taltero.mobile.core.counter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import passport.PassportCounterPrefs;

/**
 * The passport counter's settings screen opens, saves its setting, and the guidance that leads
 * there is then no longer due.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportCounterSettingsActivityTest {
    @Test
    public void settingsScreenOpensAndSaves() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PassportCounterPrefs.isGuidanceEnabled(context));

        PassportCounterSettingsActivity activity =
                Robolectric.setupActivity(PassportCounterSettingsActivity.class);
        // Running the main looper's pending work lets the fragment transaction finish, so
        // findFragmentById does not return null.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content);
        String key = context.getString(R.string.pref_passport_counter);
        CheckBoxPreference counter = fragment.findPreference(key);
        // A fresh install starts with the counter unchecked, so one click turns it on.
        assertFalse(counter.isChecked());

        counter.performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false));
        assertFalse(PassportCounterPrefs.isGuidanceEnabled(context));
    }
}
