/*
 * Exercises the running input method by touch: the candidate strip's suggestion popup, the
 * post-conversion and half-width menus, the long-press menu and settings panel, and the height
 * adjuster. Each test builds the service, gives its window a token, shows it over a new editor,
 * and finds the AtokInputView in the window's decor. Keys are found by their first code and tapped
 * at their centre. Popups are read from the latest popup window, and looper idling lets timers and
 * posted work run.
 */
package com.taltero.mobile.core.service;

import static com.taltero.mobile.core.ViewFinder.find;
import static com.taltero.mobile.core.service.CandidateTaps.indexOf;
import static com.taltero.mobile.core.service.CandidateTaps.pointOf;
import static com.taltero.mobile.core.service.CandidateTaps.tapCandidate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.AtokControlPanel;
import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.DeviceInfo;
import com.taltero.mobile.core.dictionary.WordRegister;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.HeightAdjusterView;
import com.taltero.mobile.core.view.SettingPanelPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The popups and the height adjuster of the running input method, reached by touch as a user
 * reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class InputMethodPopupsTest {
    /**
     * Reassigned when the adjuster test rebuilds the service, so stop always destroys the current
     * one.
     */
    private ServiceController<AtokInputMethodService> controller;
    private AtokInputMethodService service;
    private EditText editor;
    private AtokInputView inputView;

    /**
     * The window token is not given here but in startInput, so a rebuilt service gets its own
     * token too.
     */
    @Before
    public void createService() {
        // The licence is agreed to first, as its screen's Agree does.
        AllowUsePrefs.setAllowUse(RuntimeEnvironment.getApplication(), true);
        controller = Robolectric.buildService(AtokInputMethodService.class).create();
        service = controller.get();
        // Then the emoji cache, as the extract screen builds it.
        DeviceInfo.createEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion());
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private void startInput() {
        InputMethodHost.giveWindowToken(service);
        editor = InputMethodHost.showOn(service, InputType.TYPE_CLASS_TEXT);
        // The input view is looked up in the window's decor after the window is shown; a failed
        // lookup fails the test at once.
        inputView = find(service.getWindow().getWindow().getDecorView(), AtokInputView.class);
        assertNotNull(inputView);
    }

    @Test
    public void longPressedPredictionIsRemoved() {
        startInput();
        tap(-97);
        type("kana");
        // Tapping "カナ" commits it, and the committed word becomes a prediction for the next "ka".
        tapCandidate(inputView.getCandidateView(), "カナ");
        assertEquals("カナ", editor.getText().toString());
        // The learnt word is now predicted for か.
        type("ka");
        final CandidateView strip = inputView.getCandidateView();
        assertTrue(indexOf(strip, "カナ") >= 0);

        // The long press lands on the point of the "カナ" candidate, so the suggestion popup that
        // opens is for that word.
        longPress(strip, pointOf(strip, indexOf(strip, "カナ")));
        final SuggestionPopup popup = (SuggestionPopup) latestPopup();
        assertTrue(popup.removeButton.isEnabled());
        popup.removeButton.performClick();
        idle();
        // Removing closes the popup and drops only "カナ" from the strip, while "カ" is still
        // offered.
        assertFalse(popup.isShowing());
        assertEquals(-1, indexOf(strip, "カナ"));
        assertTrue(indexOf(strip, "カ") >= 0);
    }

    @Test
    public void postConversionKeyOpensTheMenuThatCommitsKatakana() {
        startInput();
        tap(-97);
        type("kana");
        // While composing, the change-panel key is the post-conversion key.
        tap(-95);
        final PopupWindow window = latestPopup();
        assertTrue(window.isShowing());
        final CandidatePopup menu = find(window.getContentView(), CandidatePopup.class);
        // The menu entry found by the postconv_katakana string commits "カナ", ends composing and
        // closes the window.
        tapCandidate(menu, service.getString(R.string.postconv_katakana));
        assertEquals("カナ", editor.getText().toString());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(editor.getText()));
        assertFalse(window.isShowing());
        // Committed, it is the change-panel key again.
        key(-78);
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void halfWidthKeyOfTheTwelveKeysCommitsHalfWidth() {
        startInput();
        // Under the ja-rJP qualifier, the keys are found by the code of the kana character itself.
        tap('か');
        tap('な');
        tap(-98);
        final PopupWindow window = latestPopup();
        // The katakana entry, shown (and committed) half width.
        tapCandidate(find(window.getContentView(), CandidatePopup.class), "カナ");
        assertEquals("ｶﾅ", editor.getText().toString());
        assertFalse(window.isShowing());
    }

    @Test
    public void menuButtonsOpenTheSettingsAndTheWordRegistration() {
        startInput();
        // Each menu button closes or replaces the menu, so the key is long-pressed again before
        // each button; getNextStartedActivity consumes each started intent in turn.
        longPress(inputView.getKeyboardView(), center(key(-97)));
        latestPopup().getContentView().findViewById(R.id.atokSetting).performClick();
        assertEquals(AtokControlPanel.class.getName(),
                shadowOf(service.getApplication()).getNextStartedActivity().getComponent().getClassName());
        longPress(inputView.getKeyboardView(), center(key(-97)));
        latestPopup().getContentView().findViewById(R.id.wordResister).performClick();
        assertEquals(WordRegister.class.getName(),
                shadowOf(service.getApplication()).getNextStartedActivity().getComponent().getClassName());
        longPress(inputView.getKeyboardView(), center(key(-97)));
        latestPopup().getContentView().findViewById(R.id.inputMode).performClick();
        // The input-mode button switches the keyboard to QWERTY_HIRAGANA.
        assertEquals(KeyboardType.QWERTY_HIRAGANA, inputView.getKeyboardView().getCurrentType());
    }

    @Test
    public void heightAdjusterChangesKeyboardHeightAndKeepsIt() {
        // The adjuster as the quick panel turns it on, with the special keyboards' own margin on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(service.getString(R.string.pref_special_kbd_have_own_margin), true)
                .putBoolean(service.getString(R.string.pref_sip_adjuster), true).commit();
        // The settings are written and reloaded before startInput, so the first input view shown
        // includes the adjuster.
        service.reloadSettings();
        startInput();
        final int before = inputView.getKeyboardView().getHeight();
        final HeightAdjusterView adjuster = find(inputView, HeightAdjusterView.class);
        assertTrue(adjuster.isShown());

        // Dragging the middle of the bar up makes the keyboard taller.
        final int x = adjuster.getWidth() / 2;
        final int y = adjuster.getHeight() / 2;
        final long down = SystemClock.uptimeMillis();
        adjuster.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dy = 20; dy <= 100; dy += 20) {
            adjuster.dispatchTouchEvent(MotionEvent.obtain(down, down + dy, MotionEvent.ACTION_MOVE, x, y - dy, 0));
            idle();
        }
        adjuster.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y - 100, 0));
        idle();
        final int after = inputView.getKeyboardView().getHeight();
        assertTrue("taller: " + before + " -> " + after, after > before);

        // The input method started again shows the keyboard at the new height.
        controller.destroy();
        controller = Robolectric.buildService(AtokInputMethodService.class).create();
        service = controller.get();
        startInput();
        assertEquals(after, inputView.getKeyboardView().getHeight());
    }

    @Test
    public void longPressOnModeKeyOpensQuickSettings() {
        // The settings panel goes into the menu with the special keyboards' own margin on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(service.getString(R.string.pref_special_kbd_have_own_margin), true).commit();
        // The reload makes the own-margin setting take effect before input starts, so the
        // long-press menu is a SettingPanelPopup.
        service.reloadSettings();
        startInput();
        longPress(inputView.getKeyboardView(), center(key(-97)));
        final PopupWindow window = latestPopup();
        assertTrue(window instanceof SettingPanelPopup);
        assertTrue(window.isShowing());
        assertNotNull(window.getContentView().findViewById(R.id.MenuHeader));
        final ViewGroup panel = window.getContentView().findViewById(R.id.panelParent);
        // The panel must hold at least one toggle view.
        assertTrue("toggles on the panel", panel.getChildCount() > 0);
    }

    /**
     * Each romaji character's char value is used as the key code, so "kana" taps the keys whose
     * first codes are k, a, n, a.
     */
    private void type(String romaji) {
        for (int i = 0; i < romaji.length(); i++) {
            tap(romaji.charAt(i));
        }
    }

    private static int[] center(Keyboard.Key key) {
        // For a key at x 10 with width 40, the point's x is 10 + 20 = 30.
        return new int[] {key.x + key.width / 2, key.y + key.height / 2};
    }

    /**
     * Returns the first key whose first code matches; keys with no codes are skipped, and if no
     * key matches, an AssertionError fails the test.
     */
    private Keyboard.Key key(int code) {
        for (Keyboard.Key key : inputView.getKeyboardView().getKeyboard().getKeys()) {
            if (key.codes.length > 0 && key.codes[0] == code) {
                return key;
            }
        }
        throw new AssertionError("key " + code + " on the keyboard");
    }

    private void tap(int code) {
        final Keyboard.Key key = key(code);
        touch(inputView.getKeyboardView(), key.x + key.width / 2, key.y + key.height / 2);
    }

    private static PopupWindow latestPopup() {
        // Fails the test at once if no popup has been shown yet.
        final PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(window);
        return window;
    }

    /**
     * The 10 ms between down and up is far shorter than a long press, and the final two-second
     * idle lets the key's work finish.
     */
    private static void touch(View view, int x, int y) {
        final long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void longPress(View view, int[] point) {
        final long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        // Two seconds of idling between down and up let the long-press timeout pass, so the view
        // handles a long press and not a tap.
        idle();
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                point[0], point[1], 0));
        idle();
    }

    private static void idle() {
        // Advances simulated time by two seconds, so delayed tasks such as key timers run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
