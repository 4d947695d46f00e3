/*
 * Checks that key events from a hardware keyboard are composed and converted like on-screen keys.
 * Each event is passed through the session object that the service creates, and the test reads the
 * flag its callback reports. Before each test the key-mapping setting and the licence flag are
 * written, the service is built, and its window is given a token. The emoji cache is built last.
 * The tests cover conversion and commit, typing after agreeing on the licence notice, toggling the
 * mapping in the settings, and two cases where keys pass through untaken: the notice showing and a
 * password field.
 */
package com.taltero.mobile.core.service;

import static com.taltero.mobile.core.ViewFinder.find;
import static com.taltero.mobile.core.service.CandidateTaps.tapCandidate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.inputmethodservice.AbstractInputMethodService;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.AtokControlPanel;
import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.DeviceInfo;
import com.taltero.mobile.core.common.LicenseActivity;
import com.taltero.mobile.core.view.AtokInputView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * A hardware QWERTY keyboard on the running input method: its key events, as the system hands
 * them to the input method's session, are typed and converted like on-screen keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "qwerty")
public class HardwareKeyboardInputTest {
    /**
     * Kept so that stop can destroy the service after each test and no service state carries over
     * to the next test.
     */
    private ServiceController<AtokInputMethodService> controller;
    private AtokInputMethodService service;
    /**
     * Replaced by every startInput call, because each call builds a new host activity and editor.
     */
    private EditText editor;

    /**
     * Runs in a fixed order: settings and licence flag first, then the service, then its window
     * token, which showWindow in InputMethodHost needs, and finally the emoji cache, which reads
     * the service's font manager.
     */
    @Before
    public void createService() {
        // The setting that maps the hardware keyboard (on by default on hardware-key models).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_sip_link_hw_key_con), true)
                .commit();
        // The licence is agreed to first, as its screen's Agree does.
        AllowUsePrefs.setAllowUse(RuntimeEnvironment.getApplication(), true);
        controller = Robolectric.buildService(AtokInputMethodService.class).create();
        service = controller.get();
        InputMethodHost.giveWindowToken(service);
        // Then the emoji cache, as the extract screen builds it.
        DeviceInfo.createEmojiCache(service.getFontManager().getTypeface(service), service.getEmojiVersion());
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private void startInput(int inputType) {
        editor = InputMethodHost.showOn(service, inputType);
    }

    @Test
    public void typesAndConvertsFromHardwareKeys() {
        startInput(InputType.TYPE_CLASS_TEXT);
        // The qwerty qualifier plus the mapping setting make the service report a keyboard as
        // connected.
        assertTrue(service.isKeyboardConnected());
        press(KeyEvent.KEYCODE_K);
        press(KeyEvent.KEYCODE_A);
        press(KeyEvent.KEYCODE_N);
        press(KeyEvent.KEYCODE_A);
        // K A N A compose "かな" and leave it composing, as a composing span start of 0 or more
        // shows.
        assertEquals("かな", editor.getText().toString());
        assertTrue(BaseInputConnection.getComposingSpanStart(editor.getText()) >= 0);
        // Space starts a conversion, and the state may be CONVERTING or CANDIDATES depending on
        // whether the candidate list opened; the text stays composing either way.
        press(KeyEvent.KEYCODE_SPACE);
        assertTrue(service.getCurrentKeyState() == AtokEngine.InputMode.CONVERTING
                || service.getCurrentKeyState() == AtokEngine.InputMode.CANDIDATES);
        final String converted = editor.getText().toString();
        assertTrue(BaseInputConnection.getComposingSpanStart(editor.getText()) >= 0);
        // Enter commits the converted text unchanged and clears the composing span, which
        // getComposingSpanStart shows by returning -1.
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(converted, editor.getText().toString());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(editor.getText()));
        // Del is mapped to the delete function.
        press(KeyEvent.KEYCODE_DEL);
        // Del removes one character after the commit; the assertion assumes the conversion is two
        // characters long, so the first one remains.
        assertEquals(converted.substring(0, 1), editor.getText().toString());
    }

    @Test
    public void agreedOnTheNoticeTheCandidateStripShowsOverTheZeroSizeKeyboard() {
        // With the licence not agreed to, the input window shows a guide button in place of the
        // keyboard.
        AllowUsePrefs.setAllowUse(RuntimeEnvironment.getApplication(), false);
        startInput(InputType.TYPE_CLASS_TEXT);
        final View window = service.getWindow().getWindow().getDecorView();
        window.findViewById(R.id.guide_button).performClick();
        // The guide button starts the licence activity; clicking its Agree sets the flag, and
        // input then starts again so the keyboard is built anew.
        final Intent eula = shadowOf(service.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(LicenseActivity.class, eula).setup().get().findViewById(R.id.Agree).performClick();
        startInput(InputType.TYPE_CLASS_TEXT);

        // N I H O N N gives "にほん", where the doubled N ends in ん.
        for (int key : new int[] {KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_O,
                KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_N}) {
            press(key);
        }
        assertEquals("にほん", editor.getText().toString());
        final AtokInputView input = find(window, AtokInputView.class);
        // The hardware keyboard leaves the soft keyboard at height 0, yet the candidate strip must
        // still be shown with a positive height so a candidate can be tapped.
        assertEquals(0, input.getKeyboardView().getHeight());
        final CandidateView strip = input.getCandidateView();
        assertTrue(strip.isShown() && strip.getHeight() > 0);
        tapCandidate(strip, "ニホン");
        assertEquals("ニホン", editor.getText().toString());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(editor.getText()));
    }

    @Test
    public void theSettingTurnsTheKeyMappingOffAndOn() {
        // a field with the mapping on, then the settings
        startInput(InputType.TYPE_CLASS_TEXT);
        // The input window is hidden before the settings open, as when the user leaves the field.
        service.hideWindow();
        final ActivityController<AtokControlPanel> panel = Robolectric.buildActivity(AtokControlPanel.class).setup();
        final FragmentManager fragments = panel.get().getSupportFragmentManager();
        ((PreferenceFragmentCompat) fragments.findFragmentById(R.id.content_frame))
                .findPreference(service.getString(R.string.setting_key_kbd_common)).performClick();
        // Idling lets the fragment for the keyboard settings replace the content frame, so the
        // second lookup below finds the mapping preference.
        idle();
        final Preference mapping = ((PreferenceFragmentCompat) fragments.findFragmentById(R.id.content_frame))
                .findPreference(service.getString(R.string.pref_sip_link_hw_key_con));
        // The first click turns the mapping off; the second click, after resume, turns it back on.
        mapping.performClick();
        // Leaving the settings hands them to the input method.
        panel.pause();
        startInput(InputType.TYPE_CLASS_TEXT);
        // With the mapping off, no keyboard is reported as connected and K is left untaken.
        assertFalse(service.isKeyboardConnected());
        assertFalse(dispatch(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K)));
        // and again, with the soft keyboard in use
        service.hideWindow();

        panel.resume();
        mapping.performClick();
        panel.pause();
        startInput(InputType.TYPE_CLASS_TEXT);
        press(KeyEvent.KEYCODE_U);
        press(KeyEvent.KEYCODE_M);
        press(KeyEvent.KEYCODE_I);
        assertEquals("うみ", editor.getText().toString());
        assertTrue(find(service.getWindow().getWindow().getDecorView(), AtokInputView.class).getCandidateView().isShown());
    }

    @Test
    public void keysAreNotTypedWhileTheLicenceNoticeStandsInForTheKeyboard() {
        AllowUsePrefs.setAllowUse(RuntimeEnvironment.getApplication(), false);
        startInput(InputType.TYPE_CLASS_TEXT);
        // While the licence notice is showing, K is left untaken and the editor stays empty.
        assertFalse(dispatch(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K)));
        assertEquals("", editor.getText().toString());
    }

    @Test
    public void passwordFieldKeysGoToTheEditorUnmapped() {
        // In a password field, keys pass to the editor unmapped: the service leaves K untaken and
        // types nothing.
        startInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertFalse(dispatch(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_K)));
        assertEquals("", editor.getText().toString());
    }

    /**
     * The down event must be taken, otherwise the assertion fails with the key code in its
     * message; the up event's result is ignored, and the idle lets posted input work finish.
     */
    private void press(int keyCode) {
        assertTrue("key " + keyCode + " taken", dispatch(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        dispatch(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** Hands the event to the input method's session, as the system does; true when taken. */
    private boolean dispatch(KeyEvent event) {
        // A one-element array lets the callback lambda write the flag; it is read right after
        // dispatchKeyEvent returns, so only a callback made during that call counts.
        final boolean[] handled = new boolean[1];
        // A new session is created for each event, and its sequence number is always 0.
        final AbstractInputMethodService.AbstractInputMethodSessionImpl session =
                (AbstractInputMethodService.AbstractInputMethodSessionImpl) service.onCreateInputMethodSessionInterface();
        session.dispatchKeyEvent(0, event, (seq, taken) -> handled[0] = taken);
        return handled[0];
    }

    private static void idle() {
        // Advances simulated time by two seconds, so delayed tasks run as well as those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
