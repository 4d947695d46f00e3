/*
 * Builds a dark grey theme from twelve constants through ThemePalette and ThemeApplier.apply.
 * Because it reports itself as dark, apply colours its function, space and symbol keys from
 * GreyLightTheme constants instead of from this palette.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class GreyDarkTheme extends ThemeBase {

    static final int BACKGROUND = Color.rgb(117, 117, 117);
    static final int LIGHT_ACCENT = Color.rgb(97, 97, 97);
    static final int ACCENT = Color.rgb(66, 66, 66);
    static final int PRIMARY_DARK = Color.rgb(33, 33, 33);
    static final int LIGHT_SECONDARY = Color.rgb(240, 240, 240);
    static final int MID_GREY = Color.rgb(153, 153, 153);
    static final int HIGHLIGHT = Color.rgb(250, 250, 250);
    static final int SURFACE = Color.rgb(252, 252, 252);
    static final int WHITE = Color.rgb(255, 255, 255);
    static final int DARK_ACCENT = Color.rgb(51, 51, 51);
    static final int PRIMARY_TRANSLUCENT = Color.argb(50, 255, 255, 255);
    static final int PRIMARY = Color.rgb(33, 33, 33);

	public GreyDarkTheme() {
        // The order here differs from the other palette themes: MID_GREY is sixth and WHITE is
        // ninth, and each constant fills the slot its position dictates.
        ThemeApplier.apply(this, new ThemePalette(BACKGROUND, LIGHT_ACCENT, ACCENT, PRIMARY_DARK, LIGHT_SECONDARY, MID_GREY, HIGHLIGHT, SURFACE, WHITE, DARK_ACCENT, PRIMARY_TRANSLUCENT, PRIMARY));
    }

    /**
     * ThemeApplier.apply calls this while the constructor is still running, so it must return a
     * result without reading instance fields.
     */
    @Override
    public boolean isDark() {
        return true;
    }
}
