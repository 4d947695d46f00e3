/*
 * Names every keyboard by three numbers and maps each to its layout XML. The with methods move to
 * another constant by changing one number, all through find, which scans the constants in
 * declaration order. getLayoutId reads the running input method service's settings, theme and
 * keyboard state on each call to pick a resource from the layout tables. EMPTY and UNKNOWN share
 * family 0, so find never returns them.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Configuration;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import app.keymap.HardKeyboardUtils;

/**
 * A keyboard: its family (1 QWERTY, 3 ten-key, 5 list, 6 symbol), its input mode (1 alphabet,
 * 2 kana, 4 number, 5 to 12 symbol categories) and its shift state (1 normal, 2 shifted). The
 * ordinal is saved in preferences, so constants are only ever added at the end.
 */
public enum KeyboardType {
    QWERTY_ALPHABET(1, 1, 1),
    QWERTY_ALPHABET_SHIFT(1, 1, 2),
    QWERTY_HIRAGANA(1, 2, 1),
    QWERTY_HIRAGANA_SHIFT(1, 2, 2),
    TENKEY_ALPHABET(3, 1, 1),
    TENKEY_HIRAGANA(3, 2, 1),
    TENKEY_NUMBER(3, 4, 1),
    SYMBOL_GENERAL(5, 5, 1),
    SYMBOL_EMOTICON(5, 6, 1),
    SYMBOL_UNICODE(5, 7, 1),
    CODE_LIST(5, 8, 1),
    SENTENCE_INPUT(5, 9, 1),
    SYMBOL_OTHER(5, 10, 1),
    SPECIAL_INPUT(6, 11, 1),
    SYMBOL_PICTOGRAPH(5, 12, 1),
    EMPTY(0, 0, 0),
    UNKNOWN(0, 0, 0);

    /**
     * Ten-key layouts indexed by the input style setting: 0 toggle, 1 satellite, 2 flick, 3 bell.
     * The NEW tables follow the same order.
     */
    private static final int[] TENKEY_ALPHABET_LAYOUTS = {R.xml.kbd_10key_alphabet,
            R.xml.kbd_10key_alphabet_satellite, R.xml.kbd_10key_alphabet_flick, R.xml.kbd_10key_alphabet_bell};
    private static final int[] TENKEY_HIRAGANA_LAYOUTS = {R.xml.kbd_10key_hiragana,
            R.xml.kbd_10key_hiragana_satellite, R.xml.kbd_10key_hiragana_flick, R.xml.kbd_10key_hiragana_bell};
    private static final int[] NEW_TENKEY_ALPHABET_LAYOUTS = {R.xml.new_kbd_10key_alphabet,
            R.xml.new_kbd_10key_alphabet_satellite, R.xml.new_kbd_10key_alphabet_flick, R.xml.new_kbd_10key_alphabet_bell};
    private static final int[] NEW_TENKEY_HIRAGANA_LAYOUTS = {R.xml.new_kbd_10key_hiragana,
            R.xml.new_kbd_10key_hiragana_satellite, R.xml.new_kbd_10key_hiragana_flick, R.xml.new_kbd_10key_hiragana_bell};

    /** Indexed by shift * 2 + flick, plus 4 for the separated full layouts. */
    private static final int[] QWERTY_LAYOUTS = {R.xml.kbd_qwerty_alphabet, R.xml.kbd_qwerty_alphabet_flick,
            R.xml.kbd_qwerty_alphabet_shift, R.xml.kbd_qwerty_alphabet_shift_flick};
    private static final int[] FULL_QWERTY_LAYOUTS = {R.xml.kbd_qwerty_full_alphabet,
            R.xml.kbd_qwerty_full_alphabet_flick, R.xml.kbd_qwerty_full_alphabet_shift,
            R.xml.kbd_qwerty_full_alphabet_shift_flick, R.xml.kbd_qwerty_full_alphabet_separated,
            R.xml.kbd_qwerty_full_alphabet_flick_separated, R.xml.kbd_qwerty_full_alphabet_shift_separated,
            R.xml.kbd_qwerty_full_alphabet_shift_flick_separated};
    private static final int[] NEW_QWERTY_LAYOUTS = {R.xml.new_kbd_qwerty_alphabet,
            R.xml.new_kbd_qwerty_alphabet_flick, R.xml.new_kbd_qwerty_alphabet_shift,
            R.xml.new_kbd_qwerty_alphabet_shift_flick};
    private static final int[] NEW_FULL_QWERTY_LAYOUTS = {R.xml.new_kbd_qwerty_full_alphabet,
            R.xml.new_kbd_qwerty_full_alphabet_flick, R.xml.new_kbd_qwerty_full_alphabet_shift,
            R.xml.new_kbd_qwerty_full_alphabet_shift_flick, R.xml.new_kbd_qwerty_full_alphabet_separated,
            R.xml.new_kbd_qwerty_full_alphabet_flick_separated, R.xml.new_kbd_qwerty_full_alphabet_shift_separated,
            R.xml.new_kbd_qwerty_full_alphabet_shift_flick_separated};

    public final int family;
    public final int mode;
    /**
     * Holds the shift state, not a count: 1 normal, 2 shifted.
     */
    public final int modeCount;

    KeyboardType(int family, int mode, int modeCount) {
        this.family = family;
        this.mode = mode;
        this.modeCount = modeCount;
    }

    /**
     * The type of the family in this mode and shift state, else in this mode unshifted, else the
     * family's first type; this when the family has no type.
     */
    public KeyboardType withLayout(int newFamily) {
        // Example: QWERTY_HIRAGANA_SHIFT.withLayout(3) finds no shifted ten-key kana and then
        // finds TENKEY_HIRAGANA. SYMBOL_GENERAL.withLayout(1) finds no QWERTY type in mode 5, so
        // the loop takes QWERTY_ALPHABET.
        KeyboardType type = find(newFamily, mode, modeCount);
        if (type == null) {
            type = find(newFamily, mode, 1);
        }
        // The loop assigns only while type is null, so it keeps the family's first constant in
        // declaration order.
        for (KeyboardType first : values()) {
            if (type == null && first.family == newFamily) {
                type = first;
            }
        }
        return type != null ? type : this;
    }

    /** Same family in the given mode, unshifted when that mode has no shifted type; else this. */
    public KeyboardType withInputMode(int newMode) {
        // Example: QWERTY_ALPHABET_SHIFT.withInputMode(2) gives QWERTY_HIRAGANA_SHIFT.
        // TENKEY_HIRAGANA.withInputMode(5) finds no ten-key mode 5 and returns TENKEY_HIRAGANA.
        KeyboardType type = find(family, newMode, modeCount);
        if (type == null) {
            type = find(family, newMode, 1);
        }
        return type != null ? type : this;
    }

    /** Same family and mode in the given shift state, or this when there is no such type. */
    public KeyboardType withPrimaryMode(int newModeCount) {
        // Example: TENKEY_ALPHABET.withPrimaryMode(2) finds no shifted ten-key type and returns
        // TENKEY_ALPHABET.
        KeyboardType type = find(family, mode, newModeCount);
        return type != null ? type : this;
    }

    private static KeyboardType find(int family, int mode, int modeCount) {
        for (KeyboardType type : values()) {
            // family 0 (EMPTY, UNKNOWN) has no modes to move between
            if (family != 0 && type.family == family && type.mode == mode && type.modeCount == modeCount) {
                return type;
            }
        }
        return null;
    }

    /**
     * The layout XML for this type under the current settings: the new design's layouts, the
     * ten-key input style (toggle, satellite, flick, bell) and, for QWERTY, the tablet (full)
     * layout of this orientation with its number flicks, split while the switcher has it
     * separated.
     */
    public int getLayoutId() {
        // Nothing is cached: each call reads the settings again, so the same constant can give
        // another layout after a setting or orientation change.
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        KeyboardSettings settings = service.getSettings();
        boolean newDesign = settings.getCurrentTheme().isNewTheme();
        switch (family) {
            case 3: {
                if (mode == 4) {
                    return newDesign ? R.xml.new_kbd_10key_number : R.xml.kbd_10key_number;
                }
                int[] layouts = mode == 1
                        ? newDesign ? NEW_TENKEY_ALPHABET_LAYOUTS : TENKEY_ALPHABET_LAYOUTS
                        : newDesign ? NEW_TENKEY_HIRAGANA_LAYOUTS : TENKEY_HIRAGANA_LAYOUTS;
                int style = settings.getKeyboardType();
                // A style outside 0 to 3 falls back to index 0, the toggle layout; style 2 picks
                // the flick layout.
                return layouts[style >= 0 && style < layouts.length ? style : 0];
            }
            case 1: {
                boolean landscape = service.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                // Portrait and landscape each have their own full-layout setting, and full and
                // normal layouts each have their own number setting.
                boolean full = landscape ? settings.isQwertyTabletLand() : settings.isQwertyTabletPort();
                boolean flick = full ? settings.isFullQwertyShowNumber() : settings.isQwertyShowNumber();
                // Example: shifted with numbers shown gives 2 + 1 = 3, the shift_flick layout.
                // With the full layout split, 3 + 4 = 7 picks shift_flick_separated.
                int index = (modeCount == 2 ? 2 : 0) + (flick ? 1 : 0);
                if (!full) {
                    return (newDesign ? NEW_QWERTY_LAYOUTS : QWERTY_LAYOUTS)[index];
                }
                // Only the full tables have separated entries, which is why the split is checked
                // after the normal layouts have returned.
                if (service.getViewController().getKeyboardState().isSeparated()) {
                    index += 4;
                }
                return (newDesign ? NEW_FULL_QWERTY_LAYOUTS : FULL_QWERTY_LAYOUTS)[index];
            }
            case 5:
            case 6:
                // SPECIAL_INPUT, family 6, and every symbol category other than the code and
                // sentence lists use the symbol list layout.
                return this == CODE_LIST ? R.xml.kbd_code_list
                        : this == SENTENCE_INPUT ? R.xml.kbd_sentence_list : R.xml.kbd_symbol_list;
            default:
                // Family 0, that is EMPTY and UNKNOWN, takes the layout HardKeyboardUtils gives.
                return HardKeyboardUtils.getSizeZeroXml();
        }
    }
}
