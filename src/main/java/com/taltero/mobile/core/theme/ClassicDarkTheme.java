/*
 * Defines a dark theme by assigning every colour field directly instead of going through
 * ThemeApplier, which lets it use multi-stop gradients. Each colours array is paired with a stops
 * array of ascending positions from 0 to 1. Several arrays reuse the colours of another. The
 * constructor does not assign fields that ThemeApplier.apply fills, such as defaultTextColor,
 * pressedKeyColor, candidateFillColors, accentTextColor, popupTextColor and
 * candidateHighlightTextColor.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class ClassicDarkTheme extends ThemeBase {
	 public ClassicDarkTheme() {
	        this.inputBackgroundColor = Color.rgb(0, 0, 0);
	        this.keyboardBackgroundColor = Color.rgb(0, 0, 0);
	        this.barColor = Color.rgb(255, 255, 255);
	        this.keyTextColor = Color.rgb(255, 255, 255);
	        this.toolbarColor = Color.rgb(255, 255, 255);
	        this.keySecondaryTextColor = Color.rgb(255, 255, 255);
	        this.panelColor = Color.rgb(0, 0, 0);
	        this.hintTextColor = Color.rgb(0, 0, 0);
	        this.candidateColor = Color.rgb(55, 55, 55);
	        // With stops at 0, .6 and 1, the first colour blends into the second over 60% of the
	        // length and into the third over the last 40%. Keep one stop per colour, in ascending
	        // order.
	        this.candidateGradientColors = new int[] { Color.rgb(237, 239, 247), Color.rgb(186, 190, 211), Color.rgb(152, 159, 195) };
	        this.candidateGradientStops = new float[] { 0f, .6f, 1f };
	        this.modifierKeyTextColor = Color.rgb(0, 0, 0);
	        this.candidateHighlightColor = Color.rgb(215, 216, 222);
	        this.keyGradientColors = new int[] { Color.rgb(85, 90, 114), Color.rgb(47, 53, 78), Color.rgb(31, 41, 70) };
	        this.keyGradientStops = new float[] { 0f, .6f, 1f };
	        this.keyPressedTextColor = Color.rgb(0, 0, 0);
	        this.keyboardEdgeColor = Color.rgb(64,65,74);
	        this.highlightColors = new int[] { Color.rgb(100, 81, 201), Color.rgb(0, 33, 90) };
	        this.highlightStops = new float[] { 0f, 1f };
	        this.highlightTextColor = Color.rgb(0, 0, 0);
	        // The two cursor colours are identical, so this gradient renders as a flat fill.
	        this.cursorColors = new int[] { Color.rgb(49, 48, 50), Color.rgb(49, 48, 50)} ;
	        this.cursorStops = new float[] { 0f, 1f };
	        this.cursorColor = Color.rgb(255, 255, 255);
	        this.separatorColors = new int[] { Color.rgb(238, 239, 245), Color.rgb(228, 230, 240), Color.rgb(216, 218, 231) };
	        this.separatorStops = new float[] { 0f, .5f, 1f };
	        this.symbolTextColor = Color.rgb(169, 169,172);
	        this.symbolShadowColor = Color.rgb(46,46,46);
	        
	        // Stops at 0, 0.2, 0.8 and 1 give a thin band at each edge and a long middle blend
	        // from the second colour to the third.
	        keyFillColors = new int[] { Color.rgb(229, 229, 244), Color.rgb(154, 183, 241), Color.rgb(131, 154, 202), Color.rgb(42, 76, 146)};
			keyFillStops = new float[] { 0f, 0.2f, 0.8f, 1f };
			keyShadowColor = Color.rgb(23, 32, 49);
			keyPressedColors = new int[] { Color.rgb(36, 46, 66), Color.rgb(69, 83, 109), Color.rgb(106, 106, 140), Color.rgb(169, 169, 201)};
			keyPressedStops = new float[] { 0f, 0.2f, 0.8f, 1f};
			keyBorderColor = Color.rgb(0, 33, 90);
			candidateBorderColor = Color.rgb(88, 88, 88);
			candidateShadowColor = Color.rgb(0, 0, 0);
			
			functionKeyColors = new int[] { Color.rgb(231, 229, 244), Color.rgb(139, 157, 193), Color.rgb(154, 183, 241)};
			functionKeyStops =  new float[] { 0f, 0.6f, 1f };
			functionKeyTextColor = Color.rgb(23, 32, 49);
			// These are the same two colours as highlightColors, in the same order.
			spaceKeyColors = new int[] { Color.rgb(100, 81, 201), Color.rgb(0, 33, 90)};
			spaceKeyStops = new float[] { 0f, 1f };
			symbolKeyColor = Color.rgb(23, 32, 49);
			// These are the same three colours as candidateGradientColors.
			symbolKeyColors = new int[] { Color.rgb(237, 239, 247), Color.rgb(186, 190, 211), Color.rgb(152, 159, 195) };
			symbolKeyStops =  new float[] { 0f, 0.6f, 1f };
			symbolKeyTextColor = Color.rgb(88, 88, 88);
			
			// These are the same three colours as functionKeyColors.
			enterKeyColors = new int[] { Color.rgb(231, 229, 244), Color.rgb(139, 157, 193), Color.rgb(154, 183, 241) };
			enterKeyStops =  new float[] { 0f, 0.6f, 1f };
			// The alternative stop set moves the middle enter-key colour from 0.6 to 0.7, which
			// lengthens the first blend.
			enterKeyStopsAlt = new float[] { 0f, 0.7f, 1f };
			enterKeyTextColor = Color.rgb(23, 32, 49);
			
			// Five colours need five stops, so adding a colour here means adding a stop in
			// shiftKeyStops too.
			shiftKeyColors = new int[] { Color.rgb(125, 119, 243), Color.rgb(39, 39, 130), Color.rgb(0, 33, 90), Color.rgb(48, 74, 129), Color.rgb(54, 115, 198) };
			shiftKeyStops = new float[] { 0f, 0.35f, 0.6f, 0.8f, 1f };
			// These are the colours of spaceKeyColors and highlightColors in reverse
			// order.
			pressedShiftColors = new int[] { Color.rgb(0, 33, 90), Color.rgb(100, 81, 201)};
			candidateGradientStopsAlt = new float[] { 0f, 1f };
			modifierKeyColors = new int[] { Color.rgb(133, 114, 232), Color.rgb(101, 81, 201), Color.rgb(1, 49, 132), Color.rgb(0, 33, 90)};
			modifierKeyStops = new float[] { 0f, 0.60f, 0.85f, 1f };
			
			// Five colours spaced at even quarter steps.
			spaceBarColors = new int[] { Color.rgb(231, 229, 244), Color.rgb(208, 206, 234), Color.rgb(173, 180, 211), Color.rgb(139, 157, 193), Color.rgb(154, 183, 241) };
			spaceBarStops = new float[] { 0f, 0.25f, 0.5f, 0.75f, 1f };
			
			// The leading ff in these hex ARGB literals means full opacity.
			accentColor = 0xff656f8d;
			// 0xff555a72 is rgb(85, 90, 114) and 0xff1f2946 is rgb(31, 41, 70), which are the
			// first and last keyGradientColors.
			paletteColors = new int[] { 0xff555a72, 0xff1f2946 };
			// This is false here, whereas ThemeApplier.apply sets it to true for every theme built
			// from a palette.
			newThemeFlag = false;
	 }
}
