package com.taltero.mobile.core.theme;

import android.graphics.Color;

/**
 * Fixed color set of the green built-in theme. Each color array below has the same length as its
 * stops array, and its stops rise from 0 to 1.
 */
final class GreenTheme extends ThemeBase {
	 public GreenTheme()
	 {
			// Each base field and its working copy start with the same value.
			baseInputBackgroundColor = inputBackgroundColor = Color.rgb(0, 0, 0);
			baseBarColor = barColor = Color.rgb(255, 255, 255);
			baseToolbarColor = toolbarColor = Color.rgb(255, 255, 255);

			basePanelColor = panelColor = Color.rgb(0, 0, 0);
			frameColor = Color.rgb(70, 77, 42);

			keyTopColors = new int[] { Color.rgb(250, 253, 236), Color.rgb(217, 231, 143) };
			keyTopStops = new float[] { 0f, 1f };
			keyTopTextColor = Color.rgb(46, 55, 0);
			// A color of 0 is fully transparent.
			keyTopTextShadowColor = 0;
			pressedKeyTopColors = new int[] { Color.rgb(170, 202, 6), Color.rgb(115, 138, 0) };
			pressedKeyTopStops = new float[] { 0f, 1f };
			pressedKeyTopTextColor = Color.rgb(46, 55, 0);
			pressedKeyTopTextShadowColor = 0;
			selectedKeyTopColors = new int[] { Color.rgb(114, 206, 68), Color.rgb(26, 123, 42) };
			selectedKeyTopStops = new float[] { 0f, 1f };
			selectedKeyTopTextColor = Color.rgb(46, 55, 0);
			popupColors = new int[] { Color.rgb(49, 48, 50), Color.rgb(49, 48, 50) };
			popupStops = new float[] { 0f, 1f };
			popupTextColor = Color.rgb(255, 255, 255);
			candidateBarColors = new int[] { Color.rgb(252, 254, 240), Color.rgb(218, 231, 150) };
			candidateBarStops = new float[] { 0f, 1f };
			candidateDividerColor = Color.rgb(160, 170, 109);
			candidateTextColor = Color.rgb(46, 48, 36);
			keyFillColors = new int[] { Color.rgb(247, 252, 217), Color.rgb(213, 242, 69),
					Color.rgb(179, 203, 61), Color.rgb(122, 140, 30) };
			// Four stops: the middle two colors sit at 20% and 80%, so the flat middle band spans
			// 60% of the key.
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
			actionKeyColors = new int[] { Color.rgb(114, 206, 68), Color.rgb(26, 123, 42) };
			actionKeyStops = new float[] { 0f, 1f };
			symbolKeyColor = Color.rgb(71, 85, 0);
			symbolKeyColors = new int[] { Color.rgb(250, 253, 236), Color.rgb(217, 231, 143) };
			symbolKeyStops = new float[] { 0f, 1f };
			symbolKeyTextColor = Color.rgb(71, 85, 0);
			enterKeyColors = new int[] { Color.rgb(224,255,55), Color.rgb(146,176,0) };
			enterKeyStops = new float[] { 0f, 1f };
			enterKeyStopsAlt = new float[] { 0f, 1f };
			enterKeyTextColor = Color.rgb(71,85,0);

			shiftKeyColors = new int[] { Color.rgb(114, 206, 68), Color.rgb(26, 123, 42) };
			shiftKeyStops = new float[] { 0f, 1f };
			// The shift colors in reverse order, so the gradient flips when the key is pressed.
			pressedShiftColors = new int[] {  Color.rgb(26, 123, 42), Color.rgb(114, 206, 68) };
			candidateGradientStopsAlt = new float[] { 0f, 1f };
			modifierKeyColors = new int[] { Color.rgb(112, 204, 67), Color.rgb(104, 198, 57),
					Color.rgb(37, 133, 45), Color.rgb(28, 125, 43) };
			// The upper two colors cover the first 60%, and the lower two the last 15%.
			modifierKeyStops = new float[] { 0f, 0.6f, 0.85f, 1f };

			spaceBarColors = new int[] { Color.rgb(224,255,55), Color.rgb(146,176,0) };
			spaceBarStops = new float[] { 0f, 1f };

			// Packed ARGB ints written in decimal.
			accentColor = -6240248;
			paletteColors = new int[] { -5584378, -9207296 };
			newThemeFlag = false;

	 }
}
