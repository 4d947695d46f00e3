/*
 * Reads a category's highest sentence sort position through the content resolver.
 */
package com.taltero.mobile.core.fixedform;

import android.content.Context;
import android.database.Cursor;

/**
 * Sort positions of the sentences in a category.
 */
public final class SortIndexHelper {
    private SortIndexHelper() {
    }

    /**
     * The largest sort_index among the category's sentences, or 0 when it has none.
     */
    public static int getMaxSortIndex(Context context, long category) {
        // Sorted descending, the first row holds the maximum. A null cursor and an empty category
        // both give 0, the same as a category whose largest index is 0.
        Cursor cursor = context.getContentResolver().query(BaseSentenceProvider.sentencesUriForCategory(category),
                new String[] { "sort_index" }, null, null, "sort_index DESC");
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
