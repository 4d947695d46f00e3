/*
 * Tests the collection editor activity MycolleUtility through its add dialog, its export and
 * import menu items and the file handler's parsing. The export and import menu items are answered
 * with a faked document-picker result. setUp empties the four symbol collections because
 * MyColleInit keeps one shared instance, which the editor, the keyboard view and the handler all
 * read. The helpers chain a menu click, a looper idle, a lookup of the DialogFragment tagged
 * MycolleDialogFragment and a button press. The asserts show the file layout: four sections in the
 * order general, emoticon, pictograph, unicode, each a count line followed by that many item
 * lines.
 */
package com.taltero.mobile.core.mycolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;
import org.robolectric.RuntimeEnvironment;

import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MycolleUtilityTest {
    /**
     * Item ids handed to ShadowActivity.clickMenuItem for the editor's add, export and import
     * entries.
     */
    private static final int ADD_MENU_ITEM = 2;
    private static final int EXPORT_MENU_ITEM = 9;
    private static final int IMPORT_MENU_ITEM = 10;

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The collections are one instance per process: each test starts from empty lists.
        for (KeyboardType type : new KeyboardType[] { KeyboardType.SYMBOL_GENERAL, KeyboardType.SYMBOL_EMOTICON,
                KeyboardType.SYMBOL_PICTOGRAPH, KeyboardType.SYMBOL_UNICODE }) {
            // load returns the shared collection for the type, so deleteAll here also empties what
            // the activity and keyboard will show.
            MyColleInit.getInstance().load(type, context).deleteAll();
        }
    }

    private static AlertDialog shownDialog(MycolleUtility activity) {
        // Idles first so the pending fragment transaction has run and the fragment holds the
        // dialog just requested; the cast fails if that dialog is not an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MycolleDialogFragment");
        return (AlertDialog) f.getDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks the button by its DialogInterface constant, then idles so the dialog or change the
     * click triggers exists before the caller looks.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the file in the document picker the menu item opened. */
    private static void pick(MycolleUtility activity, int menuItem, File file) {
        // The menu item starts a picker for a result; answering that exact intent with RESULT_OK
        // and a file Uri makes the activity act as if the user had chosen the file.
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(menuItem);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void addOnTab(MycolleUtility activity, int tab, String text) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // The tab is selected first because add works on the selected tab's collection; the
        // dialog's Title field takes the new item and OK stores it.
        shadowOf(activity).clickMenuItem(ADD_MENU_ITEM);
        AlertDialog dialog = shownDialog(activity);
        ((EditText) dialog.findViewById(R.id.Title)).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void anEmoticonAddedInTheEditorReachesTheKeyboardAndSurvivesExportAndImport() throws Exception {
        // Built through a controller so the test can pause the activity at the end and check what
        // it saves.
        ActivityController<MycolleUtility> controller = Robolectric.buildActivity(MycolleUtility.class).setup();
        MycolleUtility activity = controller.get();
        // Tabs here: unicode, emoticon, general symbols.
        addOnTab(activity, 1, "(^_^)");

        // The running keyboard's emoticon list shows the collection.
        BaseAtokInputMethodService service = Robolectric.buildService(AtokInputMethodService.class).create().get();
        // A keyboard view inflated from the service reads the same shared collections, so its
        // emoticon entry sees the item just added.
        AtokKeyboardView view = (AtokKeyboardView) LayoutInflater.from(service).inflate(R.layout.input, null);
        MyColleInit.CollectionCacheEntry emoticons = view.getCollectionCacheEntry(KeyboardType.SYMBOL_EMOTICON);
        assertEquals(1, emoticons.size());
        assertEquals("(^_^)", emoticons.get(0).toString());

        File file = new File(context.getFilesDir(), "mycolle.txt");
        pick(activity, EXPORT_MENU_ITEM, file);
        press(shownDialog(activity), DialogInterface.BUTTON_POSITIVE);
        // Export trace: general 0, emoticon 1 followed by its item, pictograph 0, unicode 0.
        assertEquals("0\n1\n(^_^)\n0\n0\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Emptying the shared entry first means only the import can put the item back.
        emoticons.deleteAll();
        pick(activity, IMPORT_MENU_ITEM, file);
        // The import asks for confirmation first; OK then opens a result dialog whose
        // SuccessEmotion view counts the emoticons taken in.
        press(shownDialog(activity), DialogInterface.BUTTON_POSITIVE);
        AlertDialog result = shownDialog(activity);
        assertEquals("1", ((TextView) result.findViewById(R.id.SuccessEmotion)).getText().toString());
        // emoticons is the same shared object, so it shows the imported item without reloading.
        assertEquals("(^_^)", emoticons.get(0).toString());

        // Leaving the editor saves the collections for the next start of the keyboard.
        controller.pause();
        // Pausing writes mycolle.dat in the same layout as the export.
        assertEquals("0\n1\n(^_^)\n0\n0\n",
                new String(Files.readAllBytes(new File(context.getFilesDir(), "mycolle.dat").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void importedItemsShowOnTheEditorsPage() throws Exception {
        MycolleUtility activity = Robolectric.buildActivity(MycolleUtility.class).setup().get();
        // One general item exists before the import, so the imported ☆ must land after it, at
        // position 1.
        addOnTab(activity, 2, "♨");
        File file = new File(context.getFilesDir(), "import.txt");
        // Only the general section has an item: count 1 and ☆, then three empty sections.
        Files.write(file.toPath(), "1\n☆\n0\n0\n0\n".getBytes(StandardCharsets.UTF_8));
        // Imported from another tab; the symbol page shows the new item once it is chosen.
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        // The import runs while the unicode tab is selected, yet the item goes by section into the
        // general collection.
        pick(activity, IMPORT_MENU_ITEM, file);
        press(shownDialog(activity), DialogInterface.BUTTON_POSITIVE);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        // pageViews index 2 is the general tab's list; a count of 2 proves the page itself was
        // refreshed after the import, not only the stored collection.
        ListView page = (ListView) ((MycollePagerAdapter) pager.getAdapter()).pageViews.get(2);
        assertEquals(2, page.getCount());
        assertEquals("☆", page.getItemAtPosition(1).toString());
    }

    @Test
    public void aDuplicateIsRefusedAndTheUnicodeTabTakesNoNewEntry() {
        MycolleUtility activity = Robolectric.buildActivity(MycolleUtility.class).setup().get();
        addOnTab(activity, 2, "★");
        addOnTab(activity, 2, "★");
        // The second identical add is refused: the collection still holds one ★ and the newest
        // dialog carries the duplicate error.
        assertEquals(1, MyColleInit.getInstance().load(KeyboardType.SYMBOL_GENERAL, context).size());
        assertEquals(context.getString(R.string.mycolle_err_same_mycolle), message(shownDialog(activity)));

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        // Tab 0 is the unicode tab; there, add opens an error dialog instead of the entry dialog.
        shadowOf(activity).clickMenuItem(ADD_MENU_ITEM);
        assertEquals(context.getString(R.string.mycolle_err_add_in_pictograph), message(shownDialog(activity)));
    }

    @Test
    public void importChecksEachSectionsRulesAndKeepsTheSectionsAligned() {
        // Called directly, with no activity or dialogs, so only the handler's per-section rules
        // are checked.
        MycolleFileHandler handler = new MycolleFileHandler();
        // General entries are limited to 10 characters; the pictograph section is skipped here
        // but still read, so the fourth section lands in the unicode collection.
        handler.importText("2\n★\n0123456789A\nx\n1\n(^_^)\n1\n\uE001\n1\n♪\n", context);

        MyColleInit mci = MyColleInit.getInstance();
        // Of the general lines only ★ is stored, the 11-character entry being refused, and
        // getMessageCount is 1.
        assertEquals(1, handler.getGeneralSymbolCount());
        assertEquals(1, handler.getMessageCount());
        assertEquals("(^_^)", mci.load(KeyboardType.SYMBOL_EMOTICON, context).get(0).toString());
        assertEquals(0, mci.load(KeyboardType.SYMBOL_PICTOGRAPH, context).size());
        assertEquals("♪", mci.load(KeyboardType.SYMBOL_UNICODE, context).get(0).toString());
        // contains is given the plain text of the refused entry, which must not be in the general
        // collection.
        assertFalse(mci.load(KeyboardType.SYMBOL_GENERAL, context).contains("0123456789A"));
    }
}
