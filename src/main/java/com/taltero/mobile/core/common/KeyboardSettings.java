/*
 * Holds the keyboard's settings in memory and keeps them in step with stored preferences. The
 * constructor first migrates some stored values according to a version code kept in a separate
 * preferences file. It then calls load(), which reads the preferences into fields, and the getters
 * hand those fields to the rest of the input method. Setters such as setPaddingAndSave,
 * setKeyboardScale and setOperator change a field and write the matching preference together.
 * Static helpers reset preferences after an operator change, clamp padding and scale, and force or
 * reset keyboard margins per orientation. Fields are a snapshot: preference changes made elsewhere
 * are seen only after load() runs again.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Vibrator;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.keyboard.KeyDrawer;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.theme.ThemeManager;
import com.taltero.mobile.core.theme.ThemeStorage;
import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;
import app.keymap.HardKeyboardUtils;
import app.prefs.PreferenceReader;
import app.prefs.PreferenceWriter;

import java.io.File;
import java.io.IOException;

/**
 * The static methods work on preferences directly and need no instance. Instance state is set only
 * by the constructor, load() and the setter methods.
 */
public final class KeyboardSettings {
    /**
     * Clears all preferences and returns what PreferenceWriter.clearAll returned; when that is
     * false, nothing else is done. After a clear it works out which operator is current, reloads
     * the engine if the operator code changed, and deletes some skin directories. It then writes a
     * theme type and flushes the session.
     */
    public static boolean applyOperatorChange(Context context) {
        // Read before clearAll, because the stored value is gone afterwards; -1 is the default
        // passed here when the key is missing.
        int operator = new PreferenceReader(context).getParsedInt(R.string.pref_operator, -1);
        boolean flag = PreferenceWriter.clearAll(context);
        if (flag) {
            BaseAtokInputMethodService inst = BaseAtokInputMethodService.getInstance();
            OperatorType operatorType;
            // The operator type the device should use from now on, as opposed to the one saved
            // before the clear.
            if (DeviceInfo.isCompatible()) {
                operatorType = OperatorType.UNICODE;
            } else {
                operatorType = OperatorUtil.detectCarrier();
            }
            OperatorType savedOperatorType;
            // Maps the saved code exactly as the switch in load() does: 0 GEN, 1 DCM, 2 KDDI, 3
            // SBM, 4 UNICODE. Any other value, including the -1 default, falls back to
            // detectCarrier. Example: a saved code of 2 gives KDDI.
            if (operator != 0) {
                if (operator != 1) {
                    if (operator != 2) {
                        if (operator != 3) {
                            if (operator != 4) {
                                savedOperatorType = OperatorUtil.detectCarrier();
                            } else {
                                savedOperatorType = OperatorType.UNICODE;
                            }
                        } else {
                            savedOperatorType = OperatorType.SBM;
                        }
                    } else {
                        savedOperatorType = OperatorType.KDDI;
                    }
                } else {
                    savedOperatorType = OperatorType.DCM;
                }
            } else {
                savedOperatorType = OperatorType.GEN;
            }
            // The numeric codes are compared rather than the enum values. Example: a saved code of
            // 1 (DCM) on a device that now resolves to UNICODE gives codes that differ, so
            // loadEngine runs with the old and the new code. When the codes are equal, neither the
            // engine nor the operator preference is touched.
            int i = OperatorUtil.carrierToCode(savedOperatorType);
            int i3 = OperatorUtil.carrierToCode(operatorType);
            if (i != i3) {
                // An IOException is only logged. The reset carries on and the method still returns
                // true.
                try {
                    OperatorUtil.loadEngine(context, i, i3);
                } catch (IOException e) {
                    Logger.logErrorWithCause("Settings", "clearAll", e);
                }
                // Only on compatible devices is the new operator written back. Otherwise the
                // cleared preference stays absent, and the next load() reaches detectCarrier
                // through the -1 default.
                if (DeviceInfo.isCompatible()) {
                    // With a running service, the operator goes through the service's settings
                    // object so its in-memory value changes too. Without one, only the preference
                    // string is written.
                    if (inst != null) {
                        inst.getSettings().setOperator(inst, operatorType);
                    } else {
                        PreferenceWriter.saveString(context, R.string.pref_operator, Integer.toString(i3));
                    }
                }
            }
            if (inst != null) {
                inst.stopDownloadService();
            }
            // The hard-key preferences were wiped by clearAll, so they are set up again here.
            HardKeyboardUtils.initHardKeyPreference(context);
            // Removes skin directories under the app's files directory. The two Latin-named ones
            // are deleted only when isDebugLogEnabled returns false.
            String separator = File.separator;
            ThemeStorage.deleteRecursive(new File(context.getFilesDir() + separator + "skins/カスタム1"));
            ThemeStorage.deleteRecursive(new File(context.getFilesDir() + separator + "skins/カスタム2"));
            if (!CompatUtils.isDebugLogEnabled()) {
                ThemeStorage.deleteRecursive(new File(context.getFilesDir() + separator + "skins/Custom1"));
                ThemeStorage.deleteRecursive(new File(context.getFilesDir() + separator + "skins/Custom2"));
            }
            ThemeStorage.deleteRecursive(new File(context.getFilesDir() + separator + "skins/transparent"));
            // The theme type is written again after the clear: "1" when isDebugLogEnabled is true
            // and "2" otherwise.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            if (CompatUtils.isDebugLogEnabled()) {
                editor.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(1));
            } else {
                editor.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(2));
            }
            // commit() writes synchronously, so the theme type is stored before
            // AppBridge.flushSession runs.
            editor.commit();
            AppBridge.flushSession(context);
        }
        return flag;
    }

    /**
     * Limits a padding in pixels to the range 0 to 48 dp in pixels. The upper limit is compared as
     * a float and truncated only when it is applied. Example at density 2.0: 120 becomes 96, -5
     * becomes 0 and 50 is unchanged.
     */
    public static int clampPadding(int i, Resources resources) {
        if (i < 0) {
            i = 0;
        } else if (i > resources.getDisplayMetrics().density * 48.0F) {
            i = (int) (resources.getDisplayMetrics().density * 48.0F);
        }
        return i;
    }

    /**
     * Inverse of progressToScale, used only when saving a scale. Examples: 1.0 gives 67, 1.2 gives
     * 133 and 1.4 gives 199. The cast truncates toward zero rather than rounding.
     */
    private static int scaleToProgress(float f) {
        return (int) ((f - 1.0F) * 330.0F + 67.0F);
    }

    // Progress 67 corresponds to scale 1.0; every 33 steps add 0.1.
    private static float progressToScale(int progress) {
        // The arithmetic is done in float. Example: progress 199 gives 132 / 33 * 0.1 + 1 = 1.4,
        // and progress 34 gives 0.9.
        return (progress - 67) / 33.0F * 0.1F + 1.0F;
    }

    /**
     * The floor is 0.6 for every orientation value. The ceiling is 1.65 when i is 2 (the landscape
     * value setKeyboardScale passes from Configuration) and 1.4 otherwise. Example: 1.5 stays 1.5
     * when i is 2 but becomes 1.4 for any other i; 0.3 becomes 0.6 either way.
     */
    public static float clampScale(float f, int i) {
        if (f < 0.6F) {
            return 0.6F;
        }
        if (i == 2) {
            return f > 1.65F ? 1.65F : f;
        }
        return f > 1.4F ? 1.4F : f;
    }

    /**
     * Works on the portrait tenkey and qwerty margin groups separately. A group whose left margin,
     * right margin and floating bottom padding are all below the threshold dimension gets all
     * three set to the force-size dimension. Returns true if either group was written. Example
     * with threshold 10 and size 20: all-zero values become 20 in both groups.
     */
    private static boolean forcePortMargins(Context context) {
        int i1 = context.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_threshold);
        int i2 = context.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_size);
        PreferenceReader pr = new PreferenceReader(context);
        PreferenceWriter pw = new PreferenceWriter(context);
        int i3 = pr.getInt(R.string.pref_tenkey_kbd_left_margin, 0);
        int i4 = pr.getInt(R.string.pref_tenkey_kbd_right_margin, 0);
        int i5 = pr.getInt(R.string.pref_qwerty_kbd_left_margin, 0);
        int i6 = pr.getInt(R.string.pref_qwerty_kbd_right_margin, 0);
        int i7 = pr.getInt(R.string.pref_sip_floating_bottom_padding_port, 0);
        boolean result = false;
        // Both tests use the bottom padding read before any write. So after the tenkey group
        // raises the padding, the qwerty group is still judged by the old value, and each group
        // commits on its own.
        if (i3 < i1 && i4 < i1 && i7 < i1) {
            pw.putInt(R.string.pref_tenkey_kbd_left_margin, i2);
            pw.putInt(R.string.pref_tenkey_kbd_right_margin, i2);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_port, i2);
            pw.commit2();
            result = true;
        }
        if (i5 < i1 && i6 < i1 && i7 < i1) {
            pw.putInt(R.string.pref_qwerty_kbd_left_margin, i2);
            pw.putInt(R.string.pref_qwerty_kbd_right_margin, i2);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_port, i2);
            pw.commit2();
            result = true;
        }
        return result;
    }

    /**
     * Undoes forcePortMargins. A group is set back to 0 only when its two margins and the floating
     * bottom padding all equal the force size exactly. Example with size 20: tenkey 20/20 with
     * padding 20 is reset, while qwerty 20/15 is kept. The padding compared is the value read
     * before any write.
     */
    private static boolean resetPortMargins(Context context) {
        int i1 = context.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_size);
        PreferenceReader pr = new PreferenceReader(context);
        PreferenceWriter pw = new PreferenceWriter(context);
        int i2 = pr.getInt(R.string.pref_tenkey_kbd_left_margin, 0);
        int i3 = pr.getInt(R.string.pref_tenkey_kbd_right_margin, 0);
        int i4 = pr.getInt(R.string.pref_qwerty_kbd_left_margin, 0);
        int i5 = pr.getInt(R.string.pref_qwerty_kbd_right_margin, 0);
        int i6 = pr.getInt(R.string.pref_sip_floating_bottom_padding_port, 0);
        boolean result = false;
        if (i2 == i1 && i3 == i1 && i6 == i1) {
            pw.putInt(R.string.pref_tenkey_kbd_left_margin, 0);
            pw.putInt(R.string.pref_tenkey_kbd_right_margin, 0);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_port, 0);
            pw.commit2();
            result = true;
        }
        if (i4 == i1 && i5 == i1 && i6 == i1) {
            pw.putInt(R.string.pref_qwerty_kbd_left_margin, 0);
            pw.putInt(R.string.pref_qwerty_kbd_right_margin, 0);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_port, 0);
            pw.commit2();
            result = true;
        }
        return result;
    }

    /**
     * Landscape counterpart of forcePortMargins. It has the same threshold rules and stale-padding
     * behaviour, but uses the _land keys and the landscape floating bottom padding.
     */
    private static boolean forceLandMargins(Context context) {
        int i1 = context.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_threshold);
        int i2 = context.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_size);
        PreferenceReader pr = new PreferenceReader(context);
        PreferenceWriter pw = new PreferenceWriter(context);
        int i3 = pr.getInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
        int i4 = pr.getInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
        int i5 = pr.getInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
        int i6 = pr.getInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
        int i7 = pr.getInt(R.string.pref_sip_floating_bottom_padding_land, 0);
        boolean result = false;
        if (i3 < i1 && i4 < i1 && i7 < i1) {
            pw.putInt(R.string.pref_tenkey_kbd_left_margin_land, i2);
            pw.putInt(R.string.pref_tenkey_kbd_right_margin_land, i2);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_land, i2);
            pw.commit2();
            result = true;
        }
        if (i5 < i1 && i6 < i1 && i7 < i1) {
            pw.putInt(R.string.pref_qwerty_kbd_left_margin_land, i2);
            pw.putInt(R.string.pref_qwerty_kbd_right_margin_land, i2);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_land, i2);
            pw.commit2();
            result = true;
        }
        return result;
    }

    /**
     * Landscape counterpart of resetPortMargins: groups are reset to 0 only when all three _land
     * values equal the force size.
     */
    private static boolean resetLandMargins(Context context) {
        int i1 = context.getResources().getDimensionPixelSize(R.dimen.kbd_force_margin_size);
        PreferenceReader pr = new PreferenceReader(context);
        PreferenceWriter pw = new PreferenceWriter(context);
        int i2 = pr.getInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
        int i3 = pr.getInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
        int i4 = pr.getInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
        int i5 = pr.getInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
        int i6 = pr.getInt(R.string.pref_sip_floating_bottom_padding_land, 0);
        boolean result = false;
        if (i2 == i1 && i3 == i1 && i6 == i1) {
            pw.putInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
            pw.putInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_land, 0);
            pw.commit2();
            result = true;
        }
        if (i4 == i1 && i5 == i1 && i6 == i1) {
            pw.putInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
            pw.putInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
            pw.putInt(R.string.pref_sip_floating_bottom_padding_land, 0);
            pw.commit2();
            result = true;
        }
        return result;
    }

    /**
     * z true selects the portrait keys and false the landscape keys. Returns whether any group was
     * written.
     */
    public static boolean forceMargins(Context context, boolean z) {
        if (z) {
            return forcePortMargins(context);
        }
        return forceLandMargins(context);
    }

    /**
     * z true resets the portrait keys and false the landscape keys. Returns whether any group was
     * cleared.
     */
    public static boolean resetMargins(Context context, boolean z) {
        if (z) {
            return resetPortMargins(context);
        }
        return resetLandMargins(context);
    }

    /**
     * Builds the character sources that load() indexes, then applies migrations keyed on the
     * stored version code. It then calls load(), and afterwards may switch floating keyboards off
     * for older versions. The version code comes from a separate SharedPreferences file named by
     * R.string.prefname_eternal, with -1 when none is stored.
     */
    public KeyboardSettings(Context context) {
        Resources resources = context.getResources();
        // The array entries are joined into one string. load() picks one character by index with
        // substring(n, n + 1), so index n matches array entry n only while every entry is a single
        // character.
        String[] yaGestureArray = resources.getStringArray(R.array.setting_kbd_gesture_ya_gesture);
        StringBuilder ya1Sb = new StringBuilder();
        for (String s : yaGestureArray) {
            ya1Sb.append(s);
        }
        this.yaGestureSource = ya1Sb.toString();
        String[] yaFlickArray = resources.getStringArray(R.array.setting_kbd_flick_ya_flick);
        StringBuilder ya2Sb = new StringBuilder();
        for (String str : yaFlickArray) {
            ya2Sb.append(str);
        }
        this.yaFlickSource = ya2Sb.toString();
        String[] tuvArray = resources.getStringArray(R.array.setting_kbd_flick_tuv_flick);
        StringBuilder tuvSb = new StringBuilder();
        for (String str : tuvArray) {
            // Lower-cased, so the characters handed out match the lower-case "t" that load() puts
            // in slot 0.
            tuvSb.append(str.toLowerCase());
        }
        this.tuvSource = tuvSb.toString();
        // Mode 0 is Context.MODE_PRIVATE. The default of -1 marks a version code that was never
        // stored.
        int selectedVersion = context.getApplicationContext().getSharedPreferences(context.getString(R.string.prefname_eternal), 0).getInt(context.getString(R.string.pref_version_code), -1);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The first matching branch decides. When isDebugLogEnabled is true, theme type "1" is
        // always written. Versions 1 to 91 also get "1", plus the adjuster migration. A missing
        // version or a missing theme type gets "2". Example: version 95 with a stored theme type
        // writes nothing.
        if (CompatUtils.isDebugLogEnabled()) {
            editor.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(1));
            editor.commit();
        } else if (selectedVersion > 0 && selectedVersion < 92) {
            editor.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(1));
            editor.commit();
            PreferenceReader pr = new PreferenceReader(context);
            PreferenceWriter pw = new PreferenceWriter(context);
            // Writes back the value read with a default of true, so an absent key becomes an
            // explicit true. Without this, load() would apply its default of false when
            // isDebugLogEnabled is false.
            pw.putBoolean(R.string.pref_sip_adjuster, pr.getBoolean(R.string.pref_sip_adjuster, true));
            pw.commit2();
        } else if (selectedVersion == -1 || PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.pref_set_theme_type), null) == null) {
            editor.putString(context.getResources().getString(R.string.pref_set_theme_type), Integer.toString(2));
            editor.commit();
        }
        // load() has to run before the block below, which reads floatingPort, floatingLand, the
        // tablet flags, transparentKeyboard and the floating paddings.
        load(context);
        // Older versions: turn floating keyboards off when their margins are all small
        if (selectedVersion < 82 && !this.transparentKeyboard && !CompatUtils.isRooted()) {
            PreferenceReader pr = new PreferenceReader(context);
            if (this.floatingPort) {
                boolean smallPadding = this.floatingBottomPaddingPort <= 10;
                int i2 = pr.getInt(R.string.pref_tenkey_kbd_left_margin, 0);
                int i3 = pr.getInt(R.string.pref_tenkey_kbd_right_margin, 0);
                // Tenkey counts as fitting when the tablet tenkey is on, or when both margins are
                // at most 10 and the padding is at most 10. Example (not tablet): margins 5 and 8
                // with padding 10 fit; a margin of 11 does not, and floating stays on.
                boolean tenkeyFits = !(!this.tenkeyTabletPort && (i2 > 10 || i3 > 10 || !smallPadding));
                int i4 = pr.getInt(R.string.pref_qwerty_kbd_left_margin, 0);
                int i5 = pr.getInt(R.string.pref_qwerty_kbd_right_margin, 0);
                boolean qwertyFits = !(!this.qwertyTabletPort && (i4 > 10 || i5 > 10 || !smallPadding));
                // Floating is turned off only when both the tenkey and the qwerty groups fit. The
                // preference and the field are both updated, so later getters agree with what is
                // stored.
                if (tenkeyFits && qwertyFits) {
                    PreferenceWriter pw = new PreferenceWriter(context);
                    pw.putBoolean(R.string.pref_sip_floating_kbd_port, false);
                    pw.commit2();
                    this.floatingPort = false;
                }
            }
            // Same test for landscape, using the _land margin keys, the landscape tablet flags and
            // the landscape floating padding.
            if (this.floatingLand) {
                boolean smallPadding = this.floatingBottomPaddingLand <= 10;
                int i6 = pr.getInt(R.string.pref_tenkey_kbd_left_margin_land, 0);
                int i7 = pr.getInt(R.string.pref_tenkey_kbd_right_margin_land, 0);
                boolean tenkeyFits = !(!this.tenkeyTabletLand && (i6 > 10 || i7 > 10 || !smallPadding));
                int i8 = pr.getInt(R.string.pref_qwerty_kbd_left_margin_land, 0);
                int i9 = pr.getInt(R.string.pref_qwerty_kbd_right_margin_land, 0);
                boolean qwertyFits = !(!this.qwertyTabletLand && (i8 > 10 || i9 > 10 || !smallPadding));
                if (tenkeyFits && qwertyFits) {
                    PreferenceWriter pw = new PreferenceWriter(context);
                    pw.putBoolean(R.string.pref_sip_floating_kbd_land, false);
                    pw.commit2();
                    this.floatingLand = false;
                }
            }
        }
    }

    /**
     * Null when vibration is off in the last load().
     */
    public Vibrator getVibrator() {
        return this.vibrator;
    }

    /**
     * 0 when vibration is off; the default when on is 40.
     */
    public int getVibrationTime() {
        return this.vibrationTime;
    }

    /**
     * Null when sound is off. When sound is on but the system service is not an AudioManager, the
     * field keeps its previous value.
     */
    public AudioManager getAudioManager() {
        return this.audioManager;
    }

    /**
     * Re-reads the preferences into the fields and overwrites whatever the last call set. It also
     * writes some defaults back to the store: the guide-correct type and the available-tenkey
     * value. It sets up the hard-key preferences and loads the current theme into the shared
     * ThemeManager, so it has side effects beyond this object.
     */
    public void load(Context context) {
        Resources resources = context.getResources();
        PreferenceReader preferenceReader = new PreferenceReader(context);
        this.learning = preferenceReader.getBoolean(R.string.pref_learning, true);
        this.prediction = preferenceReader.getBoolean(R.string.pref_prediction, true);
        this.candidatesNoInput = preferenceReader.getBoolean(R.string.pref_candidates_noinput, true);
        this.predictionDelay = preferenceReader.getParsedInt(R.string.pref_prediction_delay, 0);
        this.autoSpace = preferenceReader.getBoolean(R.string.pref_auto_space, false);
        if (preferenceReader.getBoolean(R.string.pref_kbd_bs_flick_enable, true)) {
            // The stored value is scaled by 6. The default of 50 gives 300 and 100 gives 600. -1
            // marks the delete flick as disabled.
            this.flickDelay = preferenceReader.getInt(R.string.pref_kbd_bs_flick_delay, 50) * 600 / 100;
        } else {
            this.flickDelay = -1;
        }
        this.backKeyDelete = preferenceReader.getBoolean(R.string.pref_back_key_delete, true);
        this.forceHalfSpace = preferenceReader.getBoolean(R.string.pref_force_half_space, false);
        this.candidatesPort = preferenceReader.getParsedInt(R.string.pref_candidates_port, 2);
        this.candidatesLand = preferenceReader.getParsedInt(R.string.pref_candidates_land, 1);

        this.keyboardEnabled = preferenceReader.getBoolean(R.string.pref_kbd_enabled, true);
        if (preferenceReader.getBoolean(R.string.pref_kbd_vibration, false)) {
            this.vibrator = (Vibrator) context.getSystemService("vibrator");
            this.vibrationTime = preferenceReader.getInt(R.string.pref_kbd_vibration_time, 40);
        } else {
            this.vibrator = null;
            this.vibrationTime = 0;
        }
        // Sound and vibration are resolved once per load(); the getters return the cached service
        // objects.
        if (preferenceReader.getBoolean(R.string.pref_kbd_sound, false)) {
            Object obj = context.getSystemService("audio");
            if (obj instanceof AudioManager) {
                this.audioManager = (AudioManager) obj;
            }
        } else {
            this.audioManager = null;
        }
        this.autoCaps = preferenceReader.getBoolean(R.string.pref_kbd_auto_caps, false);

        // The input mode decides below which multitap keys and default are used, and which
        // character arrays getYaChars and getTuvChars return.
        this.tenkeyInputMode = AppBridge.getTenkeyInputMode(preferenceReader);
        this.multitapRepeat = preferenceReader.getBoolean(R.string.pref_kbd_multitap_repeat, false);
        boolean flag = preferenceReader.getBoolean(R.string.pref_kbd_multitap_toggle_enable, false);
        int enable_id;
        int delay_id;
        int delayDefault = 500;
        // Modes 1 and 2 honour the stored toggle flag. Mode 3 and all other modes force the flag
        // on. The delay default is 1000 for the default branch and 500 for the rest.
        switch (this.tenkeyInputMode) {
            case 1:
                enable_id = R.string.pref_kbd_multitap_cursor_satellite;
                delay_id = R.string.pref_kbd_multitap_cursor_delay_satellite;
                break;
            case 2:
                enable_id = R.string.pref_kbd_multitap_cursor_flick;
                delay_id = R.string.pref_kbd_multitap_cursor_delay_flick;
                break;
            case 3:
                enable_id = R.string.pref_kbd_multitap_cursor_bell;
                delay_id = R.string.pref_kbd_multitap_cursor_delay_bell;
                flag = true;
                break;
            default:
                enable_id = R.string.pref_kbd_multitap_cursor_repeat;
                delay_id = R.string.pref_kbd_multitap_cursor_delay_repeat;
                delayDefault = 1000;
                flag = true;
                break;
        }
        // multitapDelay ends up 0 when the toggle is off, which happens only in modes 1 and 2. It
        // is the stored delay when the cursor option is enabled, and -1 when it is disabled.
        // Example: an unlisted mode with nothing stored gives enabled (default true) and therefore
        // 1000.
        if (!flag) {
            this.multitapDelay = 0;
        } else if (preferenceReader.getBoolean(enable_id, true)) {
            // The delay is stored as a float and truncated, so 750.9 becomes 750.
            this.multitapDelay = (int) preferenceReader.getFloat(delay_id, delayDefault);
        } else {
            this.multitapDelay = -1;
        }
        this.tenkeyTabletPort = preferenceReader.getBoolean(R.string.pref_kbd_tenkey_tablet_port, false);
        this.tenkeyTabletLand = preferenceReader.getBoolean(R.string.pref_kbd_tenkey_tablet_land, false);
        this.qwertyAutoAlpha = preferenceReader.getBoolean(R.string.pref_kbd_qwerty_auto_alpha, true);
        this.directAlpha = preferenceReader.getBoolean(R.string.pref_kbd_qwerty_direct_alpha, false);
        this.qwertyShowNumber = preferenceReader.getBoolean(R.string.pref_kbd_qwerty_show_number, true);
        this.fullQwertyShowNumber = preferenceReader.getBoolean(R.string.pref_kbd_full_qwerty_show_number, true);
        this.qwertyTabletPort = preferenceReader.getBoolean(R.string.pref_kbd_qwerty_tablet_port, false);
        this.qwertyTabletLand = preferenceReader.getBoolean(R.string.pref_kbd_qwerty_tablet_land, false);
        this.qwertyTabletShowSeparate = preferenceReader.getBoolean(R.string.pref_kbd_qwerty_tablet_show_separate, true);
        this.specialOwnMargin = preferenceReader.getBoolean(R.string.pref_special_kbd_have_own_margin, false);
        this.specialMaxRowsPort = preferenceReader.getInt(R.string.pref_special_kbd_max_rows_port, resources.getInteger(R.integer.symbol_max_rows_port));
        this.specialMaxRowsLand = preferenceReader.getInt(R.string.pref_special_kbd_max_rows_land, resources.getInteger(R.integer.symbol_max_rows_land));
        this.rowsHScroll = preferenceReader.getInt(R.string.pref_special_kbd_rows_h_scroll, -1);
        this.symbolVerticalScroll = preferenceReader.getBoolean(R.string.pref_symbol_vertical_scroll, false);
        this.multitouch = preferenceReader.getBoolean(R.string.pref_kbd_enable_multitouch, true);
        this.popupFocusable = preferenceReader.getBoolean(R.string.pref_popup_window_focusable, false);
        this.convertKeyRepeatDisabled = preferenceReader.getBoolean(R.string.pref_kbd_convert_key_repeat_disable, false);
        this.oldDigitsWorkaround = preferenceReader.getBoolean(R.string.pref_old_digits_workaround, false);
        // True only when the parsed value is exactly 1. A missing value (default 0) or any other
        // value gives false.
        this.enterKeyNewline = 1 == preferenceReader.getParsedInt(R.string.pref_enter_key_behavior, 0);
        this.oldMaximizingMethod = preferenceReader.getBoolean(R.string.pref_old_maximizing_method, false);
        if (preferenceReader.getBoolean(R.string.pref_kbd_flick_guide_enabled, true)) {
            // The delay is stored as a float in milliseconds and truncated. -1 marks the guide as
            // disabled.
            this.flickGuideDelay = (int) preferenceReader.getFloat(R.string.pref_kbd_flick_delay_ms, 0.0f);
        } else {
            this.flickGuideDelay = -1;
        }
        this.gestureGuideAroundTouch = preferenceReader.getBoolean(R.string.pref_kbd_gesture_guide_arround_touch, true);
        this.gestureSensitivity = preferenceReader.getInt(R.string.pref_kbd_gesture_sensitivity, 50);
        this.gestureGuideShowFaster = preferenceReader.getBoolean(R.string.pref_kbd_gesture_guide_show_faster, true);
        this.gestureGuideHideFaster = preferenceReader.getBoolean(R.string.pref_kbd_gesture_guide_hide_faster, false);
        // Stored values 0 to 3 select a mode. A missing or unknown value falls to AUTO and writes
        // "0" back, so the next load takes case 0.
        switch (preferenceReader.getParsedInt(R.string.pref_kbd_gesture_guide_correct_position_type, -1)) {
            case 0:
                this.guideCorrectMode = GuideCorrectMode.MODE_AUTO;
                break;
            case 1:
                this.guideCorrectMode = GuideCorrectMode.MODE_LARGE;
                break;
            case 2:
                this.guideCorrectMode = GuideCorrectMode.MODE_SMALL;
                break;
            case 3:
                this.guideCorrectMode = GuideCorrectMode.MODE_NONE;
                break;
            default:
                this.guideCorrectMode = GuideCorrectMode.MODE_AUTO;
                PreferenceWriter.saveString(context, R.string.pref_kbd_gesture_guide_correct_position_type, String.valueOf(0));
                break;
        }
        this.showFlickGuide = preferenceReader.getBoolean(R.string.pref_kbd_show_flick_guide, true);
        this.flickSensitivity = preferenceReader.getInt(R.string.pref_kbd_flick_sensitivity, 50);
        this.sonantFlick = preferenceReader.getBoolean(R.string.pref_kbd_flick_sonant_flick, true);

        int l;
        // Slot 0 is the fixed base character. In slots 1 to 4, a stored -1 gives a space and any
        // other value n gives character n of yaGestureSource. Defaults per slot are -1, 0, -1, 1.
        // An index at or past the string's length makes substring throw
        // StringIndexOutOfBoundsException.
        this.yaGestureChars[0] = "や";
        l = preferenceReader.getParsedInt(R.string.pref_kbd_gesture_ya_gesture_1, -1);
        this.yaGestureChars[1] = l == -1 ? " " : this.yaGestureSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_gesture_ya_gesture_2, 0);
        this.yaGestureChars[2] = l == -1 ? " " : this.yaGestureSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_gesture_ya_gesture_3, -1);
        this.yaGestureChars[3] = l == -1 ? " " : this.yaGestureSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_gesture_ya_gesture_4, 1);
        this.yaGestureChars[4] = l == -1 ? " " : this.yaGestureSource.substring(l, l + 1);

        // Same scheme for flick input on yaFlickSource. The slot defaults are again -1, 0, -1, 1.
        this.yaFlickChars[0] = "や";
        l = preferenceReader.getParsedInt(R.string.pref_kbd_flick_ya_flick_1, -1);
        this.yaFlickChars[1] = l == -1 ? " " : this.yaFlickSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_flick_ya_flick_2, 0);
        this.yaFlickChars[2] = l == -1 ? " " : this.yaFlickSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_flick_ya_flick_3, -1);
        this.yaFlickChars[3] = l == -1 ? " " : this.yaFlickSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_flick_ya_flick_4, 1);
        this.yaFlickChars[4] = l == -1 ? " " : this.yaFlickSource.substring(l, l + 1);

        // Gesture slots for the tuv key come from tuvSource. The defaults are 0, 1, -1 and 2, so
        // by default slot 3 is a space.
        this.tuvGestureChars[0] = "t";
        l = preferenceReader.getParsedInt(R.string.pref_kbd_gesture_tuv_gesture_1, 0);
        this.tuvGestureChars[1] = l == -1 ? " " : this.tuvSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_gesture_tuv_gesture_2, 1);
        this.tuvGestureChars[2] = l == -1 ? " " : this.tuvSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_gesture_tuv_gesture_3, -1);
        this.tuvGestureChars[3] = l == -1 ? " " : this.tuvSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_gesture_tuv_gesture_4, 2);
        this.tuvGestureChars[4] = l == -1 ? " " : this.tuvSource.substring(l, l + 1);

        // In flick mode slot 3 is always a space and has no preference. Only slots 1, 2 and 4 are
        // read.
        this.tuvFlickChars[0] = "t";
        this.tuvFlickChars[3] = " ";
        l = preferenceReader.getParsedInt(R.string.pref_kbd_flick_tuv_flick_1, 0);
        this.tuvFlickChars[1] = l == -1 ? " " : this.tuvSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_flick_tuv_flick_2, 1);
        this.tuvFlickChars[2] = l == -1 ? " " : this.tuvSource.substring(l, l + 1);
        l = preferenceReader.getParsedInt(R.string.pref_kbd_flick_tuv_flick_4, 2);
        this.tuvFlickChars[4] = l != -1 ? this.tuvSource.substring(l, l + 1) : " ";

        // Raw indices looked up by key code in getRightFlick. No field or case exists for a
        // seventh entry.
        this.rightFlick1 = preferenceReader.getParsedInt(R.string.pref_kbd_flick_rightflick_1, 15);
        this.rightFlick2 = preferenceReader.getParsedInt(R.string.pref_kbd_flick_rightflick_2, 2);
        this.rightFlick3 = preferenceReader.getParsedInt(R.string.pref_kbd_flick_rightflick_3, 26);
        this.rightFlick4 = preferenceReader.getParsedInt(R.string.pref_kbd_flick_rightflick_4, 4);
        this.rightFlick5 = preferenceReader.getParsedInt(R.string.pref_kbd_flick_rightflick_5, 5);
        this.rightFlick6 = preferenceReader.getParsedInt(R.string.pref_kbd_flick_rightflick_6, 18);
        this.rightFlick8 = preferenceReader.getParsedInt(R.string.pref_kbd_flick_rightflick_8, 31);
        // Per-key indices returned by getQwertySymDragPort and getQwertySymDragLand; each has its
        // own default.
        this.symDragPortZ = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_port_z, 15);
        this.symDragPortX = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_port_x, 21);
        this.symDragPortC = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_port_c, 20);
        this.symDragPortV = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_port_v, 2);
        this.symDragPortB = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_port_b, 11);
        this.symDragPortN = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_port_n, 13);
        this.symDragPortM = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_port_m, 14);
        this.symDragLandH = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_land_h, 15);
        this.symDragLandJ = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_land_j, 21);
        this.symDragLandK = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_land_k, 2);
        this.symDragLandN = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_land_n, 14);
        this.symDragLandM = preferenceReader.getParsedInt(R.string.pref_kbd_qwerty_symdrag_land_m, 20);
        this.autoFullscreenPort = preferenceReader.getBoolean(R.string.pref_sip_auto_fullscreen_port, false);
        this.autoFullscreenLand = preferenceReader.getBoolean(R.string.pref_sip_auto_fullscreen_land, false);
        this.savePerOrientation = preferenceReader.getBoolean(R.string.pref_kbd_save_per_orientation, false);
        // Parsed value 1 gives true; anything else gives false.
        this.charDelete = 1 == preferenceReader.getParsedInt(R.string.pref_kbd_char_delete, 0);
        this.touchCorrection = preferenceReader.getBoolean(R.string.pref_kbd_touch_correction_enabled, true);
        // True when the parsed value is 0, which includes a missing value.
        this.menuTypeDefault = preferenceReader.getParsedInt(R.string.pref_kbd_menu_type, 0) == 0;
        this.showSettingPanel = preferenceReader.getBoolean(R.string.pref_show_setting_panel, true);
        // -1 means the value was never stored. In that case it is migrated from the boolean
        // show-number-panel preference: true (the default) becomes 0 and false becomes 1. The
        // result is saved, so the migration runs once.
        this.availableTenkey = preferenceReader.getParsedInt(R.string.pref_kbd_available_tenkey, -1);
        if (this.availableTenkey == -1) {
            int value = !preferenceReader.getBoolean(R.string.pref_kbd_show_number_panel, true) ? 1 : 0;
            PreferenceWriter.saveString(context, R.string.pref_kbd_available_tenkey, String.valueOf(value));
            this.availableTenkey = value;
        }
        this.symbolDefaultTab = preferenceReader.getParsedInt(R.string.pref_kbd_symbol_default_tab, 0) == 0;
        // The hard-key preferences are set up before their enabled state is read.
        HardKeyboardUtils.initHardKeyPreference(context);
        this.hardKeyPreferenceEnabled = HardKeyboardUtils.isHardKeyPreferenceEnabled(context);
        // The theme must be loaded before the design flags and the candidate view below, which
        // both read the current theme.
        this.themeManager.loadCurrentTheme(context);
        // New themes force the simple design and honour the hide-sublabel preference. Other themes
        // take the simple design from its own preference and never hide the sublabel.
        if (this.themeManager.getCurrentTheme().isNewTheme()) {
            this.designSimple = true;
            this.hideTenkeySublabel = preferenceReader.getBoolean(R.string.pref_hide_tenkey_sublabel, false);
        } else {
            this.designSimple = preferenceReader.getBoolean(R.string.pref_design_simple, false);
            this.hideTenkeySublabel = false;
        }
        this.sipAnimation = preferenceReader.getBoolean(R.string.pref_sip_animation, false);
        // Only the default differs: true when isDebugLogEnabled is true, false otherwise. A stored
        // value wins in both cases.
        if (CompatUtils.isDebugLogEnabled()) {
            this.sipAdjuster = preferenceReader.getBoolean(R.string.pref_sip_adjuster, true);
        } else {
            this.sipAdjuster = preferenceReader.getBoolean(R.string.pref_sip_adjuster, false);
        }
        // Non-floating paddings are clamped on every load. Floating paddings are taken as stored,
        // with no clamp here or in setPaddingAndSave.
        this.bottomPaddingPort = clampPadding(preferenceReader.getInt(R.string.pref_sip_bottom_padding_port, 0), resources);
        this.bottomPaddingLand = clampPadding(preferenceReader.getInt(R.string.pref_sip_bottom_padding_land, 0), resources);
        this.floatingBottomPaddingPort = preferenceReader.getInt(R.string.pref_sip_floating_bottom_padding_port, 0);
        this.floatingBottomPaddingLand = preferenceReader.getInt(R.string.pref_sip_floating_bottom_padding_land, 0);
        // These three flags are false whenever isSettingsBlocked returns true, whatever is stored.
        this.floatingPort = preferenceReader.getBoolean(R.string.pref_sip_floating_kbd_port, false) && !CompatUtils.isSettingsBlocked();
        this.floatingLand = preferenceReader.getBoolean(R.string.pref_sip_floating_kbd_land, false) && !CompatUtils.isSettingsBlocked();
        this.transparentKeyboard = preferenceReader.getBoolean(R.string.pref_sip_transparent_kbd, false) && !CompatUtils.isSettingsBlocked();
        this.transparentEntire = preferenceReader.getBoolean(R.string.pref_sip_transparent_entire, true);
        // Stored as a percentage: 50 gives 0.5.
        this.transparency = preferenceReader.getInt(R.string.pref_sip_transparency, 50) / 100.0F;
        // Progress 67, the default, gives 1.0. Values are not clamped here, unlike
        // setKeyboardScale, which clamps before it saves.
        this.scaleTenkeyPort = progressToScale(preferenceReader.getInt(R.string.pref_kbd_scale_tenkey_port, 67));
        this.scaleTenkeyLand = progressToScale(preferenceReader.getInt(R.string.pref_kbd_scale_tenkey_land, 67));
        this.scaleQwertyPort = progressToScale(preferenceReader.getInt(R.string.pref_kbd_scale_qwerty_port, 67));
        this.scaleQwertyLand = progressToScale(preferenceReader.getInt(R.string.pref_kbd_scale_qwerty_land, 67));
        this.scaleSpecialPort = progressToScale(preferenceReader.getInt(R.string.pref_kbd_scale_special_port, 67));
        this.scaleSpecialLand = progressToScale(preferenceReader.getInt(R.string.pref_kbd_scale_special_land, 67));
        // Built from the font-size preference (default 2) and the current theme, so it has to
        // follow the theme load above.
        this.candidateView = AppBridge.createView(resources, 1, preferenceReader.getParsedInt(R.string.pref_candidates_font_size, 2), this.themeManager.getCurrentTheme());
        // Same code-to-type mapping as in applyOperatorChange; a missing value falls to
        // detectCarrier.
        switch (preferenceReader.getParsedInt(R.string.pref_operator, -1)) {
            case 0:
                this.operatorType = OperatorType.GEN;
                break;
            case 1:
                this.operatorType = OperatorType.DCM;
                break;
            case 2:
                this.operatorType = OperatorType.KDDI;
                break;
            case 3:
                this.operatorType = OperatorType.SBM;
                break;
            case 4:
                this.operatorType = OperatorType.UNICODE;
                break;
            default:
                this.operatorType = OperatorUtil.detectCarrier();
                break;
        }
        this.useEmojiAlways = preferenceReader.getBoolean(R.string.pref_use_emoji_always, false);
        // Both the preference and CompatUtils.isPremiumUser() must be true.
        this.notUpdateComposing = preferenceReader.getBoolean(R.string.pref_not_update_composing, false) && CompatUtils.isPremiumUser();
    }

    /**
     * Builds a drawer from the current theme and the design flags set by the last load().
     */
    public KeyDrawer getKeyboardLayout(Resources resources) {
        return KeyDrawer.forTheme(resources, this.themeManager.getCurrentTheme(), isDesignSimple(), this.hideTenkeySublabel);
    }

    public ThemeBase getCurrentTheme() {
        return this.themeManager.getCurrentTheme();
    }

    public boolean isHardKeyPreferenceEnabled() {
        return this.hardKeyPreferenceEnabled;
    }

    public boolean isDesignSimple() {
        return this.designSimple;
    }

    public boolean isHideTenkeySublabel() {
        return this.hideTenkeySublabel;
    }

    public boolean isKeyboardEnabled() {
        return this.keyboardEnabled;
    }

    /**
     * Returns the tenkey input mode that load() got from AppBridge; 1 and 2 are the values
     * getYaChars and getTuvChars act on.
     */
    public int getKeyboardType() {
        return this.tenkeyInputMode;
    }

    public boolean isLearning() {
        return this.learning;
    }

    public boolean isPrediction() {
        return this.prediction;
    }

    public boolean isCandidatesNoInput() {
        return this.candidatesNoInput;
    }

    public int getPredictionDelay() {
        return this.predictionDelay;
    }

    public boolean isAutoSpace() {
        return this.autoSpace;
    }

    public int getFlickDelay() {
        return this.flickDelay;
    }

    public boolean isForceHalfSpace() {
        return this.forceHalfSpace;
    }

    public boolean isBackKeyDelete() {
        return this.backKeyDelete;
    }

    /**
     * portrait true gives the portrait row count (default 2), false the landscape one (default 1).
     */
    public int getCandidateRows(boolean portrait) {
        return portrait ? this.candidatesPort : this.candidatesLand;
    }

    public boolean isAutoCaps() {
        return this.autoCaps;
    }

    public boolean isMultitapRepeat() {
        return this.multitapRepeat;
    }

    /**
     * 0 when the toggle is off, -1 when the cursor option is disabled, otherwise the delay.
     */
    public int getMultitapDelay() {
        return this.multitapDelay;
    }

    public boolean isTenkeyTabletPort() {
        return this.tenkeyTabletPort;
    }

    public boolean isTenkeyTabletLand() {
        return this.tenkeyTabletLand;
    }

    public boolean isQwertyAutoAlpha() {
        return this.qwertyAutoAlpha;
    }

    public boolean isDirectAlpha() {
        return this.directAlpha;
    }

    public boolean isQwertyShowNumber() {
        return this.qwertyShowNumber;
    }

    public boolean isFullQwertyShowNumber() {
        return this.fullQwertyShowNumber;
    }

    public boolean isQwertyTabletPort() {
        return this.qwertyTabletPort;
    }

    public boolean isQwertyTabletLand() {
        return this.qwertyTabletLand;
    }

    public boolean isSeparateQwerty() {
        return this.qwertyTabletShowSeparate;
    }

    public boolean isSpecialOwnMargin() {
        return this.specialOwnMargin;
    }

    public int getSpecialMaxRowsPort() {
        return this.specialMaxRowsPort;
    }

    public int getSpecialMaxRowsLand() {
        return this.specialMaxRowsLand;
    }

    /**
     * A stored -1, which is also the default, means the caller's value is used.
     */
    public int getRowsHScroll(int defaultRowsH) {
        return this.rowsHScroll == -1 ? defaultRowsH : this.rowsHScroll;
    }

    public boolean isSymbolVerticalScroll() {
        return this.symbolVerticalScroll;
    }

    public boolean isMultitouch() {
        return this.multitouch;
    }

    public boolean isPopupFocusable() {
        return this.popupFocusable;
    }

    public boolean isConvertKeyRepeatDisabled() {
        return this.convertKeyRepeatDisabled;
    }

    public boolean isOldDigitsWorkaround() {
        return this.oldDigitsWorkaround;
    }

    public boolean isEnterKeyNewline() {
        return this.enterKeyNewline;
    }

    public boolean isOldMaximizingMethod() {
        return this.oldMaximizingMethod;
    }

    public boolean isShowFlickGuide() {
        return this.showFlickGuide;
    }

    public int getFlickGuideDelay() {
        return this.flickGuideDelay;
    }

    public boolean isGestureGuideAroundTouch() {
        return this.gestureGuideAroundTouch;
    }

    public int getGestureSensitivity() {
        return this.gestureSensitivity;
    }

    public boolean isGestureGuideShowFaster() {
        return this.gestureGuideShowFaster;
    }

    public boolean isGestureGuideHideFaster() {
        return this.gestureGuideHideFaster;
    }

    public GuideCorrectMode getGuideCorrectMode() {
        return this.guideCorrectMode;
    }

    public int getFlickSensitivity() {
        return this.flickSensitivity;
    }

    public boolean isFlickSonant() {
        return this.sonantFlick;
    }

    /**
     * Mode 1 returns the gesture array and mode 2 the flick array; any other mode returns null, so
     * callers must allow for null. The array returned is the field itself, and it is refilled in
     * place by each load().
     */
    public String[] getYaChars() {
        int mode = this.tenkeyInputMode;
        if (mode == 1) {
            return this.yaGestureChars;
        }
        if (mode == 2) {
            return this.yaFlickChars;
        }
        return null;
    }

    /**
     * Same mode rule as getYaChars, for the tuv key.
     */
    public String[] getTuvChars() {
        int mode = this.tenkeyInputMode;
        if (mode == 1) {
            return this.tuvGestureChars;
        }
        if (mode == 2) {
            return this.tuvFlickChars;
        }
        return null;
    }

    /**
     * Maps the listed key codes to their stored indices; any other code gives -1.
     */
    public int getRightFlick(int keyCode) {
        switch (keyCode) {
            case 46:
                return this.rightFlick1;
            case 97:
                return this.rightFlick2;
            case 100:
                return this.rightFlick3;
            case 103:
                return this.rightFlick4;
            case 106:
                return this.rightFlick5;
            case 109:
                return this.rightFlick6;
            case 116:
                return this.rightFlick8;
            default:
                return -1;
        }
    }

    /**
     * Each stored value answers to two key codes; unlisted codes give -1.
     */
    public int getQwertySymDragPort(int keyCode) {
        switch (keyCode) {
            case 66:
            case 98:
                return this.symDragPortB;
            case 67:
            case 99:
                return this.symDragPortC;
            case 77:
            case 109:
                return this.symDragPortM;
            case 78:
            case 110:
                return this.symDragPortN;
            case 86:
            case 118:
                return this.symDragPortV;
            case 88:
            case 120:
                return this.symDragPortX;
            case 90:
            case 122:
                return this.symDragPortZ;
            default:
                return -1;
        }
    }

    /**
     * Landscape set, with two codes per stored value; unlisted codes give -1.
     */
    public int getQwertySymDragLand(int keyCode) {
        switch (keyCode) {
            case 72:
            case 104:
                return this.symDragLandH;
            case 74:
            case 106:
                return this.symDragLandJ;
            case 75:
            case 107:
                return this.symDragLandK;
            case 77:
            case 109:
                return this.symDragLandM;
            case 78:
            case 110:
                return this.symDragLandN;
            default:
                return -1;
        }
    }

    /**
     * Only orientation 2 returns the landscape flag. Any other value returns the portrait flag.
     */
    public boolean isAutoFullscreen(int orientation) {
        if (orientation == 2) {
            return this.autoFullscreenLand;
        }
        return this.autoFullscreenPort;
    }

    public boolean isSaveLayoutPerOrientation() {
        return this.savePerOrientation;
    }

    public boolean isCharDelete() {
        return this.charDelete;
    }

    public boolean isTouchCorrection() {
        return this.touchCorrection;
    }

    public boolean isMenuTypeDefault() {
        return this.menuTypeDefault;
    }

    public boolean isShowSettingPanel() {
        return this.showSettingPanel;
    }

    /**
     * availableTenkey 0 enables both layouts, 1 leaves only tenkey, and 2 leaves only qwerty.
     */
    public boolean isTenkeyAvailable() {
        return this.availableTenkey != 2;
    }

    public boolean isQwertyAvailable() {
        return this.availableTenkey != 1;
    }

    public boolean isSymbolDefaultTab() {
        return this.symbolDefaultTab;
    }

    public boolean isSipAnimation() {
        return this.sipAnimation;
    }

    public boolean isSipAdjuster() {
        return this.sipAdjuster;
    }

    /**
     * Orientation 2 selects landscape and anything else portrait; floating picks the floating
     * padding.
     */
    public int getSipPadding(int orientation, boolean floating) {
        if (orientation != 2) {
            return floating ? this.floatingBottomPaddingPort : this.bottomPaddingPort;
        } else {
            return floating ? this.floatingBottomPaddingLand : this.bottomPaddingLand;
        }
    }

    /**
     * Non-floating padding is clamped first. The target field is chosen from the current
     * configuration's orientation, not from an argument. When the field already holds the value,
     * nothing is written. Returns the value actually used. Example at density 2.0: 200
     * non-floating becomes 96, and if the field already holds 96 it returns 96 without saving.
     */
    public int setPaddingAndSave(Context context, int padding, boolean floating) {
        Resources resources = context.getResources();
        if (!floating) {
            padding = clampPadding(padding, resources);
        }
        int id;
        if (resources.getConfiguration().orientation == 2) {
            if (floating) {
                if (this.floatingBottomPaddingLand == padding) {
                    return padding;
                }
                this.floatingBottomPaddingLand = padding;
                id = R.string.pref_sip_floating_bottom_padding_land;
            } else {
                if (this.bottomPaddingLand == padding) {
                    return padding;
                }
                this.bottomPaddingLand = padding;
                id = R.string.pref_sip_bottom_padding_land;
            }
        } else if (floating) {
            if (this.floatingBottomPaddingPort == padding) {
                return padding;
            }
            this.floatingBottomPaddingPort = padding;
            id = R.string.pref_sip_floating_bottom_padding_port;
        } else {
            if (this.bottomPaddingPort == padding) {
                return padding;
            }
            this.bottomPaddingPort = padding;
            id = R.string.pref_sip_bottom_padding_port;
        }
        PreferenceWriter.saveInt(context, id, padding);
        return padding;
    }

    /**
     * Clamps by the current orientation, then stores the scale for family 3 (tenkey), 1 (qwerty)
     * or 5 (special). For any other family, id stays 0 and nothing is stored. The preference holds
     * the progress value. Example: 1.2 is saved as 133, which load() reads back as 1.2.
     */
    public void setKeyboardScale(Context context, KeyboardType keyboardType, float f) {
        int orientation = context.getResources().getConfiguration().orientation;
        float scale = clampScale(f, orientation);
        int type = keyboardType.family;
        int id;
        if (type == 3) {
            if (orientation != 2) {
                this.scaleTenkeyPort = scale;
                id = R.string.pref_kbd_scale_tenkey_port;
            } else {
                this.scaleTenkeyLand = scale;
                id = R.string.pref_kbd_scale_tenkey_land;
            }
        } else if (type == 1) {
            if (orientation != 2) {
                this.scaleQwertyPort = scale;
                id = R.string.pref_kbd_scale_qwerty_port;
            } else {
                this.scaleQwertyLand = scale;
                id = R.string.pref_kbd_scale_qwerty_land;
            }
        } else if (type == 5) {
            if (orientation != 2) {
                this.scaleSpecialPort = scale;
                id = R.string.pref_kbd_scale_special_port;
            } else {
                this.scaleSpecialLand = scale;
                id = R.string.pref_kbd_scale_special_land;
            }
        } else {
            id = 0;
        }
        if (id != 0) {
            PreferenceWriter.saveInt(context, id, scaleToProgress(scale));
        }
    }

    /**
     * Returns 1.0 while the running service reports its scale locked, and also for families other
     * than 3, 1 and 5. Orientation comes from the passed resources.
     */
    public float getKeyboardScale(Resources resources, KeyboardType keyboardType) {
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        if (service != null && service.isScaleLocked()) {
            return 1.0F;
        }
        int type = keyboardType.family;
        if (type == 3) {
            if (resources.getConfiguration().orientation != 2) {
                return this.scaleTenkeyPort;
            }
            return this.scaleTenkeyLand;
        }
        if (type == 1) {
            if (resources.getConfiguration().orientation != 2) {
                return this.scaleQwertyPort;
            }
            return this.scaleQwertyLand;
        }
        if (type == 5) {
            if (resources.getConfiguration().orientation != 2) {
                return this.scaleSpecialPort;
            }
            return this.scaleSpecialLand;
        }
        return 1.0F;
    }

    public CandidateView2 getCandidateView() {
        return this.candidateView;
    }

    /**
     * Stored as the numeric code in string form, the same form load() and applyOperatorChange
     * parse.
     */
    public void setOperator(Context context, OperatorType operatorType) {
        this.operatorType = operatorType;
        PreferenceWriter.saveString(context, R.string.pref_operator, Integer.toString(OperatorUtil.carrierToCode(operatorType)));
    }

    public OperatorType getOperatorType() {
        return this.operatorType;
    }

    public boolean isUseEmojiAlways() {
        return this.useEmojiAlways;
    }

    public boolean isNotUpdateComposing() {
        return this.notUpdateComposing;
    }

    /**
     * No setting turns this off: the composing text is always read back from the editor, so
     * characters the editor refused are found.
     */
    public boolean isCompositionCheckEnabled() {
        // Constant true, with no preference behind it.
        return true;
    }

    public boolean isFloatingLand() {
        return this.floatingLand;
    }

    public boolean isFloatingPort() {
        return this.floatingPort;
    }

    public boolean isTransparentKeyboard() {
        // Needs both the transparent-keyboard flag and the entire flag; either one false gives
        // false.
        return this.transparentKeyboard && this.transparentEntire;
    }

    public boolean isFloatingKeyboard(int orientation) {
        // Here orientation 1 selects portrait and any other value selects landscape.
        return (orientation == 1 ? this.floatingPort : this.floatingLand) && this.transparentKeyboard;
    }

    public float getKeyScale(int orientation) {
        // Returns the transparency fraction only when floating is on for that orientation and the
        // keyboard is transparent. Example: 50 stored gives 0.5; otherwise 1.0.
        if ((orientation == 1 ? this.floatingPort : this.floatingLand) && this.transparentKeyboard) {
            return this.transparency;
        }
        return 1.0F;
    }

    private boolean learning;
    private boolean prediction;
    private boolean candidatesNoInput;
    private int predictionDelay;
    private boolean autoSpace;
    /**
     * Scaled delay, or -1 when the delete flick is disabled.
     */
    private int flickDelay;
    private boolean backKeyDelete;
    private boolean forceHalfSpace;
    private int candidatesPort;
    private int candidatesLand;
    private boolean keyboardEnabled;
    /**
     * Shared instance; load() refreshes its current theme, and the getters read from it.
     */
    private final ThemeManager themeManager = ThemeManager.getInstance();
    private boolean designSimple;
    private boolean hideTenkeySublabel;
    private boolean sipAnimation;
    private boolean sipAdjuster;
    private int bottomPaddingPort;
    private int bottomPaddingLand;
    private int floatingBottomPaddingPort;
    private int floatingBottomPaddingLand;
    private boolean floatingLand;
    private boolean floatingPort;
    private boolean transparentKeyboard;
    private boolean transparentEntire;
    private float transparency;
    private float scaleTenkeyPort;
    private float scaleTenkeyLand;
    private float scaleQwertyPort;
    private float scaleQwertyLand;
    private float scaleSpecialPort;
    private float scaleSpecialLand;
    private CandidateView2 candidateView;
    private int tenkeyInputMode;
    private boolean multitapRepeat;
    /**
     * 0, -1 or a delay, as worked out in load().
     */
    private int multitapDelay;
    private boolean qwertyAutoAlpha;
    private boolean directAlpha;
    private boolean qwertyShowNumber;
    private boolean fullQwertyShowNumber;
    private boolean savePerOrientation;
    private Vibrator vibrator;
    private int vibrationTime;
    private AudioManager audioManager;
    private int flickGuideDelay;
    private boolean gestureGuideAroundTouch;
    private int gestureSensitivity;
    private boolean gestureGuideShowFaster;
    private boolean gestureGuideHideFaster;
    private GuideCorrectMode guideCorrectMode;
    private boolean showFlickGuide;
    private int flickSensitivity;
    private boolean sonantFlick;
    /**
     * Built once in the constructor and reused by every load() for index lookups.
     */
    private final String yaGestureSource;
    private final String yaFlickSource;
    private final String tuvSource;
    /**
     * Allocated once and refilled by each load(). Callers that keep a returned array see values
     * from later loads.
     */
    private String[] yaGestureChars = new String[5];
    private String[] yaFlickChars = new String[5];
    private String[] tuvGestureChars = new String[5];
    private String[] tuvFlickChars = new String[5];
    private int rightFlick1;
    private int rightFlick2;
    private int rightFlick3;
    private int rightFlick4;
    private int rightFlick5;
    private int rightFlick6;
    private int rightFlick8;
    private boolean autoCaps;
    private boolean charDelete;
    /**
     * 0 means both layouts, 1 tenkey only, 2 qwerty only; -1 appears only until load() migrates
     * it.
     */
    private int availableTenkey;
    private boolean autoFullscreenPort;
    private boolean autoFullscreenLand;
    private boolean multitouch;
    private boolean popupFocusable;
    private boolean convertKeyRepeatDisabled;
    private boolean oldDigitsWorkaround;
    private boolean enterKeyNewline;
    private boolean oldMaximizingMethod;
    private boolean symbolDefaultTab;
    private boolean hardKeyPreferenceEnabled;
    private boolean touchCorrection;
    private boolean menuTypeDefault;
    private boolean showSettingPanel;
    private OperatorType operatorType;
    private boolean useEmojiAlways;
    private boolean notUpdateComposing;
    private boolean tenkeyTabletPort;
    private boolean tenkeyTabletLand;
    private boolean qwertyTabletPort;
    private boolean qwertyTabletLand;
    private boolean qwertyTabletShowSeparate;
    private boolean specialOwnMargin;
    private int specialMaxRowsPort;
    private int specialMaxRowsLand;
    private int rowsHScroll;
    private boolean symbolVerticalScroll;
    private int symDragPortZ;
    private int symDragPortX;
    private int symDragPortC;
    private int symDragPortV;
    private int symDragPortB;
    private int symDragPortN;
    private int symDragPortM;
    private int symDragLandH;
    private int symDragLandJ;
    private int symDragLandK;
    private int symDragLandN;
    private int symDragLandM;

    /**
     * Chosen from stored values 0 to 3 in that order, with AUTO for missing or unknown values.
     */
    public enum GuideCorrectMode {
        MODE_AUTO,
        MODE_LARGE,
        MODE_SMALL,
        MODE_NONE
    }

    /**
     * The switches in this class map codes 0 to 4 to GEN, DCM, KDDI, SBM and UNICODE; UNDEF is not
     * among the results of those mappings.
     */
    public enum OperatorType {
        UNDEF,
        GEN,
        DCM,
        KDDI,
        SBM,
        UNICODE
    }
}
