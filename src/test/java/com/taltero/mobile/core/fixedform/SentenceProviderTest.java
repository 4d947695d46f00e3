/*
 * Exercises the sentence content provider through the application's ContentResolver: categories
 * and sentences are inserted by URI, read back by category, bulk-inserted and deleted. The helpers
 * build ContentValues for one row and assert that the provider accepted it. contents renders each
 * sentence of a category as content@sort_index, so one list comparison checks both the order of
 * rows and the index the provider assigned. Each test starts with a database holding only category
 * 1, which the tests use as an existing category without inserting it.
 */
package com.taltero.mobile.core.fixedform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SentenceProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Taken from the application Robolectric builds for each test.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long addCategory(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        Uri uri = resolver.insert(BaseSentenceProvider.categoriesUri, values);
        assertNotNull(uri);
        // The new category's id is the last path segment of the returned URI.
        return ContentUris.parseId(uri);
    }

    private void addSentence(long category, String content) {
        ContentValues values = new ContentValues();
        // Title and content get the same text; only content is read back by contents.
        values.put("title", content);
        values.put("content", content);
        // No sort_index is given here, so the provider chooses it; the first test shows it
        // counting from 1 within each category.
        assertNotNull(resolver.insert(BaseSentenceProvider.sentencesUriForCategory(category), values));
    }

    private List<String> contents(long category) {
        List<String> result = new ArrayList<>();
        try (Cursor c = resolver.query(BaseSentenceProvider.sentencesUriForCategory(category),
                new String[] { "content", "sort_index" }, null, null, null)) {
            while (c.moveToNext()) {
                result.add(c.getString(0) + "@" + c.getInt(1));
            }
        }
        return result;
    }

    @Test
    public void sentencesInsertedThroughTheProviderAreQueriedBackByCategory() {
        long greetings = addCategory("greetings");
        addSentence(greetings, "hello");
        addSentence(1, "note");
        addSentence(greetings, "thanks");

        // Each new sentence goes after the last one of its own category.
        assertEquals(List.of("hello@1", "thanks@2"), contents(greetings));
        // The sentence added to category 1 between the two "greetings" inserts did not advance
        // that category's numbering, and it starts at 1 in its own.
        assertEquals(List.of("note@1"), contents(1));
    }

    @Test
    public void aNewDatabaseHoldsTheUncategorizedCategoryFirstAndNewCategoriesAfterIt() {
        addCategory("b");
        // The id is read from column 0 and the title from column 1, as CategoryColumns.projection
        // orders them.
        try (Cursor c = resolver.query(BaseSentenceProvider.categoriesUri, CategoryColumns.projection, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getLong(0));
            c.moveToNext();
            assertEquals("b", c.getString(1));
        }
    }

    @Test
    public void bulkInsertBatchesCategoriesAndTheSentencesOfACategory() {
        ContentValues a = new ContentValues();
        a.put("title", "a");
        ContentValues b = new ContentValues();
        b.put("title", "b");
        // bulkInsert returns the number of rows inserted, one per ContentValues given.
        assertEquals(2, resolver.bulkInsert(BaseSentenceProvider.categoriesUri, new ContentValues[] { a, b }));

        ContentValues first = new ContentValues();
        first.put("title", "t");
        first.put("content", "second");
        // Unlike the single inserts, category and sort_index are given explicitly here, and the
        // final assertion shows they are kept as given.
        first.put("category", 1);
        first.put("sort_index", 2);
        // The copy shares title and category and overrides content and sort_index, so the rows
        // arrive in the reverse of their sort order.
        ContentValues second = new ContentValues(first);
        second.put("content", "first");
        second.put("sort_index", 1);
        assertEquals(2, resolver.bulkInsert(BaseSentenceProvider.sentencesUriForCategory(1),
                new ContentValues[] { first, second }));

        // "first" is listed before "second" although it was inserted after it, so the read follows
        // sort_index, not insertion order.
        assertEquals(List.of("first@1", "second@2"), contents(1));
    }

    @Test
    public void deletingACategoryDeletesItsSentences() {
        long gone = addCategory("gone");
        addSentence(gone, "x");
        // The count of 2 covers the category row and its one sentence, and the read below finds
        // nothing; deleting by this URI removes the sentences, whereas the category screen moves
        // them to category 1.
        assertEquals(2, resolver.delete(ContentUris.withAppendedId(BaseSentenceProvider.categoriesUri, gone), null, null));
        assertEquals(List.of(), contents(gone));
    }
}
