/*
 * Defines a fixed green theme by filling the inherited color, gradient and stop fields in its
 * constructor. It overrides no methods, so everything else comes from ThemeBase.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class GreenTheme extends ThemeBase {
	 public GreenTheme()
	 {
			// Chained assignments give both fields the same value.
			keyboardBackgroundColor = inputBackgroundColor = Color.rgb(0, 0, 0);
			keyTextColor = barColor = Color.rgb(255, 255, 255);
			keySecondaryTextColor = toolbarColor = Color.rgb(255, 255, 255);

			hintTextColor = panelColor = Color.rgb(0, 0, 0);
			candidateColor = Color.rgb(70, 77, 42);

			// The two colors blend from stop 0 to stop 1 across the candidate area.
			candidateGradientColors = new int[] { Color.rgb(250, 253, 236), Color.rgb(217, 231, 143) };
			candidateGradientStops = new float[] { 0f, 1f };
			modifierKeyTextColor = Color.rgb(46, 55, 0);
			candidateHighlightColor = 0;
			keyGradientColors = new int[] { Color.rgb(170, 202, 6), Color.rgb(115, 138, 0) };
			keyGradientStops = new float[] { 0f, 1f };
			keyPressedTextColor = Color.rgb(46, 55, 0);
			keyboardEdgeColor = 0;
			highlightColors = new int[] { Color.rgb(114, 206, 68), Color.rgb(26, 123, 42) };
			highlightStops = new float[] { 0f, 1f };
			highlightTextColor = Color.rgb(46, 55, 0);
			cursorColors = new int[] { Color.rgb(49, 48, 50), Color.rgb(49, 48, 50) };
			cursorStops = new float[] { 0f, 1f };
			cursorColor = Color.rgb(255, 255, 255);
			separatorColors = new int[] { Color.rgb(252, 254, 240), Color.rgb(218, 231, 150) };
			separatorStops = new float[] { 0f, 1f };
			symbolTextColor = Color.rgb(160, 170, 109);
			symbolShadowColor = Color.rgb(46, 48, 36);
			// Four colors pair with stops 0, 0.2, 0.8, 1: a 20% band at each end around a 60%
			// middle band.
			keyFillColors = new int[] { Color.rgb(247, 252, 217), Color.rgb(213, 242, 69),
					Color.rgb(179, 203, 61), Color.rgb(122, 140, 30) };
			keyFillStops = new float[] { 0f, 0.2f, 0.8f, 1f };
			keyShadowColor = Color.rgb(71, 85, 0);
			keyPressedColors = new int[] { Color.rgb(46, 48, 35), Color.rgb(73, 76, 54),
					Color.rgb(100, 105, 79), Color.rgb(173, 178, 148) };
			keyPressedStops = new float[] { 0f, 0.2f, 0.8f, 1f };
			keyBorderColor = Color.rgb(55, 66, 0);
			candidateBorderColor = Color.rgb(71, 85, 0);
			candidateShadowColor = Color.rgb(126, 143, 47);
			functionKeyColors = new int[] { Color.rgb(224, 255, 55), Color.rgb(146, 176, 0) };
			functionKeyStops = new float[] { 0f, 1f };
			functionKeyTextColor = Color.rgb(71, 85, 0);
			spaceKeyColors = new int[] { Color.rgb(114, 206, 68), Color.rgb(26, 123, 42) };
			spaceKeyStops = new float[] { 0f, 1f };
			symbolKeyColor = Color.rgb(71, 85, 0);
			// Same pair as candidateGradientColors.
			symbolKeyColors = new int[] { Color.rgb(250, 253, 236), Color.rgb(217, 231, 143) };
			symbolKeyStops = new float[] { 0f, 1f };
			symbolKeyTextColor = Color.rgb(71, 85, 0);
			enterKeyColors = new int[] { Color.rgb(224,255,55), Color.rgb(146,176,0) };
			enterKeyStops = new float[] { 0f, 1f };
			enterKeyStopsAlt = new float[] { 0f, 1f };
			enterKeyTextColor = Color.rgb(71,85,0);

			shiftKeyColors = new int[] { Color.rgb(114, 206, 68), Color.rgb(26, 123, 42) };
			shiftKeyStops = new float[] { 0f, 1f };
			// Holds the shiftKeyColors pair in reverse order.
			pressedShiftColors = new int[] {  Color.rgb(26, 123, 42), Color.rgb(114, 206, 68) };
			candidateGradientStopsAlt = new float[] { 0f, 1f };
			modifierKeyColors = new int[] { Color.rgb(112, 204, 67), Color.rgb(104, 198, 57),
					Color.rgb(37, 133, 45), Color.rgb(28, 125, 43) };
			modifierKeyStops = new float[] { 0f, 0.6f, 0.85f, 1f };

			spaceBarColors = new int[] { Color.rgb(224,255,55), Color.rgb(146,176,0) };
			spaceBarStops = new float[] { 0f, 1f };

			// These are raw signed ARGB ints rather than Color.rgb calls.
			accentColor = -6240248;
			paletteColors = new int[] { -5584378, -9207296 };
			newThemeFlag = false;

	 }
}
