/*
 * Drives the running input method service under Robolectric and types into a real EditText by
 * dispatching touch events to its keyboard view or to popup windows. startInput must run first in
 * each test: it stores the given string preferences, builds the service, connects the editor and
 * looks up the keyboard view. Each touch helper idles the main looper afterwards, so posted work
 * such as keyboard switches, popups and text commits is finished before the test asserts.
 * committed() taps the enter key to fix any composition before the editor text is read. The tests
 * cover the keyboard menu, the symbol list, the fixed-sentence keyboard fed through the content
 * provider, ten-key flicks (one of them with two pointers) and the character code table.
 */
package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.ViewFinder;
import com.taltero.mobile.core.common.DeviceInfo;
import com.taltero.mobile.core.fixedform.BaseSentenceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The symbol, code-table and ten-key flick keyboards on the running input method, typed into an
 * editor by touches on the keyboard view.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolAndFlickInputTest {
    /**
     * Receives the typed text through the input connection made in startInput, and is what every
     * assertion on text reads.
     */
    private EditText editor;
    /**
     * The keyboard view found inside the input view; touches go here unless they are meant for a
     * popup's content view.
     */
    private AtokKeyboardView keyboardView;

    /** Starts the input method on an editor with these preferences (name resource, value). */
    private void startInput(Object... prefs) {
        // The preferences come in pairs of a string resource id and a string value; an odd count
        // throws ArrayIndexOutOfBoundsException at prefs[i + 1].
        Application app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            edit.putString(app.getString((Integer) prefs[i]), (String) prefs[i + 1]);
        }
        // The preferences are committed synchronously before the service is built below, so they
        // are already stored when it starts.
        edit.commit();
        // The licence is agreed to first, as its screen's Agree does.
        AllowUsePrefs.setAllowUse(app, true);
        AtokInputMethodService service = Robolectric.buildService(AtokInputMethodService.class).create().get();
        // Then the emoji cache, as the extract screen builds it.
        DeviceInfo.createEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion());
        editor = new EditText(app);
        // The same EditorInfo is filled in by onCreateInputConnection and then handed to both
        // startInput and onStartInputView.
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface())
                .startInput(editor.onCreateInputConnection(info), info);
        View input = service.onCreateInputView();
        service.setInputView(input);
        service.onStartInputView(info, false);
        // the window shows the input view, as Android's window manager would
        ReflectionHelpers.setField(InputMethodService.class, service, "mDecorViewVisible", true);
        ReflectionHelpers.setField(InputMethodService.class, service, "mIsInputViewShown", true);
        // find searches depth first, so the assertion fails if the input view contains no keyboard
        // view.
        keyboardView = find(input);
        assertNotNull(keyboardView);
        // Runs the work that the start posted, so the keyboard is in place before the first touch.
        idle();
    }

    /**
     * Checks the view itself, then its children in order, and returns the first AtokKeyboardView
     * found, or null.
     */
    private static AtokKeyboardView find(View view) {
        if (view instanceof AtokKeyboardView) {
            return (AtokKeyboardView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AtokKeyboardView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Robolectric holds main-looper tasks until idled; this runs everything queued, including
     * tasks that those tasks post.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch from the middle of the key, lifted dx, dy away. */
    private static void swipe(View view, AtokKey key, int dx, int dy) {
        swipe(view, key.x + key.width / 2, key.y + key.height / 2, dx, dy);
    }

    /**
     * Down at t, moves halfway and then all the way at t+20 and t+40, and up at t+60 on the end
     * point; with dx and dy both 0 no move is sent, so the touch is a tap.
     */
    private static void swipe(View view, int x, int y, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Idling after the up event lets the handlers the touch posted run before the caller
        // checks the result.
        idle();
    }

    private void tap(AtokKey key) {
        swipe(keyboardView, key, 0, 0);
    }

    /** The editor's text with the composition fixed (the enter key commits it). */
    private String committed() {
        // If the current keyboard has no key with code 10, nothing is tapped and the text is read
        // as it stands.
        AtokKey enter = keyboardView.getAtokKeyboard().getKey(10);
        if (enter != null) {
            tap(enter);
        }
        return editor.getText().toString();
    }

    /** The change key (-78), with the popup menu type, opens the keyboard menu; its key opens the symbol list. */
    private void openSymbolList() {
        // The popup is read back as the shadow application's latest popup window, so it has to be
        // the one this tap opened.
        tap(keyboardView.getAtokKeyboard().getKey(-78));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof KeyPopupWindow);
        AtokKey symbols = KeyPopupWindow.getPopupKeyboard((KeyPopupWindow) popup).getKey(-268413696);
        // The touch goes to the popup's content view, at the coordinates of the key in the popup
        // keyboard.
        swipe(popup.getContentView(), symbols, 0, 0);
    }

    @Test
    public void symbolKeyOpensTheSymbolList() {
        startInput(R.string.pref_kbd_menu_type, "1");
        openSymbolList();
        assertTrue(keyboardView.getAtokKeyboard() instanceof SymbolListKeyboard);
        // Both the keyboard object and the view's current type must change to the symbol list.
        assertEquals(KeyboardType.SYMBOL_GENERAL, keyboardView.getCurrentType());
    }

    @Test
    public void tappedSymbolIsCommitted() {
        startInput(R.string.pref_kbd_menu_type, "1");
        openSymbolList();
        SymbolListKeyboard symbols = (SymbolListKeyboard) keyboardView.getAtokKeyboard();
        // the symbols tab (after history and collection) of the category strip
        PictoCategoryKey tabs = symbols.tabKey;
        // the strip dragged one tab to the left, as a scroll on it does
        tabs.scrollByDelta(tabs.getFirstKeyWidth(), 0);
        // Scans right one pixel at a time from the strip's left edge until the key at that point
        // has code -142, then touches one pixel inside that key's left edge.
        int x = tabs.x;
        while (tabs.getKeyAt(x, tabs.y + 1).getCode() != -142) {
            x++;
        }
        swipe(keyboardView, x + 1, tabs.y + tabs.height / 2, 0, 0);
        assertEquals(2, tabs.getSelectedIndex());
        // An offset of 2 pixels from the corner of the horizontal key area picks its first key.
        AtokKey first = symbols.horizontalKey.getKeyAt(symbols.horizontalKey.x + 2, symbols.horizontalKey.y + 2);
        assertEquals(LabelUtils.DEFAULT_SYMBOLS[0], first.label.toString());
        tap(first);
        assertEquals(LabelUtils.DEFAULT_SYMBOLS[0], editor.getText().toString());
        // and it heads the symbol history now
        symbols.selectCategory(0);
        // The tapped symbol becomes the first entry of the history category's keyboard state.
        assertEquals(LabelUtils.DEFAULT_SYMBOLS[0], symbols.keyboardState.get(0).toString());
    }

    @Test
    public void compactMenuOpensAndTheKeyboardStaysAsItWas() {
        startInput(R.string.pref_kbd_menu_type, "1");
        assertEquals(KeyboardType.QWERTY_ALPHABET, keyboardView.getCurrentType());
        tap(keyboardView.getAtokKeyboard().getKey(-78));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu instanceof KeyPopupWindow && menu.isShowing());
        // Opening the compact menu leaves the keyboard type as it was, and dismissing the menu
        // does not change it either.
        assertEquals(KeyboardType.QWERTY_ALPHABET, keyboardView.getCurrentType());
        menu.dismiss();
        idle();
        assertEquals(KeyboardType.QWERTY_ALPHABET, keyboardView.getCurrentType());
    }

    @Test
    public void standardMenuChangeKeySwitchesTheKeyboard() {
        startInput(R.string.pref_kbd_menu_type, "0");
        // With menu type "0" the same key switches the keyboard directly, here from the alphabet
        // keyboard to ten-key hiragana.
        tap(keyboardView.getAtokKeyboard().getKey(-78));
        assertEquals(KeyboardType.TENKEY_HIRAGANA, keyboardView.getCurrentType());
    }

    /**
     * A sentence in a category, tapped on the sentence keyboard reached from the compact keyboard
     * menu of the input keyboard, is shown as written and Enter commits it so.
     */
    private void assertSentenceArrivesAsWritten(String sentence, KeyboardType input) {
        // One ContentValues object is reused, so the second insert has its title replaced by
        // "late" and gains the content column.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", "work");
        // The new category's id is parsed from the URI the insert returns, and is used to build
        // the URI of that category's sentences.
        long work = ContentUris.parseId(resolver.insert(BaseSentenceProvider.categoriesUri, values));
        values.put("title", "late");
        values.put("content", sentence);
        resolver.insert(BaseSentenceProvider.sentencesUriForCategory(work), values);
        // The category and sentence are stored before the input method starts.
        startInput(R.string.pref_kbd_menu_type, "1");
        assertEquals(input, keyboardView.getCurrentType());
        tap(keyboardView.getAtokKeyboard().getKey(-78));
        assertEquals(input, keyboardView.getCurrentType());
        KeyPopupWindow menu = (KeyPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Touching this popup key must bring up the sentence keyboard; the cast below throws
        // ClassCastException if it does not.
        swipe(menu.getContentView(), KeyPopupWindow.getPopupKeyboard(menu).getKey(-268397312), 0, 0);
        SentenceHistoryView sentences = (SentenceHistoryView) keyboardView.getAtokKeyboard();

        // the category key lists the categories after the history; "work" is chosen
        tap(sentences.getKey(-77));
        // The category list item showing "work" is looked up in the latest popup and touched at
        // its centre.
        View item = ViewFinder.findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView(), "work");
        swipe(item, item.getWidth() / 2, item.getHeight() / 2, 0, 0);
        // The sentence's title, "late", labels the first key of the first row, and tapping that
        // key inserts the sentence content.
        KeyRow row = sentences.horizontalKey.rows.get(0);
        assertEquals("late", row.keys[0].label.toString());
        tap(row.keys[0]);
        // back on the input keyboard
        assertEquals(input, keyboardView.getCurrentType());
        // The sentence reaches the editor before enter is pressed, and committed() must leave it
        // unchanged.
        assertEquals(sentence, editor.getText().toString());
        assertEquals(sentence, committed());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void sentenceTappedOnTheSentenceKeyboardIsCommitted() {
        // from 12-key kana; Latin letters stay letters and keep their case
        assertSentenceArrivesAsWritten("Running 10 min late, ごめんね!", KeyboardType.TENKEY_HIRAGANA);
    }

    @Test
    public void sentenceTappedFromTheAlphabetKeyboardIsCommitted() {
        assertSentenceArrivesAsWritten("Running 10 min late, sorry!", KeyboardType.QWERTY_ALPHABET);
    }

    @Test
    @Config(qualifiers = "ja-rJP") // the ten-key keyboard comes first in Japan
    public void flickOnTenKeyCommitsItsFlickCharacter() {
        // The ja-rJP qualifier makes the ten-key hiragana keyboard the first keyboard, as the
        // assertion below checks.
        startInput(R.string.pref_kbd_tenkey_input, "2");
        AtokKeyboardBase tenkey = keyboardView.getAtokKeyboard();
        assertEquals(KeyboardType.TENKEY_HIRAGANA, tenkey.keyboardMode);
        AtokKey a = tenkey.getKey('あ');
        // up: う, right: え, a tap: あ
        swipe(keyboardView, a, 0, -a.height);
        swipe(keyboardView, a, a.width, 0);
        // A tap is direction 0, which types the key's own first character, あ, in both the
        // flick-only and the toggle paths.
        tap(a);
        assertEquals("うえあ", committed());
    }

    /** A touch of the given pointers (id 0 first) at the given points, x and y in turn. */
    private void touch(int action, int... xy) {
        // Pointer ids follow the pair order, starting at 0; with an odd number of values the last
        // one is ignored, because xy.length / 2 rounds down.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            points[i] = new MotionEvent.PointerCoords();
            points[i].x = xy[2 * i];
            points[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Each event uses the current time as both down time and event time, a precision of 1 and
        // zeros for the meta, button, device, edge, source and flag fields.
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, ids.length, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void aKeyTappedDuringAFlickDoesNotDecideTheFlick() {
        startInput(R.string.pref_kbd_tenkey_input, "2");
        AtokKey a = keyboardView.getAtokKeyboard().getKey('あ');
        AtokKey ka = keyboardView.getAtokKeyboard().getKey('か');
        int ax = a.x + a.width / 2, ay = a.y + a.height / 2, kx = ka.x + ka.width / 2, ky = ka.y + ka.height / 2;
        touch(MotionEvent.ACTION_DOWN, ax, ay);
        // The first finger is moved up by one key height but stays down, so the flick on あ is
        // still pending.
        touch(MotionEvent.ACTION_MOVE, ax, ay - a.height);
        // Pointer index 1, shifted into the action's pointer-index bits, marks the event as
        // belonging to the second pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The second finger going down makes FlickModeHandler.onPress release the pending flick
        // where the first finger is now, above あ, which types う.
        touch(MotionEvent.ACTION_POINTER_DOWN | second, ax, ay - a.height, kx, ky);
        touch(MotionEvent.ACTION_POINTER_UP | second, ax, ay - a.height, kx, ky);
        // Lifting the first finger adds nothing, because its flick was already decided; か comes
        // only from the second finger's tap.
        touch(MotionEvent.ACTION_UP, ax, ay - a.height);
        assertEquals("うか", committed());
    }

    /** The code table from the keyboard menu, showing a category chosen from the menu. */
    private CharacterCategoryKeyboard openCodeTable(int namesRes, String category) {
        startInput(R.string.pref_kbd_menu_type, "1");
        tap(keyboardView.getAtokKeyboard().getKey(-78));
        KeyPopupWindow popup = (KeyPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Touching this popup key must switch to the code table; the cast throws otherwise.
        swipe(popup.getContentView(), KeyPopupWindow.getPopupKeyboard(popup).getKey(-268401408), 0, 0);
        CharacterCategoryKeyboard table = (CharacterCategoryKeyboard) keyboardView.getAtokKeyboard();
        // Key -76 is tapped only for the Unicode category names, to move the table off its
        // Shift-JIS categories before a category is chosen.
        if (namesRes == R.array.unicode_category) {
            tap(table.getKey(-76));
        }
        String[] names = keyboardView.getResources().getStringArray(namesRes);
        // The category is chosen by its index in the names array; a name missing from the array
        // gives -1.
        table.createController(null).onItemSelected(java.util.Arrays.asList(names).indexOf(category));
        return table;
    }

    @Test
    public void codeTableCommitsTheCharacterOfAChosenCode() {
        // the hiragana category starts at Shift-JIS 0x829F
        CharacterCategoryKeyboard table = openCodeTable(R.array.sjis_category, "ひらがな");
        // rows of 8 codes: あ (0x82A0) begins the second row shown
        KeyRow row = table.horizontalKey.rows.get(1);
        // Each row header shows, in lowercase hex, the code of the row's first key.
        assertEquals("82a0", row.headerKey.label.toString());
        assertEquals("あ", row.keys[0].label.toString());
        tap(row.keys[0]);
        assertEquals("あ", committed());
    }

    @Test
    public void shiftJisKeySwitchesTheCodeTableToUnicode() {
        CharacterCategoryKeyboard table = openCodeTable(R.array.unicode_category, "ひらがな");
        KeyRow row = table.horizontalKey.rows.get(0);
        // The first Unicode row starts at 3040, so keys[2] is U+3042, which is あ.
        assertEquals("3040", row.headerKey.label.toString());
        tap(row.keys[2]);
        assertEquals("あ", committed());
    }
}
