/*
 * Drives the dictionary screen through an ActivityController and Robolectric shadows, idling the
 * main looper after each step so posted dialogs, fragment transactions and results take effect
 * before the next assertion. Menu items are clicked by id, word dialogs are found as the
 * WordRegisterDialog fragment and confirmations as the latest shown dialog, and listed() reads the
 * screen's list back as strings. Importer and Exporter are built as their own controllers from the
 * intents the screen starts, run by runTask until their button reads close, and their results are
 * handed back by hand. Each candidates() call opens the engine and releases it again.
 */
package com.taltero.mobile.core.dictionary;

import static com.taltero.mobile.core.ViewFinder.find;
import static com.taltero.mobile.core.ViewFinder.findText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.DeviceInfo;
import com.taltero.mobile.core.view.AtokInputView;

import config.PropertiesDictionaryConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user-dictionary screen as the app runs it: words added, edited and deleted in its dialogs,
 * import and export through the file picker's result and the Importer/Exporter screens it starts.
 * An added word is looked for on the running keyboard; edits and deletions through the engine as
 * the keyboard reads the user dictionary (setupDictionaries, which its reloadDictionaries calls).
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryUtilityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause, resume or recreate the screen the way Android would around child
     * screens and rotation.
     */
    private ActivityController<DictionaryUtility> controller;
    private DictionaryUtility screen;

    /** The engine keeps its word session for the process; each test has its own files dir. */
    @Before
    public void openScreen() throws ReflectiveOperationException {
        // Clearing the engine's static loader makes its next use start a new word session over
        // this test's files instead of reusing one a previous test opened.
        final Field session = AtokEngine.class.getDeclaredField("engineLoader");
        session.setAccessible(true);
        session.set(null, null);
        controller = Robolectric.buildActivity(DictionaryUtility.class).setup();
        screen = controller.get();
    }

    @After
    public void closeScreen() throws IOException {
        controller.pause().stop().destroy();
        // release is repeated until it returns 0, so no open of the engine made during the test
        // carries into the next one.
        while (AtokEngine.getInstance().release() > 0) {
        }
    }

    @Test
    public void wordAddedInTheScreenIsACandidateOnTheRunningKeyboard() {
        addWord("てすと", "手巣徒");
        assertEquals(Arrays.asList("てすと 手巣徒 1"), listed());

        // The licence is agreed to first, as its screen's Agree does.
        AllowUsePrefs.setAllowUse(context, true);
        // The input method as Android runs it, bound to an editor (see InputMethodTypingTest).
        final ServiceController<AtokInputMethodService> service =
                Robolectric.buildService(AtokInputMethodService.class).create();
        // Then the emoji cache, as the extract screen builds it.
        DeviceInfo.createEmojiCache(service.get().getFontManager().getTypeface(service.get()), service.get().getEmojiVersion());
        try {
            final EditText editor = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
            // The input window needs a window token before showWindow can show it; a bare Binder
            // is given as that token.
            ReflectionHelpers.callInstanceMethod(service.get().getWindow(), "setToken",
                    ReflectionHelpers.ClassParameter.from(IBinder.class, new Binder()));
            // onCreateInputConnection fills this EditorInfo, and startInput then hands the service
            // the editor's connection, so composed text lands in editor.
            final EditorInfo info = new EditorInfo();
            ((InputMethod) service.get().onCreateInputMethodInterface())
                    .startInput(editor.onCreateInputConnection(info), info);
            service.get().showWindow(true);
            idle();
            // The keyboard view is looked up inside the shown window's decor view, which is why
            // the window had to be shown first.
            final AtokInputView input = find(service.get().getWindow().getWindow().getDecorView(), AtokInputView.class);
            // QWERTY kana, through the mode key.
            tap(input.getKeyboardView(), -97);
            for (char key : "tesuto".toCharArray()) {
                tap(input.getKeyboardView(), key);
            }
            // The romaji keys compose the reading in the editor, and the candidate view then
            // offers the user word.
            assertEquals("てすと", editor.getText().toString());
            assertNotNull(findText(input.getCandidateView(), "手巣徒"));
        } finally {
            // Destroying in finally keeps a failed assertion from leaving the service running into
            // the next test.
            service.destroy();
        }
    }

    @Test
    public void editedAndDeletedWordsFollow() throws IOException {
        addWord("てすと", "手巣徒");

        final ListView list = screen.findViewById(R.id.wordListView);
        // Clicking row 0 opens the word dialog again, filled with that word for editing.
        list.performItemClick(null, 0, 0);
        final AlertDialog edit = wordDialog();
        assertEquals("てすと", ((EditText) edit.findViewById(R.id.TextRead)).getText().toString());
        assertEquals("手巣徒", ((EditText) edit.findViewById(R.id.TextWord)).getText().toString());
        ((EditText) edit.findViewById(R.id.TextWord)).setText("出素斗");
        click(edit, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("てすと 出素斗 1"), listed());
        // After the edit the engine must offer the new text and no longer the old one.
        List<String> found = candidates("tesuto");
        assertTrue(found.toString(), found.contains("出素斗") && !found.contains("手巣徒"));

        // A long click on row 0 picks the word, context item 3 asks to delete it, and the positive
        // button of the confirmation dialog deletes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        screen.onContextItemSelected(new RoboMenuItem(3));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(new ArrayList<String>(), listed());
        assertFalse(candidates("tesuto").contains("出素斗"));
    }

    @Test
    public void importedWordsExportAndImportBackToTheSameList() throws Exception {
        final File in = new File(context.getCacheDir(), "in.txt");
        // The import file has a byte-order mark, CRLF line ends, the header line, a comment line,
        // a blank line and two tab-separated entries; the second names its part of speech instead
        // of giving a number.
        write(in, new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
                "!!DICUTP2\r\n! a comment\r\n\r\nてすと\t手巣徒\t1\r\nかんじ\t漢字\t固有人名\r\n", "UTF-8");
        runImport(in);
        // The named part of speech is listed as 5.
        final List<String> imported = Arrays.asList("てすと 手巣徒 1", "かんじ 漢字 5");
        assertEquals(imported, listed());

        // The picked export target survives a rotation while its dialog is up.
        final File out = new File(context.getCacheDir(), "out.txt");
        // Menu item 4 asks the system file picker for a document to create; its result is returned
        // by hand with a file Uri.
        shadowOf(screen).clickMenuItem(4);
        final Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(out)));
        idle();
        // recreate destroys and rebuilds the screen as a rotation does, so screen must be taken
        // from the controller again.
        controller.recreate();
        screen = controller.get();
        // Android shows the managed dialog again after the rotation; Robolectric keeps managed
        // dialogs out of the saved state, so the test shows it.
        screen.showDialog(16);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the Exporter without expecting a result, with the picked
        // target carried in its intent.
        final Intent export = shadowOf(screen).getNextStartedActivity();
        assertEquals(Exporter.class.getName(), export.getComponent().getClassName());
        runTask(Robolectric.buildActivity(Exporter.class, export));

        final byte[] bytes = Files.readAllBytes(out.toPath());
        // The export is UTF-16LE: the first two bytes are compared on their own, and the rest is
        // decoded in that charset.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE}, Arrays.copyOf(bytes, 2));
        final String text = new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        // The named part of speech is written back by name with an asterisk after it, so the round
        // trip keeps the entry.
        assertTrue(text, text.startsWith("!!") && text.contains("\r\nかんじ\t漢字\t固有人名*\r\n"));

        // Menu item 6 with its confirmation empties the list, so the re-import below starts from
        // nothing.
        shadowOf(screen).clickMenuItem(6);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(new ArrayList<String>(), listed());
        // Importing the exported file must give back the same list, part of speech 5 included.
        runImport(out);
        assertEquals(imported, listed());
    }

    @Test
    public void importFileWithoutHeaderIsRefusedWithItsMessage() throws Exception {
        final File in = new File(context.getCacheDir(), "in.txt");
        write(in, new byte[0], "てすと\t手巣徒\t1\r\n", "UTF-8");
        // The Importer is started directly, with the file Uri as a string under the target_uri
        // extra it reads.
        final Intent intent = new Intent(context, Importer.class).putExtra("target_uri", Uri.fromFile(in).toString());
        final Activity importer = runTask(Robolectric.buildActivity(Importer.class, intent));

        assertEquals(context.getString(R.string.err_user_dic_bad_format),
                ((TextView) importer.findViewById(R.id.ErrorReport)).getText().toString());
        // The Success view counts the registered words; a refused file registers none.
        assertEquals("0", ((TextView) importer.findViewById(R.id.Success)).getText().toString());
        controller.pause().resume();
        assertEquals(new ArrayList<String>(), listed());
    }

    private void addWord(String reading, String word) {
        shadowOf(screen).clickMenuItem(1);
        final AlertDialog dialog = wordDialog();
        ((EditText) dialog.findViewById(R.id.TextRead)).setText(reading);
        ((EditText) dialog.findViewById(R.id.TextWord)).setText(word);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the file, registers from it in the Importer the screen starts, and comes back. */
    private void runImport(File file) throws InterruptedException {
        shadowOf(screen).clickMenuItem(5);
        final Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(file.getName(), ((TextView) dialog.findViewById(R.id.FileName)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        final Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Importer.class.getName(), started.getComponent().getClassName());
        // Android pauses the screen while the Importer runs, and resumes it with the result.
        controller.pause();
        final Activity importer = runTask(Robolectric.buildActivity(Importer.class, started));
        assertEquals(context.getString(R.string.msg_end_import),
                ((TextView) importer.findViewById(R.id.Message)).getText().toString());
        importer.finish();
        // The Importer's own result code is handed back, as Android would deliver it once the
        // Importer finishes.
        shadowOf(screen).receiveResult(started, shadowOf(importer).getResultCode(), null);
        controller.resume();
        idle();
    }

    /** Runs a task screen until its button turns to "close", then leaves it as Android does. */
    private Activity runTask(ActivityController<? extends Activity> task) throws InterruptedException {
        final Activity activity = task.setup().get();
        final Button button = activity.findViewById(R.id.dlgButton);
        final String close = context.getString(R.string.close);
        // Each round sleeps 10 ms and runs pending main-looper work, so the wait ends after about
        // 5 s (500 × 10 ms) even if the button never changes, and the assert below then fails.
        for (int i = 0; i < 500 && !close.contentEquals(button.getText()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(close, button.getText().toString());
        task.pause().stop();
        return activity;
    }

    private AlertDialog wordDialog() {
        // The dialog fragment is shown through a fragment transaction, so pending work must run
        // before it can be found.
        idle();
        final DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(WordRegisterDialog.TAG);
        assertNotNull(fragment);
        return (AlertDialog) fragment.getDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click lets work posted by the button's handler take effect before the
        // caller checks anything.
        idle();
    }

    /**
     * Each row becomes reading, text and part-of-speech number separated by spaces, e.g. てすと 手巣徒
     * 1.
     */
    private List<String> listed() {
        final ListAdapter adapter = ((ListView) screen.findViewById(R.id.wordListView)).getAdapter();
        final List<String> words = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            final Word word = (Word) adapter.getItem(i);
            words.add(word.getReading() + " " + word.getText() + " " + word.getHinshi());
        }
        return words;
    }

    /** Opens the engine as the keyboard does, reloads its dictionaries and converts the keys. */
    private List<String> candidates(String keys) throws IOException {
        final AtokEngine engine = AtokEngine.getInstance();
        // The engine's dictionary configuration is read from a raw resource, and the stream is
        // closed once open returns.
        try (InputStream in = context.getResources().openRawResource(R.raw.atokengine)) {
            engine.open(context, PropertiesDictionaryConfig.create(in), AtokEngine.getLicense());
        }
        try {
            engine.setupDictionaries(context);
            // Both steps must succeed: the romaji keys are taken as input and converted forward
            // once.
            assertTrue(engine.inputString(keys));
            assertTrue(engine.convertForward());
            return Arrays.asList(engine.getConversionResult().getCandidates());
        } finally {
            // Cancelling and releasing in finally balances the open above even when an assertion
            // fails.
            engine.cancelAllConversion();
            engine.release();
        }
    }

    private static void write(File file, byte[] bom, String text, String charset) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bom);
            out.write(text.getBytes(charset));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(KeyboardView keyboard, int code) {
        // The key is found by its first code, so a code that no key starts with ends in the
        // AssertionError below.
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (key.codes.length > 0 && key.codes[0] == code) {
                final long down = SystemClock.uptimeMillis();
                final int x = key.x + key.width / 2;
                final int y = key.y + key.height / 2;
                // Down and up land at the key's centre 10 ms apart, and 2 s of looper time pass
                // afterwards so work the keyboard posts with a delay has run before the next tap.
                keyboard.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                keyboard.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return;
            }
        }
        throw new AssertionError("key " + (char) code + " on the keyboard");
    }
}
