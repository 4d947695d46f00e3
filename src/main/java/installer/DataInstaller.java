/*
 * Keeps one boolean flag in the preferences file named by prefname_eternal. install sets the flag
 * and isInstalled reads it, so the two share no other state and may be called in any order.
 */
package installer;

import android.content.Context;

import com.justsystems.atokmobile.pv.service.R;

/**
 * First-run data install, called by the start page, the tutorial, the enable guide and the daily
 * licence check. The app ships no data beyond the engine's own resources, which the engine opens
 * in place, so the install records that the first run has been done, in the eternal preferences
 * that survive a settings reset.
 */
public final class DataInstaller {
    private static final String KEY = "data_installed";

    private DataInstaller() {
    }

    /**
     * Reads false when the flag was never written.
     */
    public static boolean isInstalled(Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE)
                .getBoolean(KEY, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so isInstalled
     * sees true right after this call.
     */
    public static void install(Context context) {
        context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE)
                .edit().putBoolean(KEY, true).apply();
    }
}
