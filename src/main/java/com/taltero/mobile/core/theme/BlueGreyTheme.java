/*
 * Builds the blue-grey theme. Twelve colour constants are passed to ThemePalette, and
 * ThemeApplier.apply spreads them over the inherited theme fields as one-colour gradients.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class BlueGreyTheme extends ThemeBase {

    static final int BACKGROUND = Color.rgb(246, 247, 248);
    static final int LIGHT_ACCENT = Color.rgb(207, 216, 220);
    static final int ACCENT = Color.rgb(55, 71, 79);
    static final int PRIMARY_DARK = Color.rgb(38, 50, 56);
    static final int WHITE = Color.rgb(255, 255, 255);
    static final int LIGHT_SECONDARY = Color.rgb(222, 228, 230);
    static final int HIGHLIGHT = Color.rgb(84, 110, 122);
    static final int SURFACE = Color.rgb(250, 251, 252);
    static final int DARK_ACCENT = Color.rgb(55, 71, 79);
    static final int DARKER_PRIMARY = Color.rgb(23, 35, 41);
    /**
     * An alpha of 100 out of 255 gives the primary about 39% opacity.
     */
    static final int PRIMARY_TRANSLUCENT = Color.argb(100, 38, 50, 56);
    static final int PRIMARY = Color.rgb(38, 50, 56);

    public BlueGreyTheme() {
        // The arguments are positional, so their order, not their names, decides which palette
        // slot each colour fills.
        ThemeApplier.apply(this, new ThemePalette(BACKGROUND, LIGHT_ACCENT, ACCENT, PRIMARY_DARK, WHITE, LIGHT_SECONDARY, HIGHLIGHT, SURFACE, DARK_ACCENT, DARKER_PRIMARY, PRIMARY_TRANSLUCENT, PRIMARY));
    }
}
