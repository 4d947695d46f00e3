/*
 * Drives the input method service end to end under Robolectric, as the keyboard is used on a
 * device. Each test creates the service and gives it a window token, then binds an EditText
 * through InputMethodHost and shows the window. Keys are tapped by dispatching touch events at the
 * centre of the Keyboard.Key whose first code matches. startInput must run before any tap, because
 * it grants use, builds the emoji cache and captures the AtokInputView that tap, key and the
 * candidate checks read. The two notice tests call showWindow alone to see what is shown when
 * either of those is missing. Every tap and idle advances the main looper so work the keyboard and
 * engine post runs before the next assertion reads the editor.
 */
package com.taltero.mobile.core.service;

import static com.taltero.mobile.core.ViewFinder.find;
import static com.taltero.mobile.core.ViewFinder.findText;
import static com.taltero.mobile.core.service.CandidateTaps.tapCandidate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.AtokDataExtractActivity;
import com.taltero.mobile.core.common.DeviceInfo;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.NoticeOnInputView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The input method as Android runs it: created as a service, bound to an EditText, its window
 * shown, and keys tapped on the keyboard it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class InputMethodTypingTest {
    /**
     * Kept so stop can destroy the service that createService builds fresh for each test.
     */
    private ServiceController<AtokInputMethodService> controller;
    private AtokInputMethodService service;
    private EditText editor;
    /**
     * Set only by startInput. After showWindow alone it is still null, so tap, key and
     * assertComposingWithCandidate would throw if they were used there.
     */
    private AtokInputView inputView;

    @Before
    public void createService() {
        // Only create() is driven here; binding an editor and showing the window come later,
        // through InputMethodHost in showWindow.
        controller = Robolectric.buildService(AtokInputMethodService.class).create();
        service = controller.get();
        InputMethodHost.giveWindowToken(service);
    }

    /**
     * Both steps must come before the window is shown. Otherwise the decor view holds a
     * NoticeOnInputView instead of an AtokInputView, as the two notice tests show, and the
     * assertNotNull below fails.
     */
    private void startInput(int inputType) {
        // The licence is agreed to first, as its screen's Agree does.
        AllowUsePrefs.setAllowUse(service, true);
        // Then the emoji cache, as the extract screen builds it.
        DeviceInfo.createEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion());
        showWindow(inputType);
        // The input view is searched for in the decor view of the service's window, so the test
        // finds only what is actually displayed.
        inputView = find(service.getWindow().getWindow().getDecorView(), AtokInputView.class);
        assertNotNull(inputView);
    }

    /** Binds an editor and shows the window. */
    private void showWindow(int inputType) {
        editor = InputMethodHost.showOn(service, inputType);
    }

    @Test
    public void licenceNoticeStandsInForTheKeyboardUntilAgreed() {
        showWindow(InputType.TYPE_CLASS_TEXT);
        final View window = service.getWindow().getWindow().getDecorView();
        assertNull(find(window, AtokInputView.class));
        assertNotNull(findText(find(window, NoticeOnInputView.class), service.getString(R.string.message_need_to_agree_eula)));

        // The guide button starts LicenseActivity, which is then built from that same started
        // intent so its Agree button can be clicked for real.
        window.findViewById(R.id.guide_button).performClick();
        final Intent eula = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), eula.getComponent().getClassName());
        Robolectric.buildActivity(LicenseActivity.class, eula).setup().get().findViewById(R.id.Agree).performClick();

        // The next input start shows the keyboard, once the emoji cache is built too.
        DeviceInfo.createEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion());
        // The window is shown again so input starts anew. The same decor view object captured
        // earlier is searched, so the notice is replaced in place.
        showWindow(InputType.TYPE_CLASS_TEXT);
        assertNull(find(window, NoticeOnInputView.class));
        assertNotNull(find(window, AtokInputView.class));
    }

    @Test
    public void emojiNoticeStandsInForTheKeyboardUntilTheCacheIsBuilt() throws Exception {
        // Static state can outlive a single test, so the cache is cleared explicitly; the notice
        // then depends on this test alone.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "emojiGlyphs", null);
        // Use is granted so that the missing cache is the only reason left for the notice.
        AllowUsePrefs.setAllowUse(service, true);
        showWindow(InputType.TYPE_CLASS_TEXT);
        final View window = service.getWindow().getWindow().getDecorView();
        assertNull(find(window, AtokInputView.class));
        assertNotNull(findText(find(window, NoticeOnInputView.class), service.getString(R.string.message_cannot_use_atok_temporarily)));

        window.findViewById(R.id.guide_button).performClick();
        final Intent extract = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(AtokDataExtractActivity.class.getName(), extract.getComponent().getClassName());
        final Activity screen = Robolectric.buildActivity(AtokDataExtractActivity.class, extract).setup().get();
        // The cache is built on a worker thread, then the engine gets the emoji on the main one.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(DeviceInfo.hasEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion()));

        showWindow(InputType.TYPE_CLASS_TEXT);
        assertNull(find(window, NoticeOnInputView.class));
        assertNotNull(find(window, AtokInputView.class));
    }

    @After
    public void stop() {
        // Tears down the service built in createService by driving its onDestroy.
        controller.destroy();
    }

    @Test
    public void typesConvertsAndEditsOnQwertyAndTwelveKeys() {
        startInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // From QWERTY alphabet, the mode key reaches QWERTY kana.
        assertEquals(KeyboardType.QWERTY_ALPHABET, inputView.getKeyboardView().getCurrentType());
        // -97 is known here only by its effect: it moves the keyboard from QWERTY_ALPHABET to
        // QWERTY_HIRAGANA, and in modeKeyDuringInputShowsWhatEnterCommits it moves it back.
        tap(-97);
        assertEquals(KeyboardType.QWERTY_HIRAGANA, inputView.getKeyboardView().getCurrentType());
        tap('k');
        tap('a');
        tap('n');
        tap('a');
        // The four romaji taps leave かな as composing text, with カナ among the candidates.
        assertComposingWithCandidate("かな", "カナ");
        tapCandidate(inputView.getCandidateView(), "カナ");
        assertEquals("カナ", editor.getText().toString());
        // -5 removes one character of committed text, turning カナ into カ.
        tap(-5);
        assertEquals("カ", editor.getText().toString());
        tap(10);
        assertEquals("カ\n", editor.getText().toString());

        // The 12-key kana keyboard (family 3, mode 2).
        editor.setText("");
        // The keyboard is switched by a direct commitKey call rather than a tap. idle() lets the
        // switch run, so key() then searches the new keyboard's keys.
        service.commitKey(0xF0002300, null);
        idle();
        // On this keyboard the kana themselves are the first codes, so the char widens to the int
        // that key() matches.
        tap('か');
        tap('な');
        assertComposingWithCandidate("かな", "カナ");
        tapCandidate(inputView.getCandidateView(), "カナ");
        assertEquals("カナ", editor.getText().toString());
        tap(-5);
        tap(10);
        assertEquals("カ\n", editor.getText().toString());
    }

    @Test
    public void alphabetKeyboardKeepsLetters() {
        startInput(InputType.TYPE_CLASS_TEXT);
        for (char key : "hello".toCharArray()) {
            tap(key);
        }
        tap(32);
        assertEquals("hello", editor.getText().toString());
    }

    @Test
    public void modeKeyDuringInputShowsWhatEnterCommits() {
        startInput(InputType.TYPE_CLASS_TEXT);
        tap(-97);
        tap('u');
        tap('m');
        tap('i');
        assertEquals("うみ", editor.getText().toString());
        // to the alphabet keyboard: the composition shows as letters now
        tap(-97);
        assertEquals(KeyboardType.QWERTY_ALPHABET, inputView.getKeyboardView().getCurrentType());
        assertEquals("umi", editor.getText().toString());
        tap(10);
        assertEquals("umi", editor.getText().toString());
    }

    @Test
    public void shiftCapitalisesOneLetterAndALockedShiftKeepsCapitals() {
        startInput(InputType.TYPE_CLASS_TEXT);
        // key() matches codes[0], so tapping 'W' works only while shift gives the keys upper-case
        // codes, and the 'o' right after works only once they are back to lower case. The
        // assertNotNull in tap therefore also checks the shift state.
        tap(Keyboard.KEYCODE_SHIFT);
        for (char key : "World".toCharArray()) {
            tap(key);
        }
        tap(32);
        assertEquals("World", editor.getText().toString());
        // twice locks it, a third time releases it
        tap(Keyboard.KEYCODE_SHIFT);
        tap(Keyboard.KEYCODE_SHIFT);
        // Upper-case 'O' and 'K' are both found on consecutive taps, which shows the lock holds
        // past one letter. After the third shift, lower-case 'x' is found again.
        tap('O');
        tap('K');
        tap(Keyboard.KEYCODE_SHIFT);
        tap('x');
        tap(32);
        assertEquals("WorldOKx", editor.getText().toString());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void toggleInputCyclesAKeysCharactersAndChangesTheLastOne() {
        // The setting is written with commit() and reloaded before startInput, so it is in place
        // when the keyboard is first shown.
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString(service.getString(R.string.pref_kbd_tenkey_input), "0").commit();
        service.reloadSettings();
        startInput(InputType.TYPE_CLASS_TEXT);
        // Quick taps: the same key again moves on, another key starts a new character.
        tap('は', Duration.ofMillis(50));
        tap('は', Duration.ofMillis(50));
        assertEquals("ひ", editor.getText().toString());
        tap('は', Duration.ofMillis(50));
        tap('か', Duration.ofMillis(50));
        tap('さ', Duration.ofMillis(50));
        assertEquals("ふかさ", editor.getText().toString());
        // ゛゜小 on the last character
        tap(-52);
        assertEquals("ふかざ", editor.getText().toString());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void flickStyleTapsCycleWhenTheToggleSettingIsOn() {
        // Setting "2", with the multitap toggle flag on, makes repeated は taps cycle just as under
        // "0": three は, then か and さ, give ふかさ.
        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putString(service.getString(R.string.pref_kbd_tenkey_input), "2")
                .putBoolean(service.getString(R.string.pref_kbd_multitap_toggle_enable), true).commit();
        service.reloadSettings();
        startInput(InputType.TYPE_CLASS_TEXT);
        tap('は', Duration.ofMillis(50));
        tap('は', Duration.ofMillis(50));
        tap('は', Duration.ofMillis(50));
        tap('か', Duration.ofMillis(50));
        tap('さ', Duration.ofMillis(50));
        assertEquals("ふかさ", editor.getText().toString());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void undoTakesBackACommitAndTheKeyThenRests() {
        startInput(InputType.TYPE_CLASS_TEXT);
        tap('か');
        tap(10);
        assertEquals("か", editor.getText().toString());
        // After a commit, the -19 key carries the key_prev_undo label. Once undo has removed the
        // commit, its text is null again.
        assertEquals(service.getString(R.string.key_prev_undo), key(-19).text);
        tap(-19);
        assertEquals("", editor.getText().toString());
        assertNull(key(-19).text);
    }

    @Test
    public void passwordFieldTakesKeysWithoutComposing() {
        startInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tap('k');
        tap('a');
        assertEquals("ka", editor.getText().toString());
        // BaseInputConnection reports -1 when the text has no composing span, so the letters went
        // in as plain committed text.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(editor.getText()));
        // No か candidate appears, so ka was not converted to kana.
        assertNull(findText(inputView.getCandidateView(), "か"));
    }

    /**
     * Checks three things: the exact editor text, that a composing span exists (start >= 0), and
     * that some view in the candidate view shows the candidate text.
     */
    private void assertComposingWithCandidate(String composing, String candidate) {
        assertEquals(composing, editor.getText().toString());
        assertTrue(BaseInputConnection.getComposingSpanStart(editor.getText()) >= 0);
        assertNotNull("candidate " + candidate + " shown", findText(inputView.getCandidateView(), candidate));
    }

    /**
     * After each tap, the default lets 2 s of virtual time pass, running whatever was posted
     * within that span, so separate taps never land inside the 50 ms spacing the toggle tests rely
     * on.
     */
    private void tap(int code) {
        tap(code, Duration.ofSeconds(2));
    }

    /** Taps the key and waits this long after it. */
    private void tap(int code, Duration after) {
        // The key is found by its first code only, so the assertion also fails when the current
        // keyboard or shift state has no such key.
        final Keyboard.Key found = key(code);
        assertNotNull("key " + code + " on the keyboard", found);
        // Touching the key's centre, in keyboard view coordinates, keeps clear of neighbouring
        // keys; for example, a key at x=100 with width 60 is touched at x=130.
        touch(inputView.getKeyboardView(), found.x + found.width / 2, found.y + found.height / 2, after);
    }

    /**
     * Keys are scanned in order and the first whose primary code matches is returned. Keys with an
     * empty codes array are skipped, and null is returned if nothing matches.
     */
    private Keyboard.Key key(int code) {
        for (Keyboard.Key key : inputView.getKeyboardView().getKeyboard().getKeys()) {
            if (key.codes.length > 0 && key.codes[0] == code) {
                return key;
            }
        }
        return null;
    }

    /**
     * Down and up share one downTime, so the view sees a single gesture. The 10 ms between them is
     * virtual looper time, and the up event's eventTime is read after it, so it is 10 ms later
     * than down.
     */
    private static void touch(View view, int x, int y, Duration after) {
        final long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(after);
    }

    /**
     * A 2 s virtual idle, used after direct service calls and in each round of the emoji polling
     * loop.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
