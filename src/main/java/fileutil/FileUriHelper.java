/*
 * Both helpers are static and work only on the Uri or the file name; nothing on disk is checked.
 */
package fileutil;

import android.net.Uri;

import java.io.File;

/**
 * Files behind file:// Uris, as the legacy file chooser returns them.
 */
public final class FileUriHelper {
    private FileUriHelper() {
    }

    /** The file of a file:// Uri, or null for any other Uri. */
    public static File toFile(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return null;
        }
        return new File(uri.getPath());
    }

    /** The text after the name's last dot, or null when it has none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Splits at the last dot: photo.tar.gz gives gz, .profile gives profile, and a name ending
        // in a dot gives an empty string.
        return dot < 0 ? null : name.substring(dot + 1);
    }
}
