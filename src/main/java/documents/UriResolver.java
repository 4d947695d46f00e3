/*
 * Resolves the name once, when it is built, and holds it; the constructor is private, so fromUri
 * is the only way to get one.
 */
package documents;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * The display name of a document Uri, as the document picker's provider gives it.
 */
public final class UriResolver {
    private final String name;

    private UriResolver(String name) {
        this.name = name;
    }

    /** Asks the Uri's provider for its display name; the last path segment when it has none. */
    public static UriResolver fromUri(Context context, Uri uri) {
        String name = null;
        // The cursor closes itself; a null or empty cursor leaves the name null.
        try (Cursor c = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        } catch (RuntimeException e) {
            // A provider that cannot answer leaves the name to the Uri itself.
        }
        // getLastPathSegment can itself be null for a Uri with no path, so getName may return
        // null.
        return new UriResolver(name != null ? name : uri.getLastPathSegment());
    }

    public String getName() {
        return name;
    }
}
