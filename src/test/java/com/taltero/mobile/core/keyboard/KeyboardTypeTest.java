/*
 * Tests KeyboardType on an input method service built by Robolectric. A QWERTY keyboard made from
 * the inflated keyboard view resolves touch points to key objects. The ten-key layout id follows
 * the input style preference and the theme design. The with… methods map one type to another when
 * the layout family, input mode or primary mode changes. setUp builds a new service for each test,
 * so each reads settings through its own instance.
 */
package com.taltero.mobile.core.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.res.Configuration;
import android.view.LayoutInflater;

import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTypeTest {
    private BaseAtokInputMethodService service;

    @Before
    public void setUp() {
        // create() runs the service's onCreate before any test uses it.
        service = Robolectric.buildService(AtokInputMethodService.class).create().get();
    }

    @Test
    public void keyboardOfATypeLoadsItsLayoutAndFindsTheKeyUnderATouch() {
        AtokKeyboardView view = (AtokKeyboardView) LayoutInflater.from(service).inflate(R.layout.input, null);
        KeyboardSettings settings = service.getSettings();
        // The scale is set for this view and QWERTY_ALPHABET before the keyboard is built with the
        // same view and type.
        AtokKeyboardBase.updateScale(settings, service.getResources(), view, KeyboardType.QWERTY_ALPHABET);
        QwertyKeyboard keyboard = new QwertyKeyboard(service, KeyboardType.QWERTY_ALPHABET, view, settings,
                Configuration.ORIENTATION_PORTRAIT);

        AtokKey q = keyboard.getKey('q');
        assertNotNull(q);
        // The key's centre, for example x + width / 2, must map back to the same key object, not
        // merely an equal one.
        assertSame(q, keyboard.findKeyAt(q.x + q.width / 2, q.y + q.height / 2));
        AtokKey enter = keyboard.getKey('\n');
        // A point one pixel inside Enter's lower-left corner checks that touches at a key's edge
        // stay on that key.
        assertSame(enter, keyboard.findKeyAt(enter.x + 1, enter.y + enter.height - 1));
    }

    @Test
    public void tenKeyLayoutFollowsTheInputStyleSetting() {
        String key = service.getString(R.string.pref_kbd_tenkey_input);
        // commit() writes the value at once, and the settings are then reloaded so they hold input
        // style "3".
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString(key, "3").commit();
        service.getSettings().load(service);

        // The expected id depends on whether the current theme is of the new design, which picks
        // the new_ layout files.
        boolean newDesign = service.getSettings().getCurrentTheme().isNewTheme();
        assertEquals(newDesign ? R.xml.new_kbd_10key_hiragana_bell : R.xml.kbd_10key_hiragana_bell,
                KeyboardType.TENKEY_HIRAGANA.getLayoutId());
        // the number pad has one layout for every style
        assertEquals(newDesign ? R.xml.new_kbd_10key_number : R.xml.kbd_10key_number,
                KeyboardType.TENKEY_NUMBER.getLayoutId());
    }

    @Test
    public void transitionsKeepModeAndShiftWhereTheTargetHasThem() {
        // kana stays kana across families; a shifted type falls back to unshifted
        assertEquals(KeyboardType.TENKEY_HIRAGANA, KeyboardType.QWERTY_HIRAGANA_SHIFT.withLayout(3));
        // withLayout(3) moves to the ten-key family and withLayout(1) to QWERTY, as the expected
        // types in these lines show.
        assertEquals(KeyboardType.QWERTY_HIRAGANA, KeyboardType.TENKEY_HIRAGANA.withLayout(1));
        // QWERTY has no number mode: the family's first type
        assertEquals(KeyboardType.QWERTY_ALPHABET, KeyboardType.TENKEY_NUMBER.withLayout(1));
        // mode 12 of the list family is the pictograph list; mode 0 keeps the type
        assertEquals(KeyboardType.SYMBOL_PICTOGRAPH, KeyboardType.SYMBOL_GENERAL.withInputMode(12));
        assertEquals(KeyboardType.TENKEY_NUMBER, KeyboardType.TENKEY_NUMBER.withInputMode(0));
        // Primary mode 2 on QWERTY alphabet gives its shifted type.
        assertEquals(KeyboardType.QWERTY_ALPHABET_SHIFT, KeyboardType.QWERTY_ALPHABET.withPrimaryMode(2));
        // no shifted ten-key: the type stays
        assertEquals(KeyboardType.TENKEY_ALPHABET, KeyboardType.TENKEY_ALPHABET.withPrimaryMode(2));
        // EMPTY maps to itself under a mode change.
        assertEquals(KeyboardType.EMPTY, KeyboardType.EMPTY.withInputMode(2));
    }
}
