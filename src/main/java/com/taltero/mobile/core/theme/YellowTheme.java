/*
 * Defines a yellow and orange theme by assigning each colour field directly rather than through
 * ThemeApplier. Every gradient here has two colours at stops 0 and 1, except the four-colour key
 * fill, pressed and modifier gradients. Many arrays reuse the colours of another. It sets
 * newThemeFlag to false and does not assign the fields that apply fills, such as defaultTextColor,
 * pressedKeyColor and popupTextColor.
 */
package com.taltero.mobile.core.theme;

import android.graphics.Color;

final class YellowTheme extends ThemeBase {
	 public YellowTheme() {
	        this.inputBackgroundColor = Color.rgb(0, 0, 0);
	        this.keyboardBackgroundColor = Color.rgb(0, 0, 0);
	        this.barColor = Color.rgb(255, 255, 255);
	        this.keyTextColor = Color.rgb(255, 255, 255);
	        this.toolbarColor = Color.rgb(255, 255, 255);
	        this.keySecondaryTextColor = Color.rgb(255, 255, 255);
	        this.panelColor = Color.rgb(0, 0, 0);
	        this.hintTextColor = Color.rgb(0, 0, 0);
	        this.candidateColor = Color.rgb(102, 68, 0);
	        this.candidateGradientColors = new int[] { Color.rgb(255, 240, 166), Color.rgb(243, 213, 62) };
	        this.candidateGradientStops = new float[] { 0f, 1f };
	        this.modifierKeyTextColor = Color.rgb(78, 59, 0);
	        // Color.TRANSPARENT is 0, the same value ThemeApplier.apply writes to
	        // candidateHighlightColor and keyboardEdgeColor.
	        this.candidateHighlightColor = Color.TRANSPARENT;
	        this.keyGradientColors = new int[] { Color.rgb(255, 156, 60), Color.rgb(211, 105, 0) };
	        this.keyGradientStops = new float[] { 0f, 1f };
	        this.keyPressedTextColor = Color.rgb(78, 59, 0);
	        this.keyboardEdgeColor = Color.TRANSPARENT;
	        this.highlightColors = new int[] { Color.rgb(255, 85, 0), Color.rgb(148, 49, 0) };
	        this.highlightStops = new float[] { 0f, 1f };
	        this.highlightTextColor = Color.rgb(78, 59, 0);
	        this.cursorColors = new int[] { Color.rgb(49, 48, 50), Color.rgb(49, 48, 50)} ;
	        this.cursorStops = new float[] { 0f, 1f };
	        this.cursorColor = Color.rgb(255, 255, 255);
	        this.separatorColors = new int[] { Color.rgb(249, 249, 183), Color.rgb(247, 247, 90) };
	        this.separatorStops = new float[] { 0f, 1f };
	        this.symbolTextColor = Color.rgb(157, 157,0);
	        this.symbolShadowColor = Color.rgb(50,50,24);
	        
	        // Stops at 0, 0.2, 0.8 and 1 keep the pale first colour and the dark last colour as
	        // thin edges around a long middle blend.
	        keyFillColors = new int[] { Color.rgb(255, 253, 201), Color.rgb(252, 244, 0), Color.rgb(237, 187, 14), Color.rgb(213, 143, 22)};
			keyFillStops = new float[] { 0f, 0.2f, 0.8f, 1f };
			keyShadowColor = Color.rgb(85, 68, 0);
			// These run from dark to light, the opposite direction to keyFillColors, so a pressed
			// key looks inverted.
			keyPressedColors = new int[] { Color.rgb(48, 46, 35), Color.rgb(85, 78, 50), Color.rgb(125, 112, 61), Color.rgb(178, 172, 148)};
			keyPressedStops = new float[] { 0f, 0.2f, 0.8f, 1f};
			keyBorderColor = Color.rgb(66, 55, 0);
			
			candidateBorderColor = Color.rgb(85, 68, 0);
			candidateShadowColor = Color.rgb(149, 124, 0);
			
			functionKeyColors = new int[] { Color.rgb(255, 246, 0), Color.rgb(238, 190, 0)};
			functionKeyStops =  new float[] { 0f, 1f };
			functionKeyTextColor = Color.rgb(85, 68, 0);
			// spaceKeyColors, highlightColors and shiftKeyColors all hold the same two oranges,
			// (255, 85, 0) and (148, 49, 0).
			spaceKeyColors = new int[] { Color.rgb(255, 85, 0), Color.rgb(148, 49, 0)};
			spaceKeyStops = new float[] { 0f, 1f };
			symbolKeyColor = Color.rgb(85, 68, 0);
			// These are the same two colours as candidateGradientColors.
			symbolKeyColors = new int[] { Color.rgb(255, 240, 166), Color.rgb(243, 213, 62) };
			symbolKeyStops =  new float[] { 0f, 1f };
			symbolKeyTextColor = Color.rgb(85, 68, 0);
			
			enterKeyColors = new int[] { Color.rgb(255, 246, 0), Color.rgb(238, 190, 0) };
			enterKeyStops =  new float[] { 0f, 1f };
			// These match enterKeyStops, so the alternative stop set draws the enter key the same
			// way.
			enterKeyStopsAlt = new float[] { 0f, 1f };
			enterKeyTextColor = Color.rgb(85, 68, 0);
			
			shiftKeyColors = new int[] { Color.rgb(255, 85, 0), Color.rgb(148, 49, 0)};
			shiftKeyStops = new float[] { 0f, 1f };
			// This is shiftKeyColors in reverse order, which flips the gradient while shift is
			// pressed.
			pressedShiftColors = new int[] { Color.rgb(148, 49, 0), Color.rgb(255, 85, 0)};
			
			candidateGradientStopsAlt = new float[] { 0f, 1f };
			modifierKeyColors = new int[] { Color.rgb(254, 85, 0), Color.rgb(210, 70, 0), Color.rgb(151, 50, 0), Color.rgb(135, 45, 0)};
			modifierKeyStops = new float[] { 0f, 0.60f, 0.85f, 1f };
			
			// These are the same two yellows as functionKeyColors and enterKeyColors.
			spaceBarColors = new int[] { Color.rgb(255, 246, 0), Color.rgb(238, 190, 0)};
			spaceBarStops = new float[] { 0f, 1f };
			accentColor = 0xfff89840;
			// 0xffff9c3c is rgb(255, 156, 60), which is the first of keyGradientColors; the ff
			// prefix makes both colours opaque.
			paletteColors = new int[] { 0xffff9c3c, 0xffd36946 };
			// This is false here, whereas ThemeApplier.apply sets it to true for every
			// palette-built theme.
			newThemeFlag = false;

	 }
}
