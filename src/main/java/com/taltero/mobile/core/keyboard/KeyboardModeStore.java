/*
 * Holds the current keyboard type, a selected page and one remembered mode per keyboard family,
 * and saves them to the default shared preferences under keys that start with the orientation
 * number. loadSettings fills the store only while the type is EMPTY, so reset must run before a
 * reload takes effect. Layout and mode changes go through withLayout, withPrimaryMode and
 * withInputMode on KeyboardType. applySecondMode records each chosen mode so switchType can
 * restore it when the keyboard returns to that family, and applyToService pushes the family and
 * mode to the service.
 */
package com.taltero.mobile.core.keyboard;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import java.util.Locale;

public final class KeyboardModeStore {
    private KeyboardType keyboardType;
    private int selectedPage;
    /**
     * Indexed by keyboardType.family, so its seven slots bound the family values this store can
     * handle.
     */
    private final int[] modeValues;

    KeyboardModeStore() {
        selectedPage = 0;
        keyboardType = KeyboardType.EMPTY;
        modeValues = new int[7];
    }

    /**
     * For index 2 the keys are "2type" and "2mode3". The type is stored by enum ordinal, so
     * reordering KeyboardType changes what saved values mean.
     */
    private void saveTypeAndModes(SharedPreferences.Editor pref, int index) {
        String orientationString = Integer.toString(index);
        pref.putInt(orientationString + "type", keyboardType.ordinal());

        // Only modes 1 and 3 are persisted
        for (int mode = 0; mode < modeValues.length; ++mode) {
            if (mode == 3 || mode == 1) {
                pref.putInt(orientationString + "mode" + mode, modeValues[mode]);
            }
        }

    }

    /**
     * When isAtokActive is true, the icon depends only on isInputEnabled. Otherwise it follows the
     * mode of the current type, and unlisted modes get the base icon.
     */
    int getIconResource(BaseAtokInputMethodService service) {
        boolean atokActive = service.isAtokActive();
        int hiraganaIcon = R.drawable.icon_hiragana;

        if (atokActive) {
            return service.isInputEnabled() ? hiraganaIcon : R.drawable.icon_atokoff;
        }

        switch (keyboardType.mode) {
            case 2:
                return hiraganaIcon;
            case 1:
                return R.drawable.icon_alphabet;
            case 4:
                if (service.isAtokActive()) {
                    return R.drawable.icon_alphabet;
                }
                return R.drawable.icon_number;
            default:
                return R.drawable.icon_base;
        }
    }

    int getSelectedPage() {
        return selectedPage;
    }

    KeyboardType getKeyboardType() {
        return keyboardType;
    }

    void reset() {
        keyboardType = KeyboardType.EMPTY;

        for (int i = 0; i < modeValues.length; ++i) {
            modeValues[i] = 0;
        }
    }

    public boolean hasSecondaryMode() {
        return keyboardType.modeCount == 2;
    }

    public void loadSettings(BaseAtokInputMethodService adapter) {
        // A type that was already loaded or set is never overwritten here.
        if (keyboardType != KeyboardType.EMPTY) {
            return;
        }
        String orientationString = Integer.toString(adapter.getResources().getConfiguration().orientation);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(adapter);
        Locale locale = Locale.getDefault();
        int defaultModeValue;
        // The locale-based default applies only when no type has been saved for this orientation:
        // TENKEY_HIRAGANA under the Japan locale, QWERTY_ALPHABET otherwise.
        if (Locale.JAPAN.equals(locale)) {
            defaultModeValue = KeyboardType.TENKEY_HIRAGANA.ordinal();
        } else {
            defaultModeValue = KeyboardType.QWERTY_ALPHABET.ordinal();
        }

        int typeValue = preferences.getInt(orientationString + "type", defaultModeValue);
        KeyboardType[] keyboardTypes = KeyboardType.values();
        int typeIndex;

        // A saved ordinal outside the enum, such as 40 when there are fewer constants, falls back
        // to the first constant instead of throwing.
        if (typeValue >= 0 && typeValue < keyboardTypes.length) {
            typeIndex = typeValue;
        } else {
            typeIndex = 0;
        }

        KeyboardType type = keyboardTypes[typeIndex];
        keyboardType = type;
        keyboardType = type.withInputMode(type.mode);

        // Each slot falls back to its current value, so any mode key that saveTypeAndModes never
        // writes keeps whatever the array held. That value is 0 after construction or reset.
        for (int i = 0; i < modeValues.length; ++i) {
            modeValues[i] = preferences.getInt(orientationString + "mode" + i, modeValues[i]);
        }
    }

    public void saveSettings(BaseAtokInputMethodService adapter, boolean flag) {
        KeyboardType type = keyboardType;
        // The symbol, list, sentence and special input types return early, so they are never saved
        // as the type to restore.
        if (type == KeyboardType.EMPTY) {
            return;
        }
        if (type == KeyboardType.SYMBOL_GENERAL) {
            return;
        }
        if (type == KeyboardType.SYMBOL_EMOTICON) {
            return;
        }
        if (type == KeyboardType.SYMBOL_PICTOGRAPH) {
            return;
        }
        if (type == KeyboardType.CODE_LIST) {
            return;
        }
        if (type == KeyboardType.SENTENCE_INPUT) {
            return;
        }
        if (type == KeyboardType.SPECIAL_INPUT) {
            return;
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(adapter).edit();
        int orientation = adapter.getResources().getConfiguration().orientation;

        saveTypeAndModes(edit, orientation);

        // Also store the settings for the other orientation
        if (!flag) {
            // With flag false, orientation 2 also writes under 1 and vice versa. Any other
            // orientation value writes only its own keys.
            if (orientation == 2) {
                saveTypeAndModes(edit, 1);
            } else if (orientation == 1) {
                saveTypeAndModes(edit, 2);
            }
        }

        // commit writes synchronously, so the values are stored before the method returns.
        edit.commit();
    }

    void applyFirstMode(int params) {
        keyboardType = keyboardType.withPrimaryMode(params);
    }

    void applySecondMode(int params) {
        keyboardType = keyboardType.withInputMode(params);
        modeValues[keyboardType.family] = keyboardType.mode;
    }

    void setSelectedPage(int params) {
        selectedPage = params;
    }

    void setKeyboardType(KeyboardType type) {
        keyboardType = type;
    }

    /**
     * Example: if applySecondMode stored mode 2 in family 3 earlier, switching back into family 3
     * restores mode 2 from modeValues[3].
     */
    void switchType(int params) {
        KeyboardType base = keyboardType.withLayout(params);
        keyboardType = base;
        keyboardType = base.withInputMode(modeValues[base.family]);
    }

    public void applyToService(BaseAtokInputMethodService service) {
        KeyboardType type = keyboardType;
        service.setKanjiMode(type.family, type.mode);
        type = keyboardType;
        service.setInputMode(type.family, type.mode);
    }
}
