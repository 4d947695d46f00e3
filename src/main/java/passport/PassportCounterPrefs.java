/*
 * Reads and writes two keys in the default preferences. Guidance is due while the counter key is
 * absent, and a separate boolean records whether the guidance has been shown.
 */
package passport;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

/**
 * The passport counter's settings: the counter setting its screen saves, and the state of the
 * guidance that leads there (due until that screen has set the counter, and not once shown).
 */
public final class PassportCounterPrefs {
    private PassportCounterPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isGuidanceEnabled(Context context) {
        // Any stored value for the counter key, even false, turns the guidance off; only removing
        // the key brings it back.
        return !prefs(context).contains(context.getString(R.string.pref_passport_counter));
    }

    public static boolean isGuidanceShown(Context context) {
        // False until setGuidanceShown stores true.
        return prefs(context).getBoolean(context.getString(R.string.pref_passport_counter_guidance_shown), false);
    }

    public static void setGuidanceShown(Context context, boolean shown) {
        prefs(context).edit()
                .putBoolean(context.getString(R.string.pref_passport_counter_guidance_shown), shown)
                .apply();
    }
}
