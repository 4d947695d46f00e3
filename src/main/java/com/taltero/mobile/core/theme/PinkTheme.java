/*
 * A fixed pink colour scheme, set up in the constructor with gradients of two to five stops, each
 * stops array pairing with a colours array. It does not override isDark, so ThemeBase reports
 * false. newThemeFlag false places it in the family ThemeManager builds when themeType is false,
 * and for that family createVariant returns DefaultThemeColors.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class PinkTheme extends ThemeBase {
    public PinkTheme() {
        // Color.rgb gives opaque colours; the accent and palette values further down are raw
        // packed ARGB ints.
        this.keyboardBackgroundColor = Color.rgb(0, 0, 0);
        this.inputBackgroundColor = Color.rgb(0, 0, 0);
        this.barColor = Color.rgb(255, 255, 255);
        this.keyTextColor = Color.rgb(255, 255, 255);
        this.keySecondaryTextColor = Color.rgb(255, 255, 255);
        this.toolbarColor = Color.rgb(255, 255, 255);
        this.panelColor = Color.rgb(0, 0, 0);
        this.hintTextColor = Color.rgb(0, 0, 0);
        this.candidateColor = Color.rgb(55, 55, 55);
        // Three colours at 0.0, 0.6 and 1.0; getCandidateTopColor returns index 0, rgb(255, 251,
        // 253). symbolKeyColors and symbolKeyStops repeat this gradient.
        this.candidateGradientColors = new int[]{Color.rgb(255, 251, 253),Color.rgb(251, 220, 236),Color.rgb(250, 192, 221)};
        this.candidateGradientStops = new float[]{0.0f, 0.6f, 1.0f};
        this.modifierKeyTextColor = Color.rgb(18, 0, 6);
        // An opaque light pink rather than Color.TRANSPARENT.
        this.candidateHighlightColor = Color.rgb(255, 216, 235);
        // getKeyTopColor reads rgb(227, 97, 140) and getKeyBottomColor reads the last entry,
        // rgb(121, 3, 43).
        this.keyGradientColors = new int[]{Color.rgb(227, 97, 140),Color.rgb(184, 59, 101),Color.rgb(121, 3, 43)};
        this.keyGradientStops = new float[]{0.0f, 0.6f, 1.0f};
        this.keyPressedTextColor = Color.rgb(18, 0, 6);
        this.keyboardEdgeColor = Color.rgb(227, 101, 143);
        // The same pair colours the space key, and pressedShiftColors lists it in reverse order.
        this.highlightColors = new int[]{ Color.rgb(241, 41, 168), Color.rgb(125, 2, 3)};
        this.highlightStops = new float[]{0.0f, 1.0f};
        this.highlightTextColor = Color.rgb(18, 0, 6);
        this.cursorColors = new int[]{Color.rgb(49, 48, 50), Color.rgb(49, 48, 50)};
        this.cursorStops = new float[]{0.0f, 1.0f};
        this.cursorColor = Color.rgb(255, 255, 255);
        // Three separator colours, with the middle stop at 0.5.
        this.separatorColors = new int[]{Color.rgb(245, 230, 235), Color.rgb(241, 219, 227), Color.rgb(233, 206, 215)};
        this.separatorStops = new float[]{0.0f, 0.5f, 1.0f};
        this.symbolTextColor= Color.rgb(172, 169, 169);
        this.symbolShadowColor = Color.rgb(46, 46, 46);
        // A four-colour fill with stops at 0.0, 0.2, 0.8 and 1.0, the same offsets as
        // keyPressedStops.
        this.keyFillColors = new int[]{Color.rgb(255, 255, 255), Color.rgb(241, 154, 224), Color.rgb(191, 110, 175), Color.rgb(135, 56, 119)};
        this.keyFillStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        this.keyShadowColor = Color.rgb(90, 0, 30);
        this.keyPressedColors = new int[]{Color.rgb(49, 35, 40), Color.rgb(76, 53, 65), Color.rgb(105, 80, 90), Color.rgb(179, 149, 159)};
        this.keyPressedStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
        this.keyBorderColor = Color.rgb(90, 0, 30);
        this.candidateBorderColor = Color.rgb(128, 83, 98);
        this.candidateShadowColor = Color.rgb(90, 0, 30);
        this.functionKeyColors = new int[]{Color.rgb(245, 220, 241), Color.rgb(209, 125, 192), Color.rgb(244, 134, 222)};
        this.functionKeyStops = new float[]{0.0f, 0.6f, 1.0f};
        this.functionKeyTextColor = Color.rgb(90, 0, 30);
        this.spaceKeyColors = new int[]{ Color.rgb(241, 41, 168), Color.rgb(125, 2, 3)};
        this.spaceKeyStops = new float[]{0.0f, 1.0f};
        this.symbolKeyColor = Color.rgb(90, 0, 30);
        this.symbolKeyColors = new int[]{Color.rgb(255, 251, 253), Color.rgb(251, 220, 236), Color.rgb(250, 192, 221)};
        this.symbolKeyStops = new float[]{0.0f, 0.6f, 1.0f};
        this.symbolKeyTextColor = Color.rgb(128, 83, 98);
        this.enterKeyColors = new int[]{Color.rgb(245, 220, 241), Color.rgb(226, 167, 215), Color.rgb(209, 125, 192), Color.rgb(244, 134, 222)};
        // The primary and alternate enter stops share their endpoints but move the middle pair
        // from 0.3 and 0.6 to 0.35 and 0.7.
        this.enterKeyStops = new float[]{0.0f, 0.3f, 0.6f, 1.0f};
        this.enterKeyStopsAlt = new float[]{0.0f, 0.35f, 0.7f, 1.0f};
        this.enterKeyTextColor = Color.rgb(90, 0, 30);
        // Five colours matched by five stops, one offset per colour.
        this.shiftKeyColors = new int[]{Color.rgb(247, 144, 144), Color.rgb(164, 35, 35), Color.rgb(156, 2, 3), Color.rgb(192, 19, 80), Color.rgb(228, 40, 159)};
        this.shiftKeyStops = new float[]{0.0f, 0.35f, 0.6f, 0.8f, 1.0f};
        this.pressedShiftColors = new int[]{Color.rgb(125, 2, 3), Color.rgb(241, 41, 168)};
        this.candidateGradientStopsAlt = new float[]{0.0f, 1.0f};
        this.modifierKeyColors = new int[]{Color.rgb(255, 186, 186), Color.rgb(243, 127, 127), Color.rgb(166, 1, 1), Color.rgb(107, 3, 3)};
        this.modifierKeyStops = new float[]{0.0f,0.6f,0.85f,1.0f};
        // Five colours at even quarter steps from 0.0 to 1.0.
        this.spaceBarColors = new int[]{Color.rgb(245, 220, 241), Color.rgb(248, 191, 237), Color.rgb(226, 157, 213), Color.rgb(209, 125, 192), Color.rgb(244, 134, 222)};
        this.spaceBarStops = new float[]{0.0f, 0.25f, 0.5f, 0.75f, 1.0f};
        // getAccentColor and getPaletteColors return these unchanged.
        this.accentColor = -1476453;
        this.paletteColors = new int[]{ -1875572, -8846549 };
        this.newThemeFlag = false;
    }
}
