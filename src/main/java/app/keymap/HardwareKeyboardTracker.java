/*
 * Tracks whether hardware-key tracking is enabled, whether a keyboard counts as attached, and
 * whether Alt input was seen. Only updateKeyboardState and detectAltKey set the attached flag to
 * true, and each builds the key table and model mapper in the same call. So the lookup methods,
 * which all require enabled and attached, never reach them before they exist. reset turns tracking
 * off and clears the flags; enable turns it back on and re-reads the configuration.
 */
package app.keymap;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.InputType;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.common.KeyboardSettings;

/**
 * Tracks whether a hardware keyboard is attached and whether Alt input was detected,
 * and maps hardware key events through the device's key mapper.
 */
public final class HardwareKeyboardTracker {

    private SparseIntArray keyMap;
    private BaseKeyMapper keyMapper;
    /**
     * Starts true, so a new tracker is enabled but not attached until updateKeyboardState or
     * detectAltKey runs. Only reset clears it.
     */
    private boolean enabled = true;
    private boolean hardKeyboardAttached = false;
    private boolean altActive = false;
    private final boolean supported;

    public HardwareKeyboardTracker() {
        this.supported = checkSupportedDevice();
    }

    /**
     * Builds each mapper at most once, so a later configuration change keeps the mapper chosen on
     * first attach.
     */
    private void ensureMappers(Configuration config) {
        if (keyMap == null) {
            keyMap = createKeyMap();
        }
        if (keyMapper == null) {
            keyMapper = HardKeyboardUtils.createKeyMapper(config);
        }
    }

    // hardware key code -> internal function key code
    private SparseIntArray createKeyMap() {
        SparseIntArray map = new SparseIntArray();
        // Several hardware codes share one internal code; for example, both 111 and 4168 map to
        // -14. A code not in the table reads back as 0 from SparseIntArray.get.
        map.put(4137, -60);
        map.put(4138, -20);
        map.put(4168, -14);
        map.put(111, -14);
        map.put(4131, -11);
        map.put(112, -11);
        map.put(4132, -5);
        map.put(136, -54);
        map.put(4145, -54);
        map.put(137, -55);
        map.put(4133, -55);
        map.put(138, -56);
        map.put(4139, -56);
        map.put(139, -57);
        map.put(4140, -57);
        map.put(140, -58);
        map.put(4167, -58);
        map.put(67, -5);
        map.put(8258, -12);
        map.put(4162, -12);
        map.put(124, -21);
        map.put(21, -17);
        map.put(4135, -17);
        map.put(4117, -22);
        map.put(22, -18);
        map.put(4136, -18);
        map.put(4118, -23);
        map.put(4237, -69);
        return map;
    }

    private boolean checkSupportedDevice() {
        String brand = Build.BRAND;
        String model = Build.PRODUCT;
        // One brand matches outright, a second matches only with either of two product strings,
        // and every other device is unsupported.
        if ("samsung".equalsIgnoreCase(brand)) {
            return true;
        }
        if ("KDDI".equalsIgnoreCase(brand)) {
            return "SCL21".equalsIgnoreCase(model)
                    || "SCL22".equalsIgnoreCase(model);
        }
        return false;
    }

    /**
     * Determines if the editor takes plain input.
     *
     * @param ei Editor info of the current editor that has focus
     * @return false for password, number, phone and date/time inputs
     */
    public boolean isNonPasswordInput(EditorInfo ei) {
        // Non-text classes are judged by class alone: number, phone and date/time give false, and
        // anything else, including an input type of 0, gives true.
        int inputClass = ei.inputType & InputType.TYPE_MASK_CLASS;
        if (inputClass != InputType.TYPE_CLASS_TEXT) {
            return inputClass != InputType.TYPE_CLASS_NUMBER
                    && inputClass != InputType.TYPE_CLASS_PHONE
                    && inputClass != InputType.TYPE_CLASS_DATETIME;
        }
        // Within the text class only the three password variations give false. For example,
        // TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD gives false, while the email-address
        // variation gives true.
        int inputVariation = ei.inputType & InputType.TYPE_MASK_VARIATION;

        return !(inputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || inputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
    }

    public void clearAltState() {
        altActive = false;
    }

    public int getKeyMapping(int keycode) {
        // Returns 0 while mapping is inactive, the same value an unmapped key code yields.
        return !isHardKeyMappingActive()
                ? 0
                : keyMap.get(keycode);
    }

    public int mapKeyEvent(int keycode, KeyEvent event) {
        // While mapping is inactive the keycode argument comes back unchanged; while active, that
        // argument is ignored and the mapper reads the code from event.
        return isHardKeyMappingActive()
                ? keyMapper.translateKeyCode(event)
                : keycode;
    }

    public void reset() {
        enabled = false;
        hardKeyboardAttached = false;
        altActive = false;
    }

    public void enable(KeyboardSettings settings, Configuration config) {
        if (enabled) {
            return;
        }
        enabled = true;
        updateKeyboardState(settings, config);
    }

    public CharSequence getLabel(int keycode, Context context) {
        // Labels come from the model mapper's getLabels. The base version returns an empty array,
        // so a mapper that does not override it yields null for every key.
        return !enabled || !hardKeyboardAttached
                ? null
                : (CharSequence) keyMapper.getLabels(context).get(keycode);
    }

    /**
     * @return true when a hard keyboard is attached to the device and tracking is enabled
     */
    public boolean isHardKeyMappingActive() {
        return enabled && hardKeyboardAttached;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAltActive() {
        return enabled && altActive;
    }

    /**
     * Checks if a hard keyboard is attached.
     *
     * @param config Current Config
     * @return true if the hard keyboard connection state changed
     */
    public boolean updateKeyboardState(KeyboardSettings settings, Configuration config) {
        if (!enabled) {
            return false;
        }

        boolean prevAttached = hardKeyboardAttached;

        // Sliding models count as attached only while the keyboard is reported shown; other
        // devices count whenever the configured keyboard type is anything but no-keys.
        if (HardKeyboardUtils.isSlidingKeyboardModel()) {
            hardKeyboardAttached = config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
        } else {
            hardKeyboardAttached = config.keyboard != Configuration.KEYBOARD_NOKEYS;
        }

        // True exactly when the attached flag flipped. For example, false before with a qwerty
        // configuration now gives true and builds the mappers, while true before and true now
        // gives false.
        boolean changed = hardKeyboardAttached && !prevAttached
                || !hardKeyboardAttached && prevAttached;

        if (changed && hardKeyboardAttached) {
            ensureMappers(config);
        }
        return changed;
    }

    public void detectAltKey(KeyEvent event, Context context) {
        if (!supported) {
            return;
        }

        boolean altKeyDetected = false;

        // A key event with a non-zero Unicode character, from an input device id other than 0, is
        // taken as physical keyboard input.
        if (event.getUnicodeChar() != 0 && event.getDeviceId() != 0) {
            altKeyDetected = true;
        }

        // Only the first such event while enabled and unattached acts; it sets altActive and
        // attached together. altActive is cleared only by clearAltState or reset.
        if (enabled && !hardKeyboardAttached && altKeyDetected) {
            altActive = altKeyDetected;
            hardKeyboardAttached = altKeyDetected;
            ensureMappers(context.getResources().getConfiguration());
        }
    }
}
