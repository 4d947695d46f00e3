/*
 * Seeds the fixed-form tables by inserting category 1 only when no row with that id exists. Both
 * public methods take this same path, so calling either one twice adds nothing.
 */
package com.taltero.mobile.core.fixedform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.justsystems.atokmobile.pv.service.R;

/**
 * The data the sentence database starts with: category 1, "uncategorized", which holds the
 * sentences of deleted categories and sorts first.
 */
public final class SentenceDataInitializer {
    private SentenceDataInitializer() {
    }

    /**
     * Fills emptied tables with the initial data.
     */
    public static void resetSentenceData(Context context, SQLiteDatabase db) {
        importSentenceData(context, db);
    }

    /**
     * Adds the initial data that the tables do not hold yet; rows already there stay.
     */
    public static void importSentenceData(Context context, SQLiteDatabase db) {
        Cursor cursor = db.query("fixed_form_category", new String[] { "_id" }, "_id = ?", new String[] { "1" },
                null, null, null);
        try {
            // An existing row 1 is kept with its current title, and the cursor is closed in
            // finally on this early return too.
            if (cursor.getCount() > 0) {
                return;
            }
        } finally {
            cursor.close();
        }
        // The row gets _id 1 and sort_index 0 so that it sorts first, and its title comes from the
        // string resource of the locale at insert time.
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("title", context.getString(R.string.ffs_uncategorized));
        values.put("sort_index", 0);
        db.insert("fixed_form_category", null, values);
    }
}
