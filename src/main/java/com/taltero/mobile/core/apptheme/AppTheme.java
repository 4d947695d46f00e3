/*
 * Enum of app themes, each mapping a usage type to a style resource. The static pickers choose the
 * dark or light constant from the debug-log setting, and activities pass the chosen style to
 * setTheme.
 */
package com.taltero.mobile.core.apptheme;

import android.content.Context;

import com.taltero.mobile.core.common.CompatUtils;
import com.justsystems.atokmobile.pv.service.R;

public enum AppTheme {
    STANDARD(R.style.Theme_Standard, false),
    INDIGO(R.style.Theme_Indigo, false),
    COSMOS(R.style.Theme_Cosmos, false),
    FRESH_GREEN(R.style.Theme_FreshGreen, false),
    SAFFLOWER(R.style.Theme_Safflower, false),
    CHARCOAL(R.style.Theme_Black, true),
    WHITE(R.style.Theme_White, false),
    START_WHITE(R.style.StartPage_White, false),
    START_BLACK(R.style.StartPage_Black, true);

    private final int dialogRes;
    private final int listThemeRes;
    private final int themeRes;
    private final int translucentRes;
    private final int wordRegisterRes;
    /**
     * Only the list style depends on darkness: dark themes use Theme_Listed, while light ones
     * reuse their main style. The word-register, dialog and translucent styles are the same for
     * every constant.
     */
    private AppTheme(int defaultStyleId, boolean defaultStyleIsDark) {
        this.themeRes = defaultStyleId;
        if(defaultStyleIsDark) {
            this.listThemeRes = R.style.Theme_Listed;
            this.wordRegisterRes = R.style.Theme_ApplicationWordRegister;
        } else {
            this.listThemeRes = defaultStyleId;
            this.wordRegisterRes = R.style.Theme_ApplicationWordRegister;
        }
        this.dialogRes = R.style.Theme_WhiteDialog;
        this.translucentRes = R.style.Theme_White_Translucent_NoTitleBar;
    }
    public static AppTheme forStartPage(Context context) {
        if(CompatUtils.isDebugLogEnabled()) {
            return START_BLACK;
        }
        return START_WHITE;
    }
    public static AppTheme forApplication(Context context) {
        if(CompatUtils.isDebugLogEnabled()) {
            return CHARCOAL;
        }
        return STANDARD;
    }

    int getListThemeRes() {
        return this.listThemeRes;
    }
    /**
     * Types 2, 3 and 4 select the translucent, dialog and word-register styles. Any other value,
     * such as 1 or 5, returns the main style.
     */
    public int getStyleFor(int aType) {
        switch(aType) {
            case 2:  return this.translucentRes;
            case 3:  return this.dialogRes;
            case 4:  return this.wordRegisterRes;
            default: return this.themeRes;
        }
    }
}
