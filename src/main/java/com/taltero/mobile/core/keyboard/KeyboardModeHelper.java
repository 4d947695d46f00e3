/*
 * Static rules for the emoji and symbol switch: whether it is enabled, which toggle key code to
 * use and which window label to show. Each check looks first at
 * CompatUtils.isKeyboardHapticsEnabled, then at CompatUtils.isPremiumUser, and otherwise falls
 * back to a default or the service's emoji permission. Only premium users reach the stored
 * "kbd_show_emoji_preferentially" preference.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

public abstract class KeyboardModeHelper {

    /**
     * Enabled when either CompatUtils flag is set; otherwise it follows isEmojiAllowed.
     */
    public static boolean isSymbolSwitchEnabled(BaseAtokInputMethodService imService) {
        if (CompatUtils.isKeyboardHapticsEnabled()) {
            return true;
        } else if (CompatUtils.isPremiumUser()) {
            return true;
        } else {
            return imService.isEmojiAllowed();
        }
    }

    public static int getToggleKeyCode(BaseAtokInputMethodService imService) {
        // Picks one of two fixed key codes, based on shouldShowPictgraphToggle.
        return shouldShowPictgraphToggle(imService)
                ? -268385024
                : -268405504;
    }

    public static String getChangeWindowLabel(BaseAtokInputMethodService imService) {
        return shouldShowUnicodeLabel(imService)
                ? imService.getString(R.string.keyboard_change_window_unicode)
                : imService.getString(R.string.keyboard_change_window_pictgraph);
    }

    /**
     * The analytics flag forces true and the haptics flag forces false; otherwise the stored
     * preference is used, which is true when never set.
     */
    private static boolean isEmojiPreferred(Context context) {
        if (CompatUtils.isAnalyticsEnabled()) {
            return true;
        } else if (CompatUtils.isKeyboardHapticsEnabled()) {
            return false;
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                    .getBoolean("kbd_show_emoji_preferentially", true);
        }
    }

    static void setEmojiPreferred(Context context, boolean z) {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putBoolean("kbd_show_emoji_preferentially", z).commit();
    }

    /**
     * For premium users this is true when emoji is not preferred or not allowed. Example: a stored
     * preference of false gives true even if emoji is allowed.
     */
    public static boolean shouldShowUnicodeLabel(BaseAtokInputMethodService imService) {
        if (CompatUtils.isKeyboardHapticsEnabled()) {
            return false;
        } else if (CompatUtils.isPremiumUser()) {
            return !isEmojiPreferred(imService.getApplicationContext())
                    || !imService.isEmojiAllowed();
        } else {
            return false;
        }
    }

    /**
     * Same premium rule as shouldShowUnicodeLabel; the two differ only when the haptics flag is
     * set, where this returns true and that one false.
     */
    public static boolean shouldShowPictgraphToggle(BaseAtokInputMethodService imService) {
        if (CompatUtils.isKeyboardHapticsEnabled()) {
            return true;
        } else if (CompatUtils.isPremiumUser()) {
            return !isEmojiPreferred(imService.getApplicationContext())
                    || !imService.isEmojiAllowed();
        } else {
            return false;
        }
    }

}
