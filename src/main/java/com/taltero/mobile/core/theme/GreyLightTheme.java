/*
 * Builds the light grey theme by passing twelve constants to ThemePalette and ThemeApplier.apply.
 * Its constants also act as the key colours for dark palette themes.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class GreyLightTheme extends ThemeBase {

    /**
     * ThemeApplier.apply reads BACKGROUND, LIGHT_ACCENT and PRIMARY_DARK for every theme whose
     * isDark() is true, so changing them also restyles the keys of GreyDarkTheme.
     */
    static final int BACKGROUND = Color.rgb(250, 250, 250);
    static final int LIGHT_ACCENT = Color.rgb(189, 189, 189);
    static final int ACCENT = Color.rgb(66, 66, 66);
    static final int PRIMARY_DARK = Color.rgb(33, 33, 33);
    static final int WHITE = Color.rgb(255, 255, 255);
    static final int LIGHT_SECONDARY = Color.rgb(240, 240, 240);
    static final int HIGHLIGHT = Color.rgb(117, 117, 117);
    static final int SURFACE = Color.rgb(252, 252, 252);
    static final int DARK_ACCENT = Color.rgb(66, 66, 66);
    static final int DARKER_PRIMARY = Color.rgb(51, 51, 51);
    static final int PRIMARY_TRANSLUCENT = Color.argb(100, 33, 33, 33);
    static final int PRIMARY = Color.rgb(33, 33, 33);

	public GreyLightTheme() {
        ThemeApplier.apply(this, new ThemePalette(BACKGROUND, LIGHT_ACCENT,
        		ACCENT, PRIMARY_DARK, WHITE, LIGHT_SECONDARY,
        		HIGHLIGHT, SURFACE, DARK_ACCENT,
        		DARKER_PRIMARY, PRIMARY_TRANSLUCENT, PRIMARY));
    }

}
