package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The symbol, code-table and ten-key flick keyboards on the running input method, typed into an
 * editor by touches on the keyboard view.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbolAndFlickInputTest {
    private EditText editor;
    private AtokKeyboardView keyboardView;

    /** Starts the input method on an editor with these preferences (name resource, value). */
    private void startInput(Object... prefs) {
        Application app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            edit.putString(app.getString((Integer) prefs[i]), (String) prefs[i + 1]);
        }
        edit.commit();
        InputMethodService service = Robolectric.buildService(AtokInputMethodService.class).create().get();
        editor = new EditText(app);
        EditorInfo info = new EditorInfo();
        ((InputMethod) service.onCreateInputMethodInterface())
                .startInput(editor.onCreateInputConnection(info), info);
        View input = service.onCreateInputView();
        service.setInputView(input);
        service.showWindow(true);
        service.onStartInputView(info, false);
        keyboardView = find(input);
        assertNotNull(keyboardView);
        idle();
    }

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

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch from the middle of the key, lifted dx, dy away. */
    private static void swipe(View view, AtokKey key, int dx, int dy) {
        int x = key.x + key.width / 2;
        int y = key.y + key.height / 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    private void tap(AtokKey key) {
        swipe(keyboardView, key, 0, 0);
    }

    /** The editor's text with the composition fixed (the enter key commits it). */
    private String committed() {
        AtokKey enter = keyboardView.getAtokKeyboard().getKey(10);
        if (enter != null) {
            tap(enter);
        }
        return editor.getText().toString();
    }

    /** The change key (-78), with the popup menu type, opens the keyboard menu; its key opens the symbol list. */
    private void openSymbolList() {
        tap(keyboardView.getAtokKeyboard().getKey(-78));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof KeyPopupWindow);
        AtokKey symbols = KeyPopupWindow.getPopupKeyboard((KeyPopupWindow) popup).getKey(-268413696);
        swipe(popup.getContentView(), symbols, 0, 0);
    }

    @Test
    public void symbolKeyOpensTheSymbolList() {
        startInput(R.string.pref_kbd_menu_type, "1");
        openSymbolList();
        assertTrue(keyboardView.getAtokKeyboard() instanceof SymbolListKeyboard);
        assertEquals(KeyboardType.SYMBOL_GENERAL, keyboardView.getCurrentType());
    }

    @Test
    public void tappedSymbolIsCommitted() {
        startInput(R.string.pref_kbd_menu_type, "1");
        openSymbolList();
        SymbolListKeyboard symbols = (SymbolListKeyboard) keyboardView.getAtokKeyboard();
        // the symbols category (after history and collection)
        symbols.selectCategory(2);
        AtokKey first = symbols.horizontalKey.getKeyAt(symbols.horizontalKey.x + 2, symbols.horizontalKey.y + 2);
        assertEquals(LabelUtils.DEFAULT_SYMBOLS[0], first.label.toString());
        tap(first);
        assertEquals(LabelUtils.DEFAULT_SYMBOLS[0], editor.getText().toString());
        // and it heads the symbol history now
        symbols.selectCategory(0);
        assertEquals(LabelUtils.DEFAULT_SYMBOLS[0], symbols.keyboardState.get(0).toString());
    }

    @Test
    public void flickOnTenKeyCommitsItsFlickCharacter() {
        startInput(R.string.pref_kbd_tenkey_input, "2");
        AtokKeyboardBase tenkey = keyboardView.getAtokKeyboard();
        assertEquals(KeyboardType.TENKEY_HIRAGANA, tenkey.keyboardMode);
        AtokKey a = tenkey.getKey('あ');
        // up: う, right: え, a tap: あ
        swipe(keyboardView, a, 0, -a.height);
        swipe(keyboardView, a, a.width, 0);
        tap(a);
        assertEquals("うえあ", committed());
    }

    @Test
    public void codeTableCommitsTheCharacterOfAChosenCode() {
        startInput(R.string.pref_kbd_menu_type, "1");
        tap(keyboardView.getAtokKeyboard().getKey(-78));
        KeyPopupWindow popup = (KeyPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        swipe(popup.getContentView(), KeyPopupWindow.getPopupKeyboard(popup).getKey(-268401408), 0, 0);
        CharacterCategoryKeyboard table = (CharacterCategoryKeyboard) keyboardView.getAtokKeyboard();
        // the hiragana category starts at Shift-JIS 0x829F
        String[] names = keyboardView.getResources().getStringArray(R.array.sjis_category);
        int hiragana = java.util.Arrays.asList(names).indexOf("ひらがな");
        table.createController(null).onItemSelected(hiragana);
        // rows of 8 codes: あ (0x82A0) begins the second row shown
        KeyRow row = table.horizontalKey.rows.get(1);
        assertEquals("82a0", row.headerKey.label.toString());
        assertEquals("あ", row.keys[0].label.toString());
        tap(row.keys[0]);
        assertEquals("あ", committed());
    }
}
