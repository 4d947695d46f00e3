/*
 * Serves a content provider over two SQLite tables, fixed_form_category and fixed_form_sentence,
 * reached through URIs that the static UriMatcher maps to six route codes. Each public entry point
 * (query, insert, bulkInsert, delete, update) matches the URI once and branches to table-specific
 * SQL, reading row or category ids from path segment 1. Single inserts fill in defaults such as
 * title and sort_index before writing, while bulk inserts reuse one compiled statement inside a
 * transaction. Write paths notify the ContentResolver so that cursors registered in query can
 * refresh. The initialize and import routes are reached through update and pass the writable
 * database to SentenceDataInitializer.
 */
package com.taltero.mobile.core.fixedform;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.taltero.mobile.core.common.Logger;

import config.AppBridge;

import database.SentenceDatabaseHelper;

import java.util.HashMap;

public class BaseSentenceProvider extends ContentProvider {

    public static final String authority = AppBridge.sentenceProviderName;
    public static final Uri categoriesUri = Uri.parse("content://"+ authority + "/categories");

    public static Uri sentencesUriForCategory(long id) {
        Uri uri = Uri.withAppendedPath(categoriesUri, Long.toString(id));
        return Uri.withAppendedPath(uri, "sentences");
    }

    public static final Uri sentencesUri = Uri.parse("content://"+ authority + "/sentences");
    public static final Uri initializeUri = Uri.parse("content://"+ authority + "/initialize");
    public static final Uri importUri = Uri.parse("content://"+ authority + "/import");

    /**
     * Route codes returned by uriMatcher.match; every switch below branches on them, and an
     * unmatched URI yields NO_MATCH and falls to the default branch.
     */
    private static final int CATEGORIES = 1;
    private static final int CATEGORY = 2;
    private static final int SENTENCES = 3;
    private static final int SENTENCE = 4;
    private static final int INITIALIZE = 5;
    private static final int IMPORT = 6;

    private static final UriMatcher uriMatcher;
    private static final HashMap<String, String> projectionMap;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "categories", CATEGORIES);
        // "#" matches a numeric segment, so for CATEGORY, SENTENCES and SENTENCE the segment at
        // index 1 is digits when it is later concatenated into SQL or parsed as a number.
        uriMatcher.addURI(authority, "categories/#", CATEGORY);
        uriMatcher.addURI(authority, "categories/#/sentences", SENTENCES);
        uriMatcher.addURI(authority, "sentences/#", SENTENCE);
        uriMatcher.addURI(authority, "initialize", INITIALIZE);
        uriMatcher.addURI(authority, "import", IMPORT);

        // Each exposed column name maps to itself; SQLiteQueryBuilder translates requested
        // projection columns through this map.
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id",
                "_id");
        projectionMap.put("category",
                "category");
        projectionMap.put("title",
                "title");
        projectionMap.put("content",
                "content");
        projectionMap.put("sort_index",
                "sort_index");
    }

    /**
     * Created in onCreate; query opens the readable database through it and every write path opens
     * the writable one.
     */
    private SentenceDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new SentenceDatabaseHelper(getContext());
        return true;
    }

    /**
     * Joins column and value as column=value with no quoting, so "_id" and "5" give _id=5 and the
     * value is read as an SQL literal.
     */
    private static String buildClause(String column, String value) {
        StringBuilder sb = new StringBuilder();
        sb.append(column).append("=").append(value);
        return sb.toString();
    }

    /**
     * カテゴリを追加する.
     */
    private Uri insertCategory(ContentValues values) {
        // A category inserted without a title gets the platform's "untitled" string from the
        // system resources.
        if (values.containsKey("title") == false) {
            Resources r = Resources.getSystem();
            String name = r.getString(android.R.string.untitled);
            values.put("title", name);
        }
        // Replaces any caller-supplied sort_index, so under the default "sort_index, _id" order a
        // new category sorts after categories with lower indexes, and among those at MAX_VALUE by
        // _id.
        values.put("sort_index", Integer.MAX_VALUE);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowID = db.insert("fixed_form_category", null, values);

        Uri categoryUri = null;
        // SQLiteDatabase.insert returns -1 on failure, leaving the result null and sending no
        // change notification.
        if (rowID > 0) {
            categoryUri = ContentUris.withAppendedId(categoriesUri, rowID);
            getContext().getContentResolver().notifyChange(categoryUri, null);
        }

        return categoryUri;
    }

    /**
     * センテンスを挿入する.
     *
     * @param uri センテンスカテゴリURI
     * @param values 挿入データ
     * @return センテンスURI
     */
    private Uri insertSentence(Uri uri, ContentValues values) {
        // Title is taken in this order: the ContentValues, then the URI's "title" query parameter,
        // then the system "untitled" string followed by a tab.
        if (values.containsKey("title") == false) {
            String titleString = uri.getQueryParameter(
                    "title");
            if (titleString == null) {
                Resources r = Resources.getSystem();
                titleString = r.getString(android.R.string.untitled) + "\t";
            }
            values.put("title", titleString);
        }
        if (values.containsKey("content") == false) {
            values.put("content", "");
        }

        // The category comes from the path only when values lack it; for
        // .../categories/3/sentences segment 1 is "3". A number beyond int range makes parseInt
        // throw NumberFormatException.
        int category = 1;
        if (values.containsKey("category") == false) {
            category = Integer.parseInt(uri.getPathSegments().get(1));
            values.put("category", category);
        } else {
            category = values.getAsInteger("category");
        }

        // Places the sentence after the category's current last one: if SortIndexHelper reports 4,
        // sort_index is stored as "5".
        int maxSortIndex = SortIndexHelper.getMaxSortIndex(getContext(), category);
        values.put("sort_index", Integer.toString(maxSortIndex + 1));

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The nullColumnHack "content" lets SQLite accept a row even if values were empty,
        // although content is always set above.
        long rowID = db.insert("fixed_form_sentence", // table
                "content", // nullColumnHack
                values);

        Uri sentenceUri = null;
        if (rowID > 0) {
            sentenceUri = ContentUris.withAppendedId(sentencesUri, rowID);
            getContext().getContentResolver().notifyChange(sentenceUri, null);
        }

        return sentenceUri;
    }

    /**
     * Writes all rows in one transaction with one compiled INSERT; only title is read from each
     * ContentValues, and every row gets sort_index Integer.MAX_VALUE. If an insert throws,
     * endTransaction runs without success, rolling back every row, and the exception propagates.
     */
    private int insertCategories(ContentValues[] values) {
        int numValues = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int maxSortIndex = Integer.MAX_VALUE;
            StringBuilder builder = new StringBuilder();
            builder.append("INSERT INTO ");
            builder.append("fixed_form_category");
            builder.append(" (");
            builder.append("title");
            builder.append(", ");
            builder.append("sort_index");
            builder.append(") ");
            builder.append("VALUES (?,?);");
            SQLiteStatement stmt = db.compileStatement(builder.toString());

            // Returns the number of rows executed, which equals values.length when no insert
            // throws.
            for (ContentValues value : values) {
                stmt.bindString(1, value.getAsString("title"));
                stmt.bindLong(2, maxSortIndex);
                stmt.executeInsert();
                numValues++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return numValues;
    }

    /**
     * Same batching as insertCategories, but each ContentValues must carry all four keys: a
     * missing category or sort_index unboxes null into bindLong and throws, and a null title or
     * content makes bindString throw.
     */
    private int insertSentences(ContentValues[] values) {
        int numValues = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("INSERT INTO ");
            builder.append("fixed_form_sentence");
            builder.append(" (");
            builder.append("title");
            builder.append(", ");
            builder.append("content");
            builder.append(", ");
            builder.append("category");
            builder.append(", ");
            builder.append("sort_index");
            builder.append(") ");
            builder.append("VALUES (?,?,?,?);");
            SQLiteStatement stmt = db.compileStatement(builder.toString());

            for (ContentValues value : values) {
                stmt.bindString(1, value.getAsString("title"));
                stmt.bindString(2, value.getAsString("content"));
                stmt.bindLong(3, value.getAsLong("category"));
                stmt.bindLong(4, value.getAsLong("sort_index"));
                stmt.executeInsert();
                numValues++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return numValues;
    }

    @Override
    public String getType(Uri uri) {
        // CATEGORY, INITIALIZE and IMPORT have no MIME type here and fall to the default branch,
        // returning null.
        switch (uriMatcher.match(uri)) {
            case CATEGORIES:
                return "vnd.android.cursor.dir/vnd.atok.fixedform-category";
            case SENTENCES:
                return "vnd.android.cursor.dir/vnd.atok.fixedform-sentence";
            case SENTENCE:
                return "vnd.android.cursor.item/vnd.atok.fixedform-sentence";
            default:
                Logger.logInfo(this, "getType / Unknown URI : " + uri);
                break;
        }

        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        Uri[] alsoUpdate = null;

        switch (uriMatcher.match(uri)) {
            case CATEGORIES:
                sqlBuilder.setTables("fixed_form_category");
                sqlBuilder.setProjectionMap(projectionMap);
                break;
            case CATEGORY:
                sqlBuilder.setTables("fixed_form_category");
                sqlBuilder.setProjectionMap(projectionMap);
                // appendWhere adds the id as raw SQL; SQLiteQueryBuilder ANDs any caller selection
                // with it.
                sqlBuilder.appendWhere("_id" + "=" +
                        uri.getPathSegments().get(1));
                break;
            case SENTENCES:
                sqlBuilder.setTables("fixed_form_sentence");
                sqlBuilder.setProjectionMap(projectionMap);
                sqlBuilder.appendWhere("category" + "=" +
                        uri.getPathSegments().get(1));
                // Collection queries over sentences also depend on the whole category and sentence
                // sets, so alsoUpdate lists those broader URIs.
                alsoUpdate = new Uri[]{
                        categoriesUri,
                        sentencesUri
                };
                break;
            case SENTENCE:
                sqlBuilder.setTables("fixed_form_sentence");
                sqlBuilder.setProjectionMap(projectionMap);
                sqlBuilder.appendWhere("_id" + "=" +
                        uri.getPathSegments().get(1));
                alsoUpdate = new Uri[]{
                        sentencesUri
                };
                break;
            default:
                Logger.logInfo(this, "query / Unknown URI : " + uri);
                return null;
        }

        // The default order keeps rows in their user-defined order, with _id breaking ties such as
        // bulk-inserted categories that all hold MAX_VALUE.
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "sort_index, _id";
        }

        Cursor c = sqlBuilder.query(dbHelper.getReadableDatabase(),
                projection, selection, selectionArgs,
                null, null, orderBy);

        ContentResolver cr = getContext().getContentResolver();
        // When alsoUpdate is set, the call below replaces this registration with the authority
        // root.
        c.setNotificationUri(cr, uri);
        if (alsoUpdate != null) {
            // A cursor holds one notification URI, so the authority root covers uri and alsoUpdate.
            c.setNotificationUri(cr, Uri.parse("content://" + authority));
        }

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A null argument becomes an empty ContentValues so the insert helpers can add their
        // defaults to it.
        if (values == null) {
            values = new ContentValues();
        }

        Uri result = null;
        // Only CATEGORIES and SENTENCES accept single inserts; any other route logs and returns
        // null.
        switch (uriMatcher.match(uri)) {
            case CATEGORIES:
                result = insertCategory(values);
                break;
            case SENTENCES:
                result = insertSentence(uri, values);
                break;
            default:
                Logger.logInfo(this, "insert / Unknown URI : " + uri);
                break;
        }

        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Each handled batch triggers one notification on the request URI instead of one per row.
        switch (uriMatcher.match(uri)) {
            case CATEGORIES:
                int numCategories = insertCategories(values);
                getContext().getContentResolver().notifyChange(uri, null);
                return numCategories;
            case SENTENCES:
                int numSentences = insertSentences(values);
                getContext().getContentResolver().notifyChange(uri, null);
                return numSentences;
            default:
                Logger.logInfo(this, "bulkInsert / Unknown URI : " + uri);
                break;
        }

        // Unmatched URIs go to ContentProvider's default bulkInsert, which calls insert once for
        // each element.
        return super.bulkInsert(uri, values);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;
        switch (uriMatcher.match(uri)) {
            // A single-sentence delete uses only the id from the path and ignores the caller's
            // where and whereArgs.
            case SENTENCE:
                count = db.delete("fixed_form_sentence",
                        buildClause("_id", uri.getPathSegments().get(1)),
                        null);
                break;
            case SENTENCES:
                String deleteClause = buildClause("category", uri.getPathSegments().get(1));
                // The caller's condition is parenthesised and ANDed after the category filter, so
                // it can only narrow rows within that category.
                if (TextUtils.isEmpty(where) == false) {
                    deleteClause = deleteClause + " AND (" + where + ")";
                }
                count = db.delete("fixed_form_sentence",
                        deleteClause,
                        whereArgs);
                break;
            // Deletes the category's sentences before the category itself; the count sums both, so
            // 3 sentences plus 1 category returns 4.
            case CATEGORY:
                String categoryId = uri.getPathSegments().get(1);
                count = db.delete("fixed_form_sentence",
                        buildClause("category", categoryId),
                        null);
                count += db.delete("fixed_form_category",
                        buildClause("_id", categoryId),
                        null);
                break;
            default:
                Logger.logInfo(this, "delete / Unknown URI : " + uri);
                break;
        }

        // Notifies even when nothing matched or the URI was unknown, in which case count stays 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;
        String constraintClause;

        switch (uriMatcher.match(uri)) {
            case CATEGORIES:
                // The whole-table update applies the caller's where and whereArgs unchanged.
                count = db.update("fixed_form_category",
                        values,
                        where,
                        whereArgs);
                break;
            case CATEGORY:
                // Updating one category by id ignores the caller's where and whereArgs.
                count = db.update("fixed_form_category",
                        values,
                        buildClause("_id", uri.getPathSegments().get(1)),
                        null);
                break;
            case SENTENCES:
                constraintClause = buildClause("category",
                        uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(where) == false) {
                    constraintClause = constraintClause + " AND (" + where + ")";
                }
                count = db.update("fixed_form_sentence",
                        values,
                        constraintClause,
                        whereArgs);
                break;
            // For a single sentence the caller's condition is ANDed with the id filter, so it can
            // only narrow the update to zero or one row.
            case SENTENCE:
                constraintClause = buildClause("_id",
                        uri.getPathSegments().get(1));
                if (TextUtils.isEmpty(where) == false) {
                    constraintClause = constraintClause + " AND (" + where + ")";
                }

                count = db.update("fixed_form_sentence",
                        values,
                        constraintClause,
                        whereArgs);
                break;
            // Ignores values and selection: both tables are emptied, then resetSentenceData
            // repopulates them on the same database; the returned count is the number of rows
            // deleted.
            case INITIALIZE:
                count = db.delete("fixed_form_sentence",
                        null,
                        null);
                count += db.delete("fixed_form_category",
                        null,
                        null);
                SentenceDataInitializer.resetSentenceData(getContext(), db);
                getContext().getContentResolver().notifyChange(categoriesUri, null);
                getContext().getContentResolver().notifyChange(sentencesUri, null);
                break;
            case IMPORT:
                // Returns count 0, since nothing here counts the rows the import adds.
                SentenceDataInitializer.importSentenceData(getContext(), db);
                getContext().getContentResolver().notifyChange(categoriesUri, null);
                getContext().getContentResolver().notifyChange(sentencesUri, null);
                break;
            default:
                Logger.logInfo(this, "delete / Unknown URI : " + uri);
                break;
        }

        // Runs for every route, so INITIALIZE and IMPORT notify three URIs in total.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
