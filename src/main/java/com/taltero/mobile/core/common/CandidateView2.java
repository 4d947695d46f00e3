/*
 * Holds the colors, selector drawable and font heights used to draw candidates, all resolved from
 * resources and a ThemeBase. The constructor picks the background by a type value, derives a
 * dimmed theme color, and then fills the font heights from the stored size level.
 * updateFontHeights can be called again later to reload the heights from other resources.
 */
package com.taltero.mobile.core.common;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.taltero.mobile.core.theme.ThemeBase;
import com.justsystems.atokmobile.pv.service.R;

public abstract class CandidateView2
{

    /**
     * Size level given to the constructor; updateFontHeights reads it on every call.
     */
    private final int fontSizeLevel;
    public final Drawable selectorDrawable;
    public final int styleInts[];
    public final float styleFloats[];
    public final int accentColor;
    public final int themeColor;
    public final int dimmedColor;
    public final int backgroundColor;
    public final int recommendedColor;
    public float normalFontHeight;
    public float bigFontHeight;

    public CandidateView2(Resources resources, int i, int j, ThemeBase themeBase)
    {
        fontSizeLevel = j;
        selectorDrawable = resources.getDrawable(android.R.drawable.list_selector_background);
        // Enabled, focused and pressed states are forced together, so the selector always draws
        // its pressed look.
        selectorDrawable.setState(new int[] {
            android.R.attr.state_enabled, android.R.attr.state_focused,
            android.R.attr.state_window_focused, android.R.attr.state_pressed
        });
        // These arrays are shared with the theme, not copied, so later changes to the theme's
        // arrays show here too.
        styleInts = themeBase.separatorColors;
        styleFloats = themeBase.separatorStops;
        accentColor = themeBase.symbolTextColor;
        themeColor = themeBase.symbolShadowColor;
        // Type 1 picks the first background and any other value picks the second; the recommended
        // color is the same in both branches.
        if(i == 1)
        {
            backgroundColor = resources.getColor(R.color.candidate_background);
            recommendedColor = resources.getColor(R.color.candidate_recommended);
        } else
        {
            backgroundColor = resources.getColor(R.color.candidate_background_type2);
            recommendedColor = resources.getColor(R.color.candidate_recommended);
        }
        // Same color with half the alpha.
        i = themeColor >> 24 & 0xff;
        // Example: themeColor 0xCC112233 has alpha 204, and 204*5/10 = 102 = 0x66, giving
        // 0x66112233. The shift binds after the division, and the mask keeps the RGB bits.
        dimmedColor = themeColor & 0xffffff | i * 5 / 10 << 24;
        updateFontHeights(resources);
    }

    public void updateFontHeights(Resources resources)
    {
        // Levels 1 to 4 pick small/normal, normal/big, big/big and king/king as the normal and big
        // heights. Any other level falls back to normal/big, the same as level 2.
        switch(fontSizeLevel)
        {
        case 3:
            normalFontHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_big);
            bigFontHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_big);
            return;

        case 1:
            normalFontHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_small);
            bigFontHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_normal);
            return;

        case 2:
            normalFontHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_normal);
            bigFontHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_big);
            return;

        case 4:
            normalFontHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_king);
            bigFontHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_king);
            return;
        }
        normalFontHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_normal);
        bigFontHeight = resources.getDimensionPixelSize(R.dimen.candidate_font_height_big);
    }
}
