/*
 * A fixed dark grey colour scheme, built entirely in the constructor. Each gradient field gets a
 * colours array and a stops array of equal length, running from 0.0 to 1.0, and isDark is
 * overridden to report true. Because newThemeFlag is false, ThemeManager lists this theme in the
 * family it builds when themeType is false, and createVariant returns a DefaultThemeColors.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class GreyTheme extends ThemeBase {
    public GreyTheme() {
        // Color.rgb sets alpha to 255, so each of these colours is fully opaque.
        this.keyboardBackgroundColor = Color.rgb(0, 0, 0);
        this.inputBackgroundColor = Color.rgb(0, 0, 0);
        this.barColor = Color.rgb(255, 255, 255);
        this.keyTextColor = Color.rgb(255, 255, 255);
        this.keySecondaryTextColor = Color.rgb(255, 255, 255);
        this.toolbarColor = Color.rgb(255, 255, 255);
        this.panelColor = Color.rgb(0, 0, 0);
        this.hintTextColor = Color.rgb(0, 0, 0);
        this.candidateColor = Color.rgb(44, 44, 44);
        // getCandidateTopColor returns index 0, here rgb(140, 140, 140); candidateGradientStopsAlt
        // further down keeps the same two-stop layout.
        this.candidateGradientColors = new int[]{Color.rgb(140, 140, 140),Color.rgb(73, 73, 73)};
        this.candidateGradientStops = new float[]{0.0f, 1.0f};
        this.modifierKeyTextColor = Color.rgb(0, 0, 0);
        // Color.TRANSPARENT is 0, so the candidate highlight gets no visible fill.
        this.candidateHighlightColor = Color.TRANSPARENT;
        // getKeyTopColor reads index 0, rgb(75, 75, 75), and getKeyBottomColor reads the last
        // entry, rgb(18, 18, 18).
        this.keyGradientColors = new int[]{Color.rgb(75, 75, 75),Color.rgb(18, 18, 18)};
        this.keyGradientStops = new float[]{0.0f, 1.0f};
        this.keyPressedTextColor = Color.rgb(0, 0, 0);
        this.keyboardEdgeColor = Color.TRANSPARENT;
        this.highlightColors = new int[]{ Color.rgb(114, 153, 211), Color.rgb(41, 64, 100)};
        this.highlightStops = new float[]{0.0f, 1.0f};
        this.highlightTextColor = Color.rgb(0, 0, 0);
        // Both cursor colours are equal, so this gradient comes out as one flat colour.
        this.cursorColors = new int[]{Color.rgb(49, 48, 50), Color.rgb(49, 48, 50)};
        this.cursorStops = new float[]{0.0f, 1.0f};
        this.cursorColor = Color.rgb(255, 255, 255);
        this.separatorColors = new int[]{Color.rgb(232, 232, 232), Color.rgb(186, 186, 186)};
        this.separatorStops = new float[]{0.0f, 1.0f};
        this.symbolTextColor= Color.rgb(174, 174, 174);
        this.symbolShadowColor = Color.rgb(45, 45, 45);
        // Four colours at 0.0, 0.2, 0.8 and 1.0: the fill changes fast across the outer fifths and
        // slowly across the wide middle band.
        this.keyFillColors = new int[]{Color.rgb(246, 246, 246),Color.rgb(214, 214, 214),Color.rgb(192, 192, 192), Color.rgb(139, 139, 139)};
        this.keyFillStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        this.keyShadowColor = Color.rgb(56, 68, 85);
        this.keyPressedColors = new int[]{Color.rgb(33, 35, 40), Color.rgb(66, 70, 75), Color.rgb(99, 105, 114), Color.rgb(160, 168, 181)};
        this.keyPressedStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        this.keyBorderColor = Color.rgb(0, 0, 0);
        this.candidateBorderColor = Color.rgb(0, 0, 0);
        this.candidateShadowColor = Color.rgb(0, 0, 0);
        this.functionKeyColors = new int[]{Color.rgb(238, 238, 238), Color.rgb(187, 187, 187)};
        this.functionKeyStops = new float[]{0.0f, 1.0f};
        this.functionKeyTextColor = Color.rgb(56, 68, 85);
        // The space key, the highlight and the shift key share the same blue pair, and
        // pressedShiftColors holds that pair in reverse order.
        this.spaceKeyColors = new int[]{Color.rgb(114, 153, 211), Color.rgb(41, 64, 100)};
        this.spaceKeyStops = new float[]{0.0f, 1.0f};
        this.symbolKeyColor = Color.rgb(56, 68, 85);
        this.symbolKeyColors = new int[]{Color.rgb(140, 140, 140),Color.rgb(73, 73, 73)};
        this.symbolKeyStops = new float[]{0.0f, 1.0f};
        this.symbolKeyTextColor = Color.rgb(0, 0, 0);
        this.enterKeyColors = new int[]{Color.rgb(238, 238, 238),Color.rgb(187, 187, 187)};
        this.enterKeyStops = new float[]{0.0f, 1.0f};
        // In this theme the alternate enter stops match the primary ones.
        this.enterKeyStopsAlt = new float[]{0.0f, 1.0f};
        this.enterKeyTextColor = Color.rgb(56, 68, 85);
        this.shiftKeyColors = new int[]{Color.rgb(114, 153, 211),Color.rgb(41, 64, 100)};
        this.shiftKeyStops = new float[]{0.0f, 1.0f};
        this.pressedShiftColors = new int[]{Color.rgb(41, 64, 100),Color.rgb(114, 153, 211)};
        this.candidateGradientStopsAlt = new float[]{0.0f, 1.0f};
        this.modifierKeyColors = new int[]{Color.rgb(138, 174, 227), Color.rgb(108, 145, 201), Color.rgb(65, 92, 135), Color.rgb(33, 54, 87)};
        this.modifierKeyStops = new float[]{0.0f,0.6f,0.85f,1.0f};
        this.spaceBarColors = new int[]{Color.rgb(238, 238, 238),Color.rgb(187, 187, 187)};
        this.spaceBarStops = new float[]{0.0f, 1.0f};
        // These are given as raw packed ARGB ints rather than through Color.rgb; getAccentColor
        // and getPaletteColors return them unchanged.
        this.accentColor = -13619152;
        this.paletteColors = new int[]{ -10395295, -14803426 };
        this.newThemeFlag = false;
    }

    @Override
    public boolean isDark() {
        return true;
    }

}
