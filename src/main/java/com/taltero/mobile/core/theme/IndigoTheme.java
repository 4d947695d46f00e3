/*
 * Builds the indigo theme. Twelve constants are handed in order to ThemePalette, and
 * ThemeApplier.apply turns them into one-colour gradients on the inherited fields.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class IndigoTheme extends ThemeBase {
    static final int BACKGROUND = Color.rgb(236, 239, 241);
    static final int LIGHT_ACCENT = Color.rgb(197, 202, 233);
    static final int ACCENT = Color.rgb(92, 107, 192);
    static final int PRIMARY_DARK = Color.rgb(57, 73, 171);
    static final int WHITE = Color.rgb(255, 255, 255);
    static final int LIGHT_SECONDARY = Color.rgb(214, 218, 240);
    static final int HIGHLIGHT = Color.rgb(140, 158, 255);
    static final int SURFACE = Color.rgb(244, 247, 248);
    static final int DARK_ACCENT = Color.rgb(26, 35, 126);
    static final int DARKER_PRIMARY = Color.rgb(6, 47, 94);
    /**
     * An alpha of 100 out of 255 draws the primary indigo at about 39% opacity.
     */
    static final int PRIMARY_TRANSLUCENT = Color.argb(100, 57, 73, 171);
    static final int PRIMARY = Color.rgb(57, 73, 171);

	public IndigoTheme() {
        // The arguments are positional, so reordering them moves colours into different palette
        // slots.
        ThemeApplier.apply(this, new ThemePalette(BACKGROUND, LIGHT_ACCENT, ACCENT, PRIMARY_DARK, WHITE, LIGHT_SECONDARY, HIGHLIGHT, SURFACE, DARK_ACCENT, DARKER_PRIMARY, PRIMARY_TRANSLUCENT, PRIMARY));
    }
}
