/*
 * Fills every color and gradient field of a ThemeBase with a fixed default palette. The static
 * initColors does all the assignments on whatever theme object it receives, and the no-argument
 * constructor just runs it on the new instance. Gradients are set as a colors array plus a
 * separately assigned stops array. In each colors array and its same-named stops array, the two
 * have equal length and the stops climb from 0.0 to 1.0.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class DefaultThemeColors extends ThemeBase
{
  /**
   * Static so it can set up any ThemeBase, not only this subclass. It overwrites fields without
   * reading them, so earlier values play no part and calling it twice gives the same result.
   */
  static void initColors(ThemeBase theme)
  {
    // Color.rgb yields fully opaque colors (alpha 255), so none of the rgb-built colors here are
    // translucent.
    theme.keyboardBackgroundColor = Color.rgb(0, 0, 0);
    theme.keyTextColor = Color.rgb(255, 255, 255);
    theme.keySecondaryTextColor = Color.rgb(255, 255, 255);
    theme.hintTextColor = Color.rgb(0, 0, 0);
    theme.panelColor = Color.rgb(0, 0, 0);
    theme.barColor = Color.rgb(255, 255, 255);
    theme.toolbarColor = Color.rgb(255, 255, 255);
    theme.inputBackgroundColor = Color.rgb(0, 0, 0);
    theme.candidateColor = Color.rgb(55, 55, 55);
    theme.candidateGradientColors = new int[]{Color.rgb(242, 242, 242), Color.rgb(203, 203, 203), Color.rgb(174, 174, 174),};
    // Each stop is the position of the matching color along the gradient: the second color sits
    // 60% of the way along, with the first and last at the ends.
    theme.candidateGradientStops = new float[]{0.0f, 0.6f, 1.0f,};
    theme.highlightTextColor = Color.rgb(0, 0, 0);
    theme.modifierKeyTextColor = Color.rgb(0, 0, 0);
    theme.candidateHighlightColor = Color.rgb(222, 222, 222);
    theme.keyGradientColors = new int[]{Color.rgb(97, 97, 97), Color.rgb(64, 64, 64), Color.rgb(30, 30, 30),};
    theme.keyGradientStops = new float[]{0.0f, 0.6f, 1.0f,};
    theme.highlightColors = new int[]{Color.rgb(53, 162, 255), Color.rgb(29, 73, 182),};
    theme.highlightStops = new float[]{0.0f, 1.0f};
    theme.keyPressedTextColor = Color.rgb(0, 0, 0);
    theme.keyboardEdgeColor = Color.rgb(78, 78, 78);
    theme.separatorColors = new int[]{Color.rgb(235, 235, 242), Color.rgb(209, 223, 233), Color.rgb(191, 205, 215),};
    theme.separatorStops = new float[]{0.0f, 0.5f, 1.0f,};
    theme.cursorColors = new int[]{Color.rgb(49, 48, 50), Color.rgb(49, 48, 50)};
    theme.cursorStops = new float[]{0.0f, 1.0f};
    theme.cursorColor = Color.rgb(255, 255, 255);
    // Stops bunch toward the end (0.6, 0.85), so the last two color transitions both happen within
    // the final 40% of the gradient.
    theme.modifierKeyColors = new int[]{Color.rgb(120, 199, 255), Color.rgb(80, 167, 255), Color.rgb(12, 107, 215), Color.rgb(18, 57, 153),};
    theme.modifierKeyStops = new float[]{0.0f, 0.6f, 0.85f, 1.0f};
    theme.spaceBarColors = new int[]{Color.rgb(237, 247, 255), Color.rgb(202, 228, 248), Color.rgb(177, 206, 231), Color.rgb(155, 189, 219), Color.rgb(134, 200, 254),};
    theme.spaceBarStops = new float[]{0.0f, 0.25f, 0.5f, 0.75f, 1.0f,};

    // symbols
    theme.symbolTextColor = Color.rgb(169, 170, 172);
    theme.symbolShadowColor = Color.rgb(44, 46, 48);

    // keys
    theme.keyFillColors = new int[]{Color.rgb(216, 231, 244), Color.rgb(163, 196, 224), Color.rgb(144, 177, 206), Color.rgb(61, 101, 132),};
    theme.keyFillStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
    theme.keyShadowColor = Color.rgb(10, 55, 102);
    theme.keyPressedColors = new int[]{Color.rgb(28, 47, 58), Color.rgb(42, 78, 109), Color.rgb(65, 109, 147), Color.rgb(154, 187, 206),};
    theme.keyPressedStops = new float[]{0.0f, 0.2f, 0.8f, 1.0f};
    theme.keyBorderColor = Color.rgb(35, 66, 92);
    theme.candidateBorderColor = Color.rgb(88, 88, 88);
    theme.candidateShadowColor = Color.rgb(0, 0, 0);

    // function keys
    theme.functionKeyColors = new int[]{Color.rgb(237, 247, 255), Color.rgb(155, 189, 219), Color.rgb(134, 200, 254),};
    theme.functionKeyStops = new float[]{0.0f, 0.6f, 1.0f,};
    theme.functionKeyTextColor = Color.rgb(10, 55, 102);
    theme.spaceKeyColors = new int[]{Color.rgb(53, 162, 255), Color.rgb(29, 73, 182),};
    theme.spaceKeyStops = new float[]{0.0f, 1.0f};

    // symbol keys
    theme.symbolKeyColor = Color.rgb(10, 55, 102);
    theme.symbolKeyColors = new int[]{Color.rgb(242, 242, 242), Color.rgb(203, 203, 203), Color.rgb(174, 174, 174),};
    theme.symbolKeyStops = new float[]{0.0f, 0.6f, 1.0f,};
    theme.symbolKeyTextColor = Color.rgb(88, 88, 88);

    // special characters
    theme.enterKeyColors = new int[]{Color.rgb(237, 247, 255), Color.rgb(201, 220, 237), Color.rgb(155, 189, 219), Color.rgb(141, 193, 236), Color.rgb(134, 200, 254),};
    theme.enterKeyStops = new float[]{0.0f, 0.3f, 0.6f, 0.8f, 1.0f,};
    // Alternate positions for the same five enterKeyColors, shifting the three inner colors later:
    // 0.3 to 0.35, 0.6 to 0.7, 0.8 to 0.85.
    theme.enterKeyStopsAlt = new float[]{0.0f, 0.35f, 0.7f, 0.85f, 1.0f};
    theme.enterKeyTextColor = Color.rgb(10, 55, 102);

    theme.shiftKeyColors = new int[]{Color.rgb(124, 194, 255), Color.rgb(76, 134, 219), Color.rgb(29, 73, 182), Color.rgb(61, 97, 185), Color.rgb(91, 119, 188),};
    theme.shiftKeyStops = new float[]{0.0f, 0.35f, 0.6f, 0.8f, 1.0f,};

    // Assigned without a same-named stops array in this method.
    theme.pressedShiftColors = new int[]{Color.rgb(29, 73, 182), Color.rgb(53, 162, 255)};

    theme.candidateGradientStopsAlt = new float[]{0.0f, 1.0f};

    // Given as raw int literals rather than Color.rgb calls, so the alpha channel comes from the
    // literal itself instead of being forced to 255.
    theme.accentColor = -6710887;
    theme.paletteColors = new int[]{ -10395295, -14803426 };
    theme.newThemeFlag = false;
  }

  /**
   * Builds a theme that already holds the default palette by delegating to initColors.
   */
  public DefaultThemeColors()
  {
    initColors(this);
  }
}
