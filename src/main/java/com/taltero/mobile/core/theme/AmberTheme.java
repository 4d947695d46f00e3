/*
 * Builds the amber theme. Twelve fixed colour constants are passed in order to ThemePalette, and
 * ThemeApplier.apply copies them into the inherited theme fields as flat, single-colour gradients.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class AmberTheme extends ThemeBase {

    static final int BACKGROUND = Color.rgb(250, 250, 250);
    static final int LIGHT_ACCENT = Color.rgb(250, 224, 130);
    static final int ACCENT = Color.rgb(250, 179, 0);
    /**
     * PRIMARY_DARK, LIGHT_SECONDARY and PRIMARY all hold the same orange, rgb(255, 160, 0).
     */
    static final int PRIMARY_DARK = Color.rgb(255, 160, 0);
    static final int WHITE = Color.rgb(255, 255, 255);
    static final int LIGHT_SECONDARY = Color.rgb(255, 160, 0);
    static final int HIGHLIGHT = Color.rgb(255, 213, 79);
    static final int SURFACE = Color.rgb(252, 252, 252);
    static final int DARK_ACCENT =  Color.rgb(115, 40, 0);
    static final int DARKER_PRIMARY = Color.rgb(85, 25, 0);
    /**
     * An alpha of 100 out of 255 draws the primary orange at about 39% opacity.
     */
    static final int PRIMARY_TRANSLUCENT = Color.argb(100, 255, 160, 0);
    static final int PRIMARY = Color.rgb(255, 160, 0);

    public AmberTheme() {
        ThemeApplier.apply(this, new ThemePalette(BACKGROUND, LIGHT_ACCENT, ACCENT, PRIMARY_DARK, WHITE, LIGHT_SECONDARY, HIGHLIGHT,SURFACE, DARK_ACCENT, DARKER_PRIMARY, PRIMARY_TRANSLUCENT, PRIMARY));
    }
}
