/*
 * SQLiteOpenHelper calls onCreate only when fixedform.db does not exist yet, so both tables are
 * made and filled just once. The initializer works on the same database the helper is creating.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltero.mobile.core.fixedform.SentenceDataInitializer;

/**
 * The fixed-form sentence database: categories and the sentences in them, each ordered by
 * sort_index. A new database gets its initial data, the "uncategorized" category 1 included.
 */
public class SentenceDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "fixedform.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Kept only for the initializer, which needs it when the database is first created.
     */
    private final Context context;

    public SentenceDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE fixed_form_category (_id INTEGER PRIMARY KEY, title TEXT, sort_index INTEGER);");
        // A sentence's category column holds the _id of a category row.
        db.execSQL("CREATE TABLE fixed_form_sentence (_id INTEGER PRIMARY KEY, title TEXT, content TEXT, category INTEGER, sort_index INTEGER);");
        SentenceDataInitializer.resetSentenceData(context, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
