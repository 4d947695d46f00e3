/*
 * Keeps its own flag, separate from the data-install flag, in the same eternal preferences file.
 * install sets the flag and isInstalled reads it.
 */
package installer;

import android.content.Context;

import com.justsystems.atokmobile.pv.service.R;

/**
 * Places the dictionaries on first run (the tutorial) and after the licence agreement. The engine
 * opens its system dictionary from the app's resources and makes the learning and user-word files
 * itself, so the install records that the dictionaries are in place, in the eternal preferences.
 */
public final class DictionaryInstaller {
    private static final String KEY = "dictionary_installed";
    /**
     * The single instance holds no state, because both methods are static and work on the
     * preferences alone.
     */
    private static final DictionaryInstaller INSTANCE = new DictionaryInstaller();

    private DictionaryInstaller() {
    }

    public static DictionaryInstaller getInstance() {
        return INSTANCE;
    }

    /**
     * False when the flag was never written.
     */
    public static boolean isInstalled(Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE)
                .getBoolean(KEY, false);
    }

    /**
     * Written with apply(), so the in-memory value is true at once while the disk write follows
     * later.
     */
    public static void install(Context context) {
        context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE)
                .edit().putBoolean(KEY, true).apply();
    }
}
