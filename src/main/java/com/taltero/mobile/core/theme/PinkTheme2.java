/*
 * Builds a pink theme. Twelve constants are passed in order to ThemePalette, and
 * ThemeApplier.apply writes them into the inherited theme fields as flat, single-colour gradients.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class PinkTheme2 extends ThemeBase {

    static final int BACKGROUND = Color.rgb(250, 250, 250);
    static final int LIGHT_ACCENT = Color.rgb(252, 228, 236);
    static final int ACCENT = Color.rgb(236, 64, 122);
    static final int PRIMARY_DARK = Color.rgb(216, 27, 96);
    /**
     * Despite its name, this is a faint pink tint, rgb(253, 242, 246), not pure white.
     */
    static final int WHITE = Color.rgb(253, 242, 246);
    static final int LIGHT_SECONDARY = Color.rgb(250, 207, 222);
    static final int HIGHLIGHT =  Color.rgb(244, 143, 177);
    static final int SURFACE = Color.rgb(252, 252, 252);
    static final int DARK_ACCENT = Color.rgb(136, 14, 79);
    static final int DARKER_PRIMARY = Color.rgb(86, 3, 49);
    /**
     * An alpha of 100 out of 255 gives the primary pink about 39% opacity.
     */
    static final int PRIMARY_TRANSLUCENT = Color.argb(100, 216, 27, 96);
    static final int PRIMARY = Color.rgb(216, 27, 96);

    public PinkTheme2() {
        ThemeApplier.apply(this, new ThemePalette(BACKGROUND, LIGHT_ACCENT, ACCENT, PRIMARY_DARK, WHITE, LIGHT_SECONDARY, HIGHLIGHT,SURFACE, DARK_ACCENT, DARKER_PRIMARY, PRIMARY_TRANSLUCENT, PRIMARY));
    }
}
