/*
 * Checks the category list screen against the sentence content provider. Categories and sentences
 * are inserted through the application's ContentResolver, the screen is built with Robolectric,
 * and deletion runs through its context menu and the confirming dialog. The first test shows that
 * deleting on the screen moves a category's sentences into category 1 instead of removing them.
 * The second shows that the category picked by a long click survives a recreation of the activity,
 * so the dialog's positive button deletes that one.
 */
package com.taltero.mobile.core.fixedform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.justsystems.atokmobile.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoryListTest {
    /**
     * Clicks a button of the most recently shown AlertDialog, then runs the main looper until idle
     * so that work the click posts, such as the deletion and the list's refresh, is done before
     * the caller asserts; it relies on a dialog having been shown.
     */
    private static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingACategoryOnTheScreenLeavesItsSentencesUncategorized() {
        // Data is seeded before the activity is built, so the screen's first query already sees
        // the new category.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues category = new ContentValues();
        category.put("title", "work");
        // The provider's insert returns a URI ending in the new row's id, which parseId reads back
        // to address that category's sentences.
        long work = ContentUris.parseId(resolver.insert(BaseSentenceProvider.categoriesUri, category));
        ContentValues sentence = new ContentValues();
        sentence.put("content", "moved");
        resolver.insert(BaseSentenceProvider.sentencesUriForCategory(work), sentence);

        // setup() takes the activity through create, start and resume, so its list is filled
        // before it is read.
        CategoryList activity = Robolectric.buildActivity(CategoryList.class).setup().get();
        ListView list = activity.findViewById(R.id.List);
        // Category 1 is not listed.
        assertEquals(1, list.getCount());
        assertEquals("work", list.getItemAtPosition(0));

        // Context menu item 3 opens the dialog that the positive button then confirms; the list
        // being empty afterwards shows it acted on the only listed category.
        activity.onContextItemSelected(new RoboMenuItem(3));
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, list.getCount());
        // The sentence is now found under category 1 with its content unchanged, rather than
        // deleted with its category.
        try (Cursor c = resolver.query(BaseSentenceProvider.sentencesUriForCategory(1), new String[] { "content" },
                null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("moved", c.getString(0));
        }
    }

    @Test
    public void theCategoryChosenForDeletingIsTheOneDeletedAfterTheScreenTurns() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Two categories are added so that the list holds "home" at position 0 and "work" at
        // position 1, which the assertion after setup relies on.
        for (String title : new String[] { "home", "work" }) {
            ContentValues category = new ContentValues();
            category.put("title", title);
            resolver.insert(BaseSentenceProvider.categoriesUri, category);
        }
        ActivityController<CategoryList> controller = Robolectric.buildActivity(CategoryList.class).setup();
        ListView list = controller.get().findViewById(R.id.List);
        assertEquals("work", list.getItemAtPosition(1));
        // The listener is called directly with position 1 and no view, selecting "work" as the
        // category the following menu item acts on.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        controller.get().onContextItemSelected(new RoboMenuItem(3));

        // recreate() destroys the activity and builds a new instance, so the choice made on the
        // old instance has to survive into the new one for the right category to go.
        controller.recreate();
        // Android shows the open dialog again on the new screen; Robolectric's managed dialogs
        // don't outlive the old one, so it is shown here.
        controller.get().showDialog(3);
        press(DialogInterface.BUTTON_POSITIVE);

        // The list is looked up again because the old reference belongs to the destroyed activity.
        list = controller.get().findViewById(R.id.List);
        // Only "home" remains, so the deleted category was the one chosen before the turn.
        assertEquals(1, list.getCount());
        assertEquals("home", list.getItemAtPosition(0));
    }
}
