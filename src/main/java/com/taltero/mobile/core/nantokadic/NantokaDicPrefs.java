/*
 * Reads and writes the prefix dictionary's on/off flag, its noticed flag and five prefix slots in
 * the app's default SharedPreferences, with every key taken from a string resource. from() builds
 * an instance for a Context. beginEdit() returns a chainable editor whose changes take effect only
 * on commit() or apply().
 */
package com.taltero.mobile.core.nantokadic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

import java.util.ArrayList;

import app.prefs.PreferenceReader;

public class NantokaDicPrefs {
    private final SharedPreferences prefs;

    /**
     * Key resources for the five prefix slots. prefixDefaultResIds is parallel by index, and 0
     * there means the slot has no default. TriggerSettingActivity reads both arrays as well.
     */
    static final int[] prefixResIds;

    static final int[] prefixDefaultResIds;

    private final Context context;

    /**
     * Wraps one SharedPreferences.Editor; every method except commit and apply returns this so
     * calls can chain.
     */
    public final class PrefsEditor {
        private final SharedPreferences.Editor editor;

        private PrefsEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public PrefsEditor enable() {
            editor.putBoolean(context.getString(R.string.pref_nantokadic_enable), true);
            return this;
        }

        public PrefsEditor disable() {
            editor.putBoolean(context.getString(R.string.pref_nantokadic_enable), false);
            return this;
        }

        /**
         * Writes synchronously and returns whether the write succeeded.
         */
        public boolean commit() {
            return editor.commit();
        }

        public PrefsEditor markNoticed() {
            editor.putBoolean(context.getString(R.string.pref_nantokadic_noticed), true);
            return this;
        }

        /**
         * Removes every setting of the prefix dictionary, so each reads its default again.
         */
        public PrefsEditor clear() {
            editor.remove(context.getString(R.string.pref_nantokadic_enable));
            editor.remove(context.getString(R.string.pref_nantokadic_noticed));
            for (int resId : prefixResIds) {
                editor.remove(context.getString(resId));
            }
            return this;
        }

        /**
         * Saves in the background, like commit() without its result.
         */
        public void apply() {
            editor.apply();
        }
    }

    private NantokaDicPrefs(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        this.context = context;

    }

    public PrefsEditor beginEdit() {
        return new PrefsEditor(prefs.edit());
    }

    /**
     * Walks the slots in order, taking the stored value or else the slot's default, and leaves out
     * empty or unset ones. With nothing stored, only slots 1 to 3 have defaults, so three prefixes
     * come back; list positions therefore need not match slot numbers.
     */
    public ArrayList getPrefixes() {
        ArrayList prefixes = new ArrayList(prefixResIds.length);
        PreferenceReader reader = new PreferenceReader(context);
        for (int i = 0; i < prefixResIds.length; i += 1) {
            int defaultResId = prefixDefaultResIds[i];
            String defaultPrefix = null;
            if (defaultResId != 0) {
                defaultPrefix = context.getString(defaultResId);
            }
            String prefix = reader.getString(prefixResIds[i], defaultPrefix);
            if (!TextUtils.isEmpty(prefix)) {
                prefixes.add(prefix);
            }
        }
        return prefixes;
    }

    public boolean isEnabled() {
        // Both flags read false until they are stored.
        return prefs.getBoolean(context.getString(R.string.pref_nantokadic_enable), false);
    }

    public boolean isNoticed() {
        return prefs.getBoolean(context.getString(R.string.pref_nantokadic_noticed), false);
    }

    public static NantokaDicPrefs from(Context context) {
        return new NantokaDicPrefs(PreferenceManager.getDefaultSharedPreferences(context), context);
    }

    static {
        int[] iArr = new int[5];
        iArr[0] = R.string.pref_nantokadic_prefix1;
        iArr[1] = R.string.pref_nantokadic_prefix2;
        iArr[2] = R.string.pref_nantokadic_prefix3;
        iArr[3] = R.string.pref_nantokadic_prefix4;
        iArr[4] = R.string.pref_nantokadic_prefix5;
        prefixResIds = iArr;
        iArr = new int[5];
        iArr[0] = R.string.pref_nantokadic_prefix1_default;
        iArr[1] = R.string.pref_nantokadic_prefix2_default;
        iArr[2] = R.string.pref_nantokadic_prefix3_default;
        // Slots 4 and 5 have no default, so they stay empty until the user sets them.
        iArr[3] = 0;
        iArr[4] = 0;
        prefixDefaultResIds = iArr;
    }

}
