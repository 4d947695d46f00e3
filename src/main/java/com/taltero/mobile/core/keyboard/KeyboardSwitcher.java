/*
 * Decides which keyboard the input method shows and switches it as the editor, orientation, shift
 * state and user settings change. Most changes update KeyboardModeStore and then call
 * applyKeyboard. applyKeyboard fetches the keyboard for the current type from KeyboardCache and,
 * only when it differs from the one shown, installs it, sets the touch hook and status icon, and
 * saves state. notifyEditorClass picks a number pad or a per-variation saved mode from the
 * editor's input type. Those per-variation choices are stored in shared preferences under keys
 * built from orientation and variation. Most public calls do nothing until a view is attached
 * through attachView.
 */
package com.taltero.mobile.core.keyboard;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.KeyboardView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.common.AnalyticsHelper;
import com.taltero.mobile.core.common.KeyboardCallback;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import config.AppBridge;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

public final class KeyboardSwitcher {

    private final KeyboardCache keyboardCache;
    private final KeyboardModeStore modeState;

    private AtokKeyboardView keyboardView;
    private final BaseAtokInputMethodService service;
    private final KeyboardCallback debugTracer;

    /**
     * Mirrors the visibility last passed to setKeyboardShown; while it is false, applyKeyboard
     * forces the EMPTY type.
     */
    private boolean keyboardShown;
    /**
     * Set to false for number-like classes and for the listed text variations. Then saveState only
     * records the mode per variation, and onInputFinished resets the type to EMPTY.
     */
    private boolean useDefaultKeyboard;
    private boolean separateQwerty;
    private boolean tenkeyLeftSide;
    /**
     * Lock flag: while it is set, applyShift always applies first mode 2 regardless of its
     * argument.
     */
    private boolean toggled;

    /**
     * Last keyboard type outside family 5 for each orientation value, used to return from
     * list-style keyboards. It is indexed directly by the orientation number, so it has four
     * entries.
     */
    private KeyboardType[] savedModes;

    public KeyboardSwitcher(BaseAtokInputMethodService service) {
        this.keyboardCache = new KeyboardCache();
        this.modeState = new KeyboardModeStore();
        this.useDefaultKeyboard = true;
        // Starts on ten-key hiragana for every orientation except index 2, the landscape value,
        // which starts on QWERTY hiragana.
        this.savedModes = new KeyboardType[]{
                KeyboardType.TENKEY_HIRAGANA,
                KeyboardType.TENKEY_HIRAGANA,
                KeyboardType.QWERTY_HIRAGANA,
                KeyboardType.TENKEY_HIRAGANA
        };
        this.separateQwerty = true;
        this.tenkeyLeftSide = true;
        this.service = service;
        this.debugTracer = AnalyticsHelper.getEventTracker(service.getApplicationContext());
    }

    private void rememberModeForEditor() {
        EditorInfo info = service.getCurrentInputEditorInfo();
        int type = info.inputType;
        // Only the text class is considered, and only the URI, email and password variations below
        // are recorded. These are the same variations that notifyEditorClass restores through
        // loadSavedMode.
        int cls = type & InputType.TYPE_MASK_CLASS;
        if (cls != InputType.TYPE_CLASS_TEXT) {
            return;
        }
        int variation = type & InputType.TYPE_MASK_VARIATION;
        switch (variation) {
            case InputType.TYPE_TEXT_VARIATION_URI:
            case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
            case InputType.TYPE_TEXT_VARIATION_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
            case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                persistMode(variation, modeState.getKeyboardType());
                break;
        }
    }

    /**
     * EMPTY is never stored. With per-orientation saving, only the current orientation's key is
     * written. Otherwise the same ordinal is written under both the portrait and landscape keys,
     * so loadSavedMode finds it in either orientation. Because the value is an enum ordinal,
     * reordering KeyboardType changes the meaning of stored values.
     */
    private void persistMode(int variation, KeyboardType keyboardType) {
        if (keyboardType == KeyboardType.EMPTY) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        SharedPreferences.Editor editor = prefs.edit();

        if (service.getSettings().isSaveLayoutPerOrientation()) {
            String key = prefKey(currentOrientation(), variation);
            editor.putInt(key, keyboardType.ordinal());
        } else {
            String k1 = prefKey(Configuration.ORIENTATION_PORTRAIT, variation);
            String k2 = prefKey(Configuration.ORIENTATION_LANDSCAPE, variation);
            editor.putInt(k1, keyboardType.ordinal());
            editor.putInt(k2, keyboardType.ordinal());
        }

        // commit writes synchronously, so the mode is stored before this method returns.
        editor.commit();
    }

    private void saveState() {
        Logger.logDebug(this, "saveState");
        if (AnalyticsHelper.isAvailable()) {
            debugTracer.onKeyboardDetached();
        }

        // Editors on the default keyboard save the whole mode state; the others record only their
        // per-variation mode.
        if (useDefaultKeyboard) {
            boolean landscape = service.getSettings().isSaveLayoutPerOrientation();
            modeState.saveSettings(service, landscape);
        } else {
            rememberModeForEditor();
        }
    }

    /**
     * Central step after every mode change. Callers update modeState first; this method then
     * adjusts the type, fetches the matching keyboard from the cache and, only when it is a
     * different object from the one on the view, swaps it in and runs the side effects.
     */
    private void applyKeyboard() {
        KeyboardModeStore modeState = this.modeState;

        // A hidden keyboard is represented by the EMPTY type, which is then looked up like any
        // other type.
        if (!keyboardShown) {
            modeState.setKeyboardType(KeyboardType.EMPTY);
        }

        // In password fields, any second mode other than 1 or 4 is replaced with 1.
        if (service.isPasswordField()) {
            KeyboardType type = modeState.getKeyboardType();
            int mode = type.mode;
            if (mode != 1 && mode != 4) {
                modeState.applySecondMode(1);
            }
        }

        AtokKeyboardBase base = currentKeyboard();
        // Unless the own-margin setting is on, the scale of a shown family 3 or family 1 keyboard
        // is copied to SYMBOL_EMOTICON so the two share a scale. The write is skipped when the
        // scales already match.
        if (!service.getSettings().isSpecialOwnMargin() && base != null) {
            int family = base.keyboardMode.family;
            if (family == 3 || family == 1) {
                Resources res = service.getResources();
                KeyboardSettings settings = service.getSettings();
                float oldScale = settings.getKeyboardScale(res, base.keyboardMode);
                KeyboardType target = KeyboardType.SYMBOL_EMOTICON;
                float newScale = settings.getKeyboardScale(res, target);
                if (oldScale != newScale) {
                    settings.setKeyboardScale(service, target, oldScale);
                }
            }
        }

        KeyboardType type = modeState.getKeyboardType();
        // The cache returns the same instance for the same type and orientation, and the identity
        // check below relies on that.
        AtokKeyboardBase newKbd = keyboardCache.getKeyboard(keyboardView, type);
        int orientation = currentOrientation();
        modeState.applyToService(service);

        // Identity comparison: when the keyboard already shown comes back from the cache, the
        // whole reset, including saveState, is skipped.
        if (base != newKbd) {
            Logger.logVerbose(this, "reset");
            if (base != null) {
                KeyboardType saved = base.keyboardMode;
                // Family 5 list keyboards are never remembered, so savedModes keeps the keyboard
                // to return to after leaving them.
                if (saved.family != 5) {
                    savedModes[orientation] = saved;
                }
                base.onDetached();
            }

            keyboardView.setKeyboard(newKbd);

            KeyboardSettings settings = service.getSettings();
            // The touch hook is on only for a separated QWERTY keyboard, and only when the
            // matching tablet setting is on: the land setting in landscape, the port setting in
            // portrait.
            boolean separated = isQwertyMode() && isSeparated();
            boolean touchEnabled;
            if (separated) {
                if (settings.isQwertyTabletLand()
                        && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    touchEnabled = true;
                } else {
                    touchEnabled = settings.isQwertyTabletPort()
                            && orientation == Configuration.ORIENTATION_PORTRAIT;
                }
            } else {
                touchEnabled = false;
            }

            keyboardView.getPainter().release();
            keyboardView.setTouchHookEnabled(touchEnabled);

            BaseAtokInputMethodService svc = service;
            svc.showStatusIcon2(modeState.getIconResource(svc));
            saveState();
        }
    }

    public static boolean hasRoomForKeyboard(Resources res, DisplayMetrics metrics) {
        Configuration config = res.getConfiguration();

        // No soft keyboard without a touch screen.
        if (config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) {
            return false;
        }

        if (config.keyboard != Configuration.KEYBOARD_12KEY) {
        }

        boolean needed = metrics.heightPixels
                >= res.getDimensionPixelSize(R.dimen.sip_minimum_height);

        return needed;
    }

    /**
     * Does nothing without a view or when the target is already the current type; otherwise it
     * stores the target and applies it.
     */
    private void changeKeyboard(KeyboardType target) {
        Logger.logVerbose(this, "changeKeyboard : " + target);

        if (keyboardView == null) {
            return;
        }

        KeyboardModeStore modeState = this.modeState;
        if (modeState.getKeyboardType() == target) {
            return;
        }

        Logger.logVerbose(this, "changeKeyboard : " + target);
        modeState.setKeyboardType(target);
        applyKeyboard();
    }

    /**
     * The key is the orientation in decimal, then inputType_, then the variation in hex. For
     * example, portrait (1) with variation 0x20 gives 1inputType_20.
     */
    private String prefKey(int orientation, int variation) {
        return new StringBuffer()
                .append(Integer.toString(orientation))
                .append("inputType_")
                .append(Integer.toHexString(variation))
                .toString();
    }

    private AtokKeyboardBase currentKeyboard() {
        KeyboardView kv = keyboardView;
        // Null when no view is attached; otherwise the keyboard currently set on the view.
        return kv == null ? null : (AtokKeyboardBase) kv.getKeyboard();
    }

    private int currentOrientation() {
        return service.getResources().getConfiguration().orientation;
    }

    /**
     * Reads the ordinal written by persistMode for this orientation and the value passed in. A
     * missing key, or an ordinal outside the enum range, yields QWERTY_ALPHABET.
     */
    private KeyboardType loadSavedMode(int inputType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        int orient = currentOrientation();
        String key = prefKey(orient, inputType);
        int idx = prefs.getInt(key, KeyboardType.QWERTY_ALPHABET.ordinal());
        KeyboardType[] types = KeyboardType.values();
        if (idx < 0 || idx >= types.length) {
            idx = KeyboardType.QWERTY_ALPHABET.ordinal();
        }
        return types[idx];
    }

    /**
     * Rotates the mode within the current family and reports whether it did. It returns false when
     * the shown keyboard refuses SIP changes, for any family other than 3 or 1, and for an
     * unlisted mode.
     */
    public boolean cycleMode() {
        AtokKeyboardBase current = currentKeyboard();
        if (current != null && !current.isChangeSipEnabled()) {
            return false;
        }

        int family = modeState.getKeyboardType().family;
        int mode = modeState.getKeyboardType().mode;

        switch (family) {
            // Mode 1 goes to 4 when QWERTY is available or the editor is numeric, otherwise to 2.
            // Mode 2 goes to 1 when ten-key is available, otherwise to 4. Mode 4 goes to 2. For
            // example, in a text field with both settings off, the sequence is 1 to 2, 2 to 4, 4
            // to 2, and so on.
            case 3: {
                switch (mode) {
                    case 1:
                        int inputClass = service.getCurrentInputEditorInfo().inputType
                                & InputType.TYPE_MASK_CLASS;
                        boolean numeric = (inputClass == InputType.TYPE_CLASS_NUMBER
                                || inputClass == InputType.TYPE_CLASS_PHONE
                                || inputClass == InputType.TYPE_CLASS_DATETIME);
                        if (service.getSettings().isQwertyAvailable() || numeric) {
                            mode = 4;
                        } else {
                            mode = 2;
                        }
                        break;
                    case 2:
                        if (service.getSettings().isTenkeyAvailable()) {
                            mode = 1;
                        } else {
                            mode = 4;
                        }
                        break;
                    case 4:
                        mode = 2;
                        break;
                    default:
                        return false;
                }
                break;
            }
            case 1: {
                // Family 1 simply alternates between modes 1 and 2.
                switch (mode) {
                    case 1:
                        mode = 2;
                        break;
                    case 2:
                        mode = 1;
                        break;
                    default:
                        return false;
                }
                break;
            }
            default:
                return false;
        }

        Logger.logVerbose(this, "onModeChangeToggle : " + mode);
        modeState.applySecondMode(mode);
        applyKeyboard();

        if (AnalyticsHelper.isAvailable()) {
            debugTracer.onKeyboardAttached(modeState.getKeyboardType());
        }

        return true;
    }

    /**
     * Rebuilds the current keyboard type by emptying the whole cache. It does nothing without a
     * view or a shown keyboard.
     */
    public void reloadKeyboard(boolean isTablet) {
        if (keyboardView == null || currentKeyboard() == null) {
            return;
        }

        AtokKeyboardBase current = keyboardView.getAtokKeyboard();
        boolean special = keyboardView.isSpecialKeyboardType();
        // An expandable special keyboard saves its scroll offset before it is dropped from the
        // cache.
        if (special && current instanceof ExpandableKeyboard) {
            ExpandableKeyboard exp = (ExpandableKeyboard) current;
            exp.saveScrollOffset();
        }

        if (isTablet && AppBridge.isLandscape()) {
            KeyTouchHandler controller = current.createController(service);
            if (controller != null) {
                controller.resetState();
            }
        }

        keyboardCache.clearAll();
        // The type is read from the keyboard still set on the view, because the cache has just
        // been emptied.
        AtokKeyboardBase reloaded = keyboardCache.getKeyboard(keyboardView, currentKeyboard().keyboardMode);
        keyboardView.setKeyboard(reloaded);
    }

    /**
     * Forces the current type to be rebuilt. clearKeyboardState(true) empties the cache and sets
     * EMPTY, so changeKeyboard sees a different type and does not return early. A special keyboard
     * is first replaced by the saved mode, and that saved type is the one reapplied.
     */
    public void reapplyMode() {
        AtokKeyboardView view = keyboardView;
        if (view == null) {
            return;
        }

        if (view.isSpecialKeyboardType()) {
            resetKeyboardMode();
        }

        KeyboardType type = modeState.getKeyboardType();
        clearKeyboardState(true);
        changeKeyboard(type);
    }

    public boolean isSeparated() {
        return separateQwerty;
    }

    /**
     * Returns whether the shown keyboard object changed. When locked, first mode is 2. Otherwise
     * shift matters only in mode 1, giving 2 with shift and 1 without; every other mode gets 1.
     */
    public boolean applyShift(boolean shift) {
        AtokKeyboardBase current = currentKeyboard();
        if (current == null) {
            return false;
        }

        if (this.toggled) {
            modeState.applyFirstMode(2);
        } else {
            boolean newState = modeState.getKeyboardType().mode == 1
                    ? shift
                    : false;
            modeState.applyFirstMode(newState ? 2 : 1);
        }

        applyKeyboard();
        return current != currentKeyboard();
    }

    public void attachView(AtokKeyboardView view) {
        keyboardCache.clearAll();
        // Keyboards cached for an earlier view are dropped first, so this view gets freshly built
        // ones.
        this.keyboardView = view;
    }

    public void toggleLock() {
        // Locks when the store has no secondary mode and unlocks when it has one. The new lock
        // state is also passed as the shift flag.
        toggled = !modeState.hasSecondaryMode();
        applyShift(toggled);
    }

    public void toggleSeparatedQwerty() {
        if (!isQwertyMode()) {
            return;
        }

        this.clearCache();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag flips before refreshFromSettings, so the touch-hook choice in applyKeyboard
        // sees the new value. It is persisted only afterwards.
        separateQwerty = !separateQwerty;
        refreshFromSettings();
        String key = service.getResources().getString(R.string.pref_qwerty_kbd_separated);
        editor.putBoolean(key, separateQwerty);
        editor.commit();
    }

    public void resetKeyboardMode() {
        AtokKeyboardView view = this.keyboardView;
        // Requires an attached view. It leaves SIP layout mode if that is active, then restores
        // the last non-list keyboard saved for this orientation.
        if (view.isSipLayoutActive()) {
            view.exitSipLayoutMode();
        }
        int orientation = currentOrientation();
        KeyboardType type = savedModes[orientation];
        modeState.setKeyboardType(type);
        applyKeyboard();
    }

    /**
     * Moves ten-key to QWERTY and QWERTY to ten-key through applyModeFlags; any other family
     * returns to the saved mode instead.
     */
    public void switchKeyboardLayout() {
        AtokKeyboardBase current = currentKeyboard();
        if (current != null && !current.isChangeSipEnabled()) {
            return;
        }

        int family = modeState.getKeyboardType().family;

        KeyboardSettings settings = service.getSettings();
        boolean autoAlpha = settings.isQwertyAutoAlpha();
        boolean tenkey = settings.isTenkeyAvailable();
        int orientation = service.getResources().getConfiguration().orientation;

        switch (family) {
            default:
                resetKeyboardMode();
                break;
            case 3: {
                // 0xF0000000 requests no mode. 0xF0001000 adds mode 1 in bits 12-15, and the 0x100
                // below selects family 1. So ten-key becomes QWERTY, in mode 1 when auto alpha is
                // on.
                int flags = 0xF0000000;
                if (autoAlpha) {
                    flags = 0xF0001000;
                }

                // Without own margins, this orientation's cached list keyboards are dropped, so
                // they are built again on next use.
                if (!settings.isSpecialOwnMargin()) {
                    keyboardCache.evictOrientation(orientation);
                }

                applyModeFlags(flags | 0x100);
                break;
            }
            case 1: {
                int flags = 0xF0000000;
                // From QWERTY, the 0x300 below selects family 3. Mode 2 is added when auto alpha
                // is on, or when ten-key is unavailable and the current mode is 1.
                if (autoAlpha || !tenkey && modeState.getKeyboardType().mode == 1) {
                    flags = 0xF0002000;
                }

                if (!settings.isSpecialOwnMargin()) {
                    keyboardCache.evictOrientation(orientation);
                }

                applyModeFlags(flags | 0x300);
                break;
            }
        }
    }

    public void switchToSecondary() {
        if (modeState.getKeyboardType().mode == 2) {
            return;
        }
        modeState.applySecondMode(2);
        applyKeyboard();
    }

    /**
     * Acts only while a ten-key family is active. It stores the flag, clears the cache, reapplies
     * the family and then persists the flag.
     */
    public void setTenkeyLeftSide(boolean direct) {
        if (!isTenkeyLayout()) {
            return;
        }

        this.tenkeyLeftSide = direct;
        clearCache();
        applyTenkeySetting();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        SharedPreferences.Editor editor = prefs.edit();
        String key = service.getResources().getString(R.string.pref_tenkey_leftside_kbd);
        editor.putBoolean(key, this.tenkeyLeftSide);
        editor.commit();
    }

    public void refreshFromSettings() {
        boolean autoAlpha = service.getSettings().isQwertyAutoAlpha();
        applyInputSetting(autoAlpha);
    }

    public void applyInputSetting(boolean autoAlpha) {
        int flags;
        // Always targets family 1 through 0x100. Mode 1 is added only when auto alpha is on and
        // the current family is not already 1.
        if (!isQwertyMode() && autoAlpha) {
            flags = 0xF0001000;
        } else {
            flags = 0xF0000000;
        }
        applyModeFlags(flags | 0x100);
    }

    public void applyTenkeySetting() {
        boolean autoAlpha = service.getSettings().isQwertyAutoAlpha();
        int flags;
        // Mirror of applyInputSetting for family 3. Mode 2 is added only when auto alpha is on and
        // the current family is not already 3.
        if (!isTenkeyLayout() && autoAlpha) {
            flags = 0xF0002000;
        } else {
            flags = 0xF0000000;
        }
        applyModeFlags(flags | 0x300);
    }

    public void clearKeyboardState(boolean resetType) {
        keyboardCache.clearAll();
        if (resetType) {
            modeState.setKeyboardType(KeyboardType.EMPTY);
        }
    }

    public void clearCache() {
        keyboardCache.clearAll();
    }

    /**
     * Reacts only to a change, and records the new flag even without a view. Showing reloads saved
     * state when the type is EMPTY; hiding runs applyKeyboard, which then sets EMPTY.
     */
    public void setKeyboardShown(boolean shown) {
        if (shown == keyboardShown) {
            return;
        }
        keyboardShown = shown;
        if (keyboardView == null) {
            return;
        }
        if (shown) {
            KeyboardType type = modeState.getKeyboardType();
            if (type == KeyboardType.EMPTY) {
                loadState();
            }
        } else {
            applyKeyboard();
        }
    }

    public int getIconResId() {
        int icon = modeState.getIconResource(service);

        // With a hardware keyboard connected and input disabled, the off icon replaces the mode
        // icon.
        return service.isKeyboardConnected() && !service.isInputEnabled()
                ? R.drawable.icon_atokoff
                : icon;
    }

    public KeyboardType getSavedMode() {
        // Indexes savedModes by the selected page, which loadState and onConfigChanged set from an
        // orientation value.
        int index = modeState.getSelectedPage();
        return savedModes[index];
    }

    public boolean isTenkeyMode() {
        return modeState.getKeyboardType().mode == 1;
    }

    /**
     * False while the service reports isAtokActive. Otherwise it is true for family 3 mode 4, for
     * family 1 mode 1 with direct alpha, and for any family 1 keyboard in a password field.
     */
    public boolean canUseSymbolKeyboard() {
        if (service.isAtokActive()) {
            return false;
        }

        KeyboardType type = modeState.getKeyboardType();
        if ((type.mode == 4) && (type.family == 3)) {
            return true;
        }

        if (type.family == 1
                && (type.mode == 1 && service.getSettings().isDirectAlpha())) {
            return true;
        }

        return type.family == 1 && service.isPasswordField();
    }

    public boolean isQwertyMode() {
        return modeState.getKeyboardType().family == 1;
    }

    public boolean isTenkeyLayout() {
        return modeState.getKeyboardType().family == 3;
    }

    public boolean isTenkeyLeftSide() {
        return tenkeyLeftSide;
    }

    public void loadState() {
        Logger.logVerbose(this, "loadState");
        KeyboardModeStore modeState = this.modeState;
        Resources res = this.service.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.service);
        // Both layout flags default to false when no preference has been stored.
        this.separateQwerty = prefs.getBoolean(
                res.getString(R.string.pref_qwerty_kbd_separated), false);
        this.tenkeyLeftSide = prefs.getBoolean(
                res.getString(R.string.pref_tenkey_leftside_kbd), false);

        modeState.reset();

        if (modeState.getSelectedPage() == 0) {
            modeState.setSelectedPage(service.getResources().getConfiguration().orientation);
        }

        // The editor's class is applied after the settings are loaded and before first mode is
        // unlocked to 1. Any class-driven type change is therefore in place before the final
        // applyKeyboard.
        modeState.loadSettings(service);

        EditorInfo info = service.getCurrentInputEditorInfo();
        notifyEditorClass(info);
        toggled = false;
        modeState.applyFirstMode(1);

        service.showStatusIcon2(modeState.getIconResource(service));
        applyKeyboard();
        if (AnalyticsHelper.isAvailable()) {
            debugTracer.onKeyboardAttached(modeState.getKeyboardType());
        }
    }

    /**
     * Phone, number and datetime classes force the number ten-key. Text fields with the URI, email
     * or password variations get the mode saved for that variation. All other cases keep the
     * default keyboard, and the view is enabled in every branch.
     */
    public void notifyEditorClass(EditorInfo info) {
        if (keyboardView == null) {
            return;
        }
        int inputType = info.inputType;
        int cls = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        Logger.logVerbose(this, "notifyEditorClass : class=" + cls + ", variation=" + variation);

        // TYPE_NULL is tested on the whole input type before the class switch is reached.
        if (info.inputType == InputType.TYPE_NULL) {
            useDefaultKeyboard = true;
            keyboardView.setEnabled(true);
            return;
        }

        switch (cls) {
            case InputType.TYPE_CLASS_PHONE:
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                useDefaultKeyboard = false;
                changeKeyboard(KeyboardType.TENKEY_NUMBER);
                keyboardView.setEnabled(true);
                break;
            case InputType.TYPE_CLASS_TEXT:
                useDefaultKeyboard = true;

                switch (variation) {
                    case InputType.TYPE_TEXT_VARIATION_URI:
                    case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                    case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                    case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                    case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                        useDefaultKeyboard = false;
                        changeKeyboard(loadSavedMode(variation));
                        break;
                }

                keyboardView.setEnabled(true);
                break;
            default:
                useDefaultKeyboard = true;
                keyboardView.setEnabled(true);
                break;
        }
    }

    public void onConfigChanged(Configuration config) {
        Logger.logVerbose(this, "onConfigurationChanged : orient = " + config.orientation);
        // State is saved before the page is switched to the new orientation. The cache is then
        // emptied and the type set to EMPTY, so the next show rebuilds.
        saveState();

        AtokKeyboardView view = keyboardView;
        if (view != null) {
            view.viewBridge.removeAllViews();
        }

        modeState.setSelectedPage(config.orientation);
        clearKeyboardState(true);
    }

    public void onInputFinished(boolean force) {
        saveState();

        // Resetting to EMPTY makes a later setKeyboardShown(true) call loadState.
        if (!useDefaultKeyboard) {
            modeState.setKeyboardType(KeyboardType.EMPTY);
        }

        AtokKeyboardBase current = currentKeyboard();
        // A family 1 keyboard is cast to QwertyKeyboard so its flick mode can be reset.
        if (current != null && current.keyboardMode.family == 1) {
            ((QwertyKeyboard) current).resetFlickMode();
        }
    }

    /**
     * Decodes a packed request and applies it to the mode store. It returns false when SIP changes
     * are refused or when the family, mode and first-mode fields are all zero; bits above 19 are
     * ignored. For example, 0xF0001100 gives family 1, mode 1 and first mode 0.
     */
    public boolean applyModeFlags(int flags) {
        AtokKeyboardBase current = currentKeyboard();
        if (current != null && !current.isChangeSipEnabled()) {
            return false;
        }

        KeyboardModeStore st = modeState;

        // Bits 8-11 select the family, 12-15 the mode, 16-19 the first mode.
        int behavior = flags & 0xF00;
        int keyMode = flags & 0xF000;
        int base = flags & 0xF0000;
        behavior = behavior >> 8;
        keyMode = keyMode >> 12;
        base = base >> 16;

        KeyboardType type = st.getKeyboardType();
        int prevFamily = type.family;

        int familyActual = behavior;
        int modeActual = keyMode;
        int baseActual = base;

        Logger.logVerbose(this, "onModeChange : " + behavior + ", " + keyMode + ", " + base);

        if (familyActual == 0 && modeActual == 0 && baseActual == 0) {
            return false;
        }

        // Mode 0 keeps the current mode, or, when leaving a family 5 keyboard, takes the mode of
        // the type saved for this orientation. Mode 4 is then reduced to 1 when the requested
        // family differs from the previous one.
        if (modeActual == 0) {
            if (prevFamily == 5) {
                int orient = currentOrientation();
                KeyboardType restoreType = savedModes[orient];
                modeActual = restoreType.mode;
            } else {
                modeActual = st.getKeyboardType().mode;
            }

            if (prevFamily != behavior && modeActual == 4) {
                modeActual = 1;
            }
        }

        if (familyActual != 0) {
            st.switchType(familyActual);
        }

        st.applySecondMode(modeActual);

        if (AnalyticsHelper.isAvailable() && familyActual != 0) {
            debugTracer.onKeyboardAttached(st.getKeyboardType());
        }

        // An explicit first mode also sets the lock from the store. Without one, a family change
        // unlocks and resets first mode to 1.
        if (baseActual != 0) {
            st.applyFirstMode(baseActual);
            toggled = st.hasSecondaryMode();
        } else {
            int curFamily = st.getKeyboardType().family;
            if (prevFamily != curFamily) {
                toggled = false;
                st.applyFirstMode(1);
            }
        }

        applyKeyboard();
        return true;
    }
}
