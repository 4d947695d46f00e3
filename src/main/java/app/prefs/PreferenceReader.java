/*
 * Reads app settings from the default SharedPreferences of the application context. Most getters
 * take a string resource id and resolve it to the preference key on every call; getStringByKey
 * takes the key directly. getParsedInt reads integers stored as strings and falls back to the
 * given default.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.common.Logger;

public class PreferenceReader {

    private final Resources resources;
    private final SharedPreferences preferences;

    public PreferenceReader(Context context) {
        resources = context.getResources();
        // The application context is used for the preferences, so the reader does not depend on
        // the lifetime of the context it was given.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public boolean getBoolean(int key, boolean defValue) {
        return preferences.getBoolean(resources.getString(key), defValue);
    }

    public float getFloat(int key, float defValue) {
        return preferences.getFloat(resources.getString(key), defValue);
    }

    public int getInt(int key, int defValue) {
        return preferences.getInt(resources.getString(key), defValue);
    }

    public long getLong(int key, long defValue) {
        return preferences.getLong(resources.getString(key), defValue);
    }

    public String getString(int key, String defValue) {
        return preferences.getString(resources.getString(key), defValue);
    }

    public String getStringByKey(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * Builds a new reader on each call; repeated reads should share one reader instead.
     */
    public static int readIntPreference(Context context, int key, int defaultValueId) {
        PreferenceReader pref = new PreferenceReader(context);
        return pref.getParsedInt(key, defaultValueId);
    }

    // reads an int stored as a string; falls back to the default when empty, unparsable or of another type
    public int getParsedInt(int key, int defaultValueId) {
        try {
            String value = getString(key, "");
            try {
                // An empty string skips parsing, so "" returns the default without logging. For
                // example "42" gives 42, and "4x" logs the error and returns the default.
                if (value.length() > 0) {
                    return Integer.parseInt(value);
                }
            } catch (NumberFormatException e) {
                Logger.logErrorWithCause(this, "parseAsInt : " + value , e);
            }
        } catch (ClassCastException e) {
            ;
        }

        // defaultValueId is returned as the value itself; it is not looked up as a resource.
        return defaultValueId;
    }
}
