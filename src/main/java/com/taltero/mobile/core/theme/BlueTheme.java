/*
 * Defines a fixed dark theme. Every color, gradient and stop field is set once in the constructor.
 * The theme reports itself as transparent and image-based, so its keyboard background comes from a
 * bundled drawable rather than a plain fill. loadBitmap decodes that drawable on first use and
 * caches it in themeBitmap, tagged by the resource id it came from, so later calls return the same
 * Bitmap.
 */
package com.taltero.mobile.core.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.justsystems.atokmobile.pv.service.R;

class BlueTheme extends ThemeBase {
	/**
	 * -1 never matches a real resource id, so the first loadBitmap call always decodes.
	 */
	private int bitmapResId = -1; 
	/**
	 * Cached decoded background, owned by this theme, which recycles it before replacing it.
	 */
	private Bitmap themeBitmap;
	
	BlueTheme() {
		// Chained assignments give both fields the same value; here both backgrounds are black.
		keyboardBackgroundColor = inputBackgroundColor = Color.rgb(0,0,0);
		keyTextColor = barColor = Color.rgb(255,255,255);
		keySecondaryTextColor = toolbarColor = Color.rgb(255,255,255);

		hintTextColor = panelColor = Color.rgb(0,0,0);		
		candidateColor = Color.rgb(44,44,44);

		candidateGradientColors = new int[] { Color.rgb(140, 140, 140), Color.rgb(73, 73, 73) };
		candidateGradientStops = new float[] { 0f, 1f };
		modifierKeyTextColor = Color.rgb(0,0,0);
		// An ARGB value of 0 has zero alpha, so this color draws as fully transparent.
		candidateHighlightColor = 0;
		keyGradientColors = new int[] { Color.rgb(75, 75, 75), Color.rgb(18, 18, 18) };
		keyGradientStops = new float[] { 0f, 1f };
		keyPressedTextColor = Color.rgb(0,0,0);
		keyboardEdgeColor = 0;
		highlightColors = new int[] { Color.rgb(114, 153, 211), Color.rgb(41, 64, 100) };
		highlightStops = new float[] { 0f, 1f };
		highlightTextColor = Color.rgb(0,0,0);
		cursorColors = new int[] { Color.rgb(49, 48, 50), Color.rgb(49, 48, 50) };				
		cursorStops = new float[] { 0f, 1f };
		cursorColor = Color.rgb(255,255,255);
		separatorColors = new int[] { Color.rgb(232, 232, 232), Color.rgb(186, 186, 186)};
		separatorStops = new float[] { 0f, 1f };
		symbolTextColor = Color.rgb(174,174,174);
		symbolShadowColor = Color.rgb(45,45,45);
		// Each colors array pairs with a stops array of the same length; the four stops 0, 0.2,
		// 0.8, 1 give two 20% end bands around a 60% middle band.
		keyFillColors = new int[] { Color.rgb(246, 246, 246), Color.rgb(214, 214, 214), Color.rgb(192, 192, 192), Color.rgb(139, 139, 139) };
		keyFillStops = new float[] { 0f, 0.2f, 0.8f, 1f };
		keyShadowColor = Color.rgb(56,68,85);
		keyPressedColors = new int[] { Color.rgb(33, 35, 40), Color.rgb(66, 70, 75), Color.rgb(99, 105, 114), Color.rgb(160, 168, 181) };
		keyPressedStops = new float[] { 0f, 0.2f, 0.8f, 1f };
		keyBorderColor = Color.rgb(0,0,0);
		candidateBorderColor = Color.rgb(0,0,0);
		candidateShadowColor = Color.rgb(0,0,0);
		functionKeyColors = new int[] { Color.rgb(238,238,238), Color.rgb(187,187,187) };
		functionKeyStops = new float[] { 0f, 1f };
		functionKeyTextColor = Color.rgb(56,68,85);
		spaceKeyColors = new int[] { Color.rgb(114,153,211), Color.rgb(41,64,100) };
		spaceKeyStops = new float[] { 0f, 1f };
		symbolKeyColor = Color.rgb(56,68,85);
		// Same gradient as candidateGradientColors.
		symbolKeyColors = new int[] { Color.rgb(140, 140, 140), Color.rgb(73, 73, 73) };
		symbolKeyStops = new float[] { 0f, 1f };
		symbolKeyTextColor = Color.rgb(0,0,0);
		enterKeyColors = new int[] { Color.rgb(238,238,238), Color.rgb(187,187,187) };
		enterKeyStops = new float[] { 0f, 1f };
		enterKeyStopsAlt = new float[] { 0f, 1f };
		enterKeyTextColor = Color.rgb(56,68,85);
		shiftKeyColors = new int[] { Color.rgb(114,153,211), Color.rgb(41,64,100) };
		shiftKeyStops = new float[] { 0f, 1f };
		// Holds the shiftKeyColors pair in reverse order, so this gradient runs the opposite way.
		pressedShiftColors = new int[] {  Color.rgb(41,64,100), Color.rgb(114,153,211) };
		candidateGradientStopsAlt = new float[] { 0f, 1f };
		modifierKeyColors = new int[] { Color.rgb(138, 174, 227), Color.rgb(108, 145, 201), Color.rgb(65, 92, 135), Color.rgb(33, 54, 87) };
		modifierKeyStops = new float[] { 0f, 0.6f, 0.85f, 1f };		
		spaceBarColors = new int[] { Color.rgb(238,238,238), Color.rgb(187,187,187) };
		spaceBarStops = new float[] { 0f, 1f };
		
		// These are raw signed ARGB ints rather than Color.rgb calls.
		accentColor = -869257168;
		paletteColors = new int[] { -3355444, -3355444 };
	}
	
	@Override
	public boolean isTransparent() {
		return true;
	}
	
	@Override
	public boolean isImageBased() {
		return true;
	}

	@Override
	public Bitmap loadBitmap(Context context) {
		// Decoding happens only when the cached id differs from the wanted one; once they match,
		// the cached bitmap is returned unchanged.
		if (R.drawable.custom1_kbd_bg != bitmapResId ){
			if (null != themeBitmap) {
				// Recycling frees the old pixels, so a bitmap returned by an earlier call must not
				// be drawn after a reload.
				themeBitmap.recycle();
				themeBitmap = null;
			}
            bitmapResId = R.drawable.custom1_kbd_bg;
            // Null options decode at full size with default settings; if decoding returns null,
            // the id is already recorded, so later calls return null too.
            themeBitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResId, null);
        }
		return themeBitmap;
	}
}
