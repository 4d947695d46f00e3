/*
 * Makes model-based decisions about the device's hardware keyboard, each by a case-insensitive
 * comparison of Build.MODEL. createKeyMapper picks one BaseKeyMapper subclass per model and falls
 * back on the configured keyboard type. Two model lists tell hard-keyboard devices from
 * sliding-keyboard devices, and a stored preference is seeded from the first list.
 * shouldUseKeyMapper combines a settings flag with those lists and the current Configuration to
 * decide whether mapping applies.
 */
package app.keymap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.justsystems.atokmobile.pv.service.R;

public abstract class HardKeyboardUtils {

    /**
     * Creates the key mapper used for mapping hardware key events on the current device.
     */
    static BaseKeyMapper createKeyMapper(Configuration config) {
        // Returns a fresh mapper on each call, so a caller that keeps one, as the tracker does,
        // must build it once and hold on to it.
        return KeyMapperFactory.create(config);
    }

    /**
     * Factory for Creating custom keyMapper implementation instances.
     */
    private static abstract class KeyMapperFactory {
        /**
         * Branches are tested top to bottom and the first matching model wins. Any model not named
         * here reaches the keyboard-type fallback at the end, including some models that
         * isHardKeyboardModel reports.
         */
        public static BaseKeyMapper create(Configuration config) {
            String model = Build.MODEL;
            if (model.equalsIgnoreCase("IS01") ||
                    model.equalsIgnoreCase("SH-10B")) {
                return new AltKeyMapper();
            } else if (model.equalsIgnoreCase("SBM005SH")) {
                return new SymbolKeyMapper();
            } else if (model.equalsIgnoreCase("L-04C")) {
                return new ScanCodeKeyMapper();
            } else if (model.equalsIgnoreCase("SBM007SH") ||
                    model.equalsIgnoreCase("SBM007SHK") ||
                    model.equalsIgnoreCase("SBM007SHJ")) {
                return new HiraganaToggleKeyMapper();
            } else if (model.equalsIgnoreCase("IS11SH") ||
                    model.equalsIgnoreCase("IS14SH")) {
                return new SpecialModelKeyMapper();
            } else if (model.equalsIgnoreCase("S42HW")) {
                return new SpecialKeysKeyMapper();
            } else if (model.equalsIgnoreCase("Transformer TF101") ||
                    model.equalsIgnoreCase("TF101") ||
                    model.equalsIgnoreCase("Slider SL101") ||
                    model.equalsIgnoreCase("TF201") ||
                    model.equalsIgnoreCase("ASUS Pad TF300T") ||
                    model.equalsIgnoreCase("ASUS Pad TF700T")) {
                return new ScanCodeTableKeyMapper();
            } else if (model.equalsIgnoreCase("MK16i") ||
                    model.equalsIgnoreCase("MK16a") ||
                    model.equalsIgnoreCase("SK17i") ||
                    model.equalsIgnoreCase("SK17a")) {
                return new Mk16KeyMapper();
            } else {
                // In the fallback, a configuration reporting a 12-key keyboard gets
                // TableKeyMapper, and anything else, qwerty or no keys, gets MediaKeyMapper.
                if (isNonStandardKeyboard(config)) {
                    return new TableKeyMapper();
                } else {
                    return new MediaKeyMapper();
                }
            }
        }

        private static boolean isNonStandardKeyboard(Configuration config) {
            return config.keyboard == Configuration.KEYBOARD_12KEY;
        }
    }

    /**
     * Returns the XML resource for the zero-size keyboard layout; one model gets its own variant
     * and every other model shares the default.
     */
    public static int getSizeZeroXml() {
        String model = Build.MODEL;
        if (model.equalsIgnoreCase("INFOBAR C01")) {
            return R.xml.kbd_size_zero_c01;
        }
        return R.xml.kbd_size_zero;
    }

    public static boolean isHardKeyboardModel() {
        String model = Build.MODEL;
        return (model.equalsIgnoreCase("IS01") ||
                model.equalsIgnoreCase("SH-10B") ||
                model.equalsIgnoreCase("SBM005SH") ||
                model.equalsIgnoreCase("L-04C") ||
                model.equalsIgnoreCase("SBM007SH") ||
                model.equalsIgnoreCase("SBM007SHK") ||
                model.equalsIgnoreCase("SBM007SHJ") ||
                model.equalsIgnoreCase("S42HW") ||
                model.equalsIgnoreCase("IS11T") ||
                model.equalsIgnoreCase("IS11SH") ||
                model.equalsIgnoreCase("IS14SH") ||
                model.equalsIgnoreCase("IS15SH") ||
                model.equalsIgnoreCase("INFOBAR C01") ||
                model.equalsIgnoreCase("MK16i") ||
                model.equalsIgnoreCase("MK16a") ||
                model.equalsIgnoreCase("SK17i") ||
                model.equalsIgnoreCase("SK17a"));
    }

    /**
     * Every model here is also in isHardKeyboardModel. Callers use this list to treat the keyboard
     * as present only while config.hardKeyboardHidden is HARDKEYBOARDHIDDEN_NO.
     */
    public static boolean isSlidingKeyboardModel() {
        String model = Build.MODEL;
        return model.equalsIgnoreCase("SBM005SH") ||
                model.equalsIgnoreCase("L-04C") ||
                model.equalsIgnoreCase("SBM007SH") ||
                model.equalsIgnoreCase("SBM007SHK") ||
                model.equalsIgnoreCase("SBM007SHJ") ||
                model.equalsIgnoreCase("IS11T") ||
                model.equalsIgnoreCase("IS11SH") ||
                model.equalsIgnoreCase("IS14SH") ||
                model.equalsIgnoreCase("IS15SH") ||
                model.equalsIgnoreCase("MK16i") ||
                model.equalsIgnoreCase("MK16a") ||
                model.equalsIgnoreCase("SK17i") ||
                model.equalsIgnoreCase("SK17a");
    }

    public static void initHardKeyPreference(Context context) {
        Resources res = context.getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String key = res.getString(R.string.pref_sip_link_hw_key_con);
        // Seeds the preference only when the key is absent, so once it exists the stored choice is
        // left alone; commit writes synchronously before returning.
        if (!sp.contains(key)) {
            boolean hasHardKey = HardKeyboardUtils.isHardKeyboardModel();
            sp.edit().putBoolean(key, hasHardKey).commit();
        }
    }

    public static boolean isHardKeyPreferenceEnabled(Context context) {
        Resources res = context.getResources();
        // Reads the same key that initHardKeyPreference seeds, and reports false before it is
        // seeded.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(res.getString(R.string.pref_sip_link_hw_key_con), false);
    }

    public static boolean shouldUseKeyMapper(KeyboardSettings settings, Configuration config) {
        // The checks run in order and the first one that decides wins; a disabled setting turns
        // mapping off whatever the device or configuration.
        if (!settings.isHardKeyPreferenceEnabled()) {
            return false;
        }

        // A sliding model whose keyboard is closed, or whose hidden state is undefined, gets no
        // mapping.
        if (HardKeyboardUtils.isSlidingKeyboardModel()
                && config.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
            return false;
        }
        // A fixed, non-sliding hard-keyboard model with a 12-key keyboard maps only outside
        // landscape: portrait gives true and landscape gives false.
        if (HardKeyboardUtils.isHardKeyboardModel() && !HardKeyboardUtils.isSlidingKeyboardModel()
                && config.keyboard == Configuration.KEYBOARD_12KEY) {
            return config.orientation != Configuration.ORIENTATION_LANDSCAPE;
        }
        // Every other case maps whenever the configuration reports some keyboard. For example, a
        // qwerty keyboard on an unlisted model gives true.
        return config.keyboard != Configuration.KEYBOARD_NOKEYS;
    }
}
