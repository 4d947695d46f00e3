/*
 * Builds the teal theme. Twelve colour constants go in order to ThemePalette, and
 * ThemeApplier.apply copies them into the inherited fields as one-colour gradients.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class TealTheme extends ThemeBase {

    static final int BACKGROUND = Color.rgb(236, 239, 241);
    static final int LIGHT_ACCENT = Color.rgb(178, 223, 219);
    static final int ACCENT = Color.rgb(77, 182, 172);
    /**
     * PRIMARY_DARK and PRIMARY hold the same teal, rgb(38, 166, 154).
     */
    static final int PRIMARY_DARK = Color.rgb(38, 166, 154);
    static final int WHITE = Color.rgb(255, 255, 255);
    static final int LIGHT_SECONDARY = Color.rgb(201, 241, 246);
    static final int HIGHLIGHT = Color.rgb(128, 203, 196);
    static final int SURFACE = Color.rgb(245, 247, 248);
    static final int DARK_ACCENT = Color.rgb(0, 77, 64);
    static final int DARKER_PRIMARY = Color.rgb(0, 59, 47);
    /**
     * An alpha of 100 out of 255 draws the primary teal at about 39% opacity.
     */
    static final int PRIMARY_TRANSLUCENT = Color.argb(100, 38, 166, 154);
    static final int PRIMARY = Color.rgb(38, 166, 154);

    public TealTheme() {
        ThemeApplier.apply(this, new ThemePalette(BACKGROUND, LIGHT_ACCENT, ACCENT, PRIMARY_DARK, WHITE, LIGHT_SECONDARY, HIGHLIGHT,SURFACE, DARK_ACCENT, DARKER_PRIMARY, PRIMARY_TRANSLUCENT, PRIMARY));
    }
}
