/*
 * exportSettings turns every default preference of a supported type into a typed property and
 * stores the set through the content resolver. performPorting loads such a file and checks its
 * format and version. It then decodes each typed value into one preferences editor and commits
 * only when every entry is valid. Both methods report small integer codes instead of throwing.
 * After a successful import, AppBridge is asked to reload the settings.
 */
package porting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import config.AppBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Settings export and import. The app's settings (its default preferences) are written as a
 * properties file: "format" is "atcf" for a settings file or "atpcf" for a transfer file,
 * "version" the file version, and each setting is its key with a value "type:value" (b boolean,
 * i int, l long, f float, s string). Only settings files of this version can be imported.
 */
public class PortingManager {
    private static final String KEY_FORMAT = "format";
    private static final String KEY_VERSION = "version";
    /**
     * Written into every exported file and required on import.
     */
    private static final String VERSION = "1";

    private final Context context;

    public PortingManager(Context context) {
        this.context = context;
    }

    /** The folder the file chooser opens for settings files. */
    public String getPortingDirectoryPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** The folder that settings files are imported from, ending in a separator. */
    public String getImportDir() {
        return getPortingDirectoryPath() + File.separator;
    }

    /**
     * Writes the settings to the Uri. Returns 0 when written, 11 when the file cannot be written,
     * -1 on any other failure.
     */
    public int exportSettings(Uri uri, Activity activity, boolean transfer) {
        Properties props = new Properties();
        props.setProperty(KEY_FORMAT, transfer ? "atpcf" : "atcf");
        props.setProperty(KEY_VERSION, VERSION);
        for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
            Object value = e.getValue();
            // Values of other types, such as string sets, get no type letter and are left out of
            // the file.
            String type = value instanceof Boolean ? "b" : value instanceof Integer ? "i"
                    : value instanceof Long ? "l" : value instanceof Float ? "f"
                    : value instanceof String ? "s" : null;
            if (type != null) {
                // Example: a boolean true under key k is written as k=b:true.
                props.setProperty(e.getKey(), type + ":" + value);
            }
        }
        // Mode wt truncates an existing file. Errors from closing the stream are caught by the
        // handlers below as well.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) {
                return 11;
            }
            props.store(out, null);
            return 0;
        } catch (IOException | SecurityException e) {
            // Write failures and permission failures share code 11.
            return 11;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Reads the settings in the Uri into the app's settings. Returns 0 when imported, 1 when the
     * file is missing, 2 when it is no settings file, 3 when it is a transfer file or another
     * version, -1 on any other failure.
     */
    public int performPorting(Uri uri, Activity activity) {
        Properties props = new Properties();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return 1;
            }
            props.load(in);
        } catch (FileNotFoundException e) {
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            return 2;
        } catch (RuntimeException e) {
            return -1;
        }
        String format = props.getProperty(KEY_FORMAT);
        if (!"atcf".equals(format) && !"atpcf".equals(format)) {
            return 2;
        }
        // Example: format atpcf passes the first check but fails here with 3. An atcf file of
        // version 2 also gives 3.
        if (!"atcf".equals(format) || !VERSION.equals(props.getProperty(KEY_VERSION))) {
            return 3;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        try {
            for (String key : props.stringPropertyNames()) {
                String entry = props.getProperty(key);
                if (key.equals(KEY_FORMAT) || key.equals(KEY_VERSION)) {
                    continue;
                }
                // Each value must start with a type letter and a colon. A string value may contain
                // further colons, since only the first two characters are stripped.
                if (entry.length() < 2 || entry.charAt(1) != ':') {
                    // Returning here leaves the editor uncommitted, so a single bad entry imports
                    // nothing.
                    return 2;
                }
                String value = entry.substring(2);
                switch (entry.charAt(0)) {
                    // parseBoolean never fails: any text other than true, ignoring case, stores
                    // false.
                    case 'b': editor.putBoolean(key, Boolean.parseBoolean(value)); break;
                    case 'i': editor.putInt(key, Integer.parseInt(value)); break;
                    case 'l': editor.putLong(key, Long.parseLong(value)); break;
                    case 'f': editor.putFloat(key, Float.parseFloat(value)); break;
                    case 's': editor.putString(key, value); break;
                    default: return 2;
                }
            }
        } catch (NumberFormatException e) {
            return 2;
        }
        // Keys absent from the file keep their current values. commit writes synchronously, before
        // the reload below reads the settings.
        editor.commit();
        AppBridge.reloadSettings(context);
        return 0;
    }
}
