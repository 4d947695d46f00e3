/*
 * A lazily made singleton over the default preferences that answers whether an app is
 * auto-launched, and which one.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App-wide settings read at the input method's start: which app, if any, is launched with it
 * ("auto_launch_target", a component name; unset, none is).
 */
public class AppSettings {
    private static AppSettings instance;
    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        // Takes the preferences of the application context, so the instance keeps no reference to
        // the context it was given.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized AppSettings getInstance(Context context) {
        // The first caller's context creates the instance, and later contexts are ignored.
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    public boolean isAutoLaunchEnabled() {
        // Enabled exactly when the stored target is a non-empty string.
        return getAutoLaunchTarget().length() > 0;
    }

    public String getAutoLaunchTarget() {
        return preferences.getString("auto_launch_target", "");
    }
}
