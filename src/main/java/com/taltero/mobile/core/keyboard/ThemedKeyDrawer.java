/*
 * Draws key backgrounds from the current theme. Each create*Style method starts from a shared base
 * spec and fills a KeyboardLayoutState.KeyPositionData with the colors for one key style.
 * drawBackground later reads that spec back and picks fill, border and shadow colors depending on
 * whether the key is a toggled switch, has a label, or neither. Scratch paint and rect objects,
 * along with iconBottomOffset, are reused across draw calls.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.theme.ThemeApplier;
import com.taltero.mobile.core.theme.ThemeBase;

final class ThemedKeyDrawer extends KeyDrawer {

	/**
	 * Tints icons by multiplying with the theme's shadow color on dark themes, or with its first
	 * pressed color otherwise.
	 */
	private final PorterDuffColorFilter pressedFilter;
	private final PorterDuffColorFilter normalFilter;
	private final Paint keyPaint = new Paint();
	/**
	 * Scratch rectangle, so the insets applied while drawing leave the caller's rect unchanged.
	 */
	private final RectF keyRect2 = new RectF();
	/**
	 * Distance from the key's bottom to its icon's bottom. It is kept across calls and updated
	 * only when a switch button has an icon.
	 */
	private int iconBottomOffset;

	ThemedKeyDrawer(Resources resources, ThemeBase theme, boolean showLabels, boolean isTablet) {
		super(resources, theme, showLabels, isTablet);
		int shadowColor = this.theme.isDark() ? theme.symbolShadowColor : theme.keyPressedColors[0];
		pressedFilter = new PorterDuffColorFilter(shadowColor, PorterDuff.Mode.MULTIPLY);
		normalFilter = new PorterDuffColorFilter(ThemeApplier.GREY, PorterDuff.Mode.MULTIPLY);
		iconBottomOffset = 0;
	}

	private KeyboardLayoutState.KeyPositionData newColorSpec() {
		KeyboardLayoutState.KeyPositionData spec = new KeyboardLayoutState.KeyPositionData();
		// Shared defaults: intTargets and floatTargets give the fill for labelled keys and
		// intCapacity gives their border; each style then overrides what it needs.
		spec.intTargets = theme.highlightColors;
		spec.floatTargets = theme.highlightStops;
		spec.intCapacity = theme.highlightTextColor;
		spec.height = theme.keySecondaryTextColor;
		spec.spacing = Color.argb(200, 100, 100, 100);
		return spec;
	}

	@Override
	protected KeyboardLayoutState createHeadStyle() {
		KeyboardLayoutState.KeyPositionData spec = newColorSpec();
		spec.width = -1;
		// The same fixed two-color array serves both labelled and unlabelled fills, so head keys
		// look the same either way.
		spec.intTargets = spec.intKeys = new int[] { 0xff313032, 0xff313032 };
		return spec;
	}

	@Override
	protected KeyboardLayoutState createNormalStyle() {
		KeyboardLayoutState.KeyPositionData spec = newColorSpec();
		spec.width = theme.isDark() ? theme.keySecondaryTextColor : theme.keyboardBackgroundColor;
		spec.intKeys = theme.candidateGradientColors;
		spec.floatKeys = theme.candidateGradientStops;
		spec.intCount = theme.modifierKeyTextColor;
		spec.floatCount = theme.candidateHighlightColor;
		return spec;
	}

	@Override
	protected KeyboardLayoutState createSpecialStyle() {
		KeyboardLayoutState.KeyPositionData spec = newColorSpec();
		spec.width = theme.keySecondaryTextColor;
		spec.intKeys = theme.keyGradientColors;
		spec.floatKeys = theme.keyGradientStops;
		spec.intCount = theme.keyPressedTextColor;
		spec.floatCount = theme.keyboardEdgeColor;
		return spec;
	}

	@Override
	protected KeyboardLayoutState createSwitchStyle() {
		KeyboardLayoutState.KeyPositionData spec = newColorSpec();
		spec.width = theme.keyboardBackgroundColor;
		spec.intKeys = theme.keyFillColors;
		spec.floatKeys = theme.keyFillStops;
		spec.intCapacity = theme.keyShadowColor;
		spec.intCount = theme.keyShadowColor;
		// Under the new theme, switch keys use grey and the theme's pressed colors instead of the
		// fill-based defaults.
		if (theme.isNewTheme()) {
			spec.width = ThemeApplier.GREY;
			spec.spacing = ThemeApplier.GREY;
			spec.height = theme.isDark() ? theme.symbolShadowColor : theme.keyPressedColors[0];
			spec.intCapacity = theme.pressedKeyColor;
			spec.intCount = theme.pressedKeyColor;
		}
		return spec;
	}

	@Override
	protected KeyboardLayoutState createSymbolStyle() {
		KeyboardLayoutState.KeyPositionData spec = newColorSpec();
		spec.width = theme.cursorColor;
		spec.intKeys = theme.cursorColors;
		spec.floatKeys = theme.cursorStops;
		if (theme.isNewTheme()) {
			spec.intCount = theme.keyPressedTextColor;
			spec.intTargets = theme.highlightColors;
			spec.intCapacity = theme.highlightTextColor;
			if (theme.isDark()) {
				spec.width = theme.keyGradientColors[0];
			}
		}
		return spec;
	}

	@Override
	protected KeyboardLayoutState createTabStyle() {
		KeyboardLayoutState.KeyPositionData spec = newColorSpec();
		spec.width = theme.keyboardBackgroundColor;
		spec.intKeys = theme.keyFillColors;
		spec.floatKeys = theme.keyFillStops;
		spec.intCount = theme.keyShadowColor;
		if (theme.isNewTheme()) {
			if (theme.isDark()) {
				spec.width = theme.symbolShadowColor;
			}
			spec.intCount = theme.pressedKeyColor;
		}
		return spec;
	}

	@Override
	protected ColorFilter createColorFilter(AtokKey key) {
		// A filter applies only to switch keys that have an icon under the new theme; pressed or
		// flick-enabled keys get pressedFilter, and every other case returns null.
		if (!theme.isNewTheme()) {
			return null;
		}
		if (!isSwitch(key)) {
			return null;
		}
		if (key.icon == null) {
			return null;
		}
		return key.pressed || key.flickEnabled ? pressedFilter : normalFilter;
	}

	@Override
	protected void drawBackground(Canvas canvas, AtokKey key, RectF rect, int radius, KeyboardLayoutState layoutState,
			boolean showLabels) {
		KeyboardLayoutState.KeyPositionData spec = (KeyboardLayoutState.KeyPositionData) layoutState;
		Paint paint = measurePaint;
		Paint borderPaint = keyPaint;
		RectF rectCopy = keyRect2;
		int[] fillColors;
		float[] fillStops;
		int borderColor;
		int shadowColor;
		rectCopy.set(rect);
		boolean isToggled = isToggledSwitch(key);
		boolean hasLabel = hasLabel(key, showLabels);
		boolean isNewTheme = theme.isNewTheme();
		boolean isButton = isSwitch(key) && isNewTheme;
		boolean isDark = theme.isDark();
		// A toggled switch uses the theme's pressed fill with intCount and floatCount. A labelled
		// key uses the intTargets set with intCapacity and floatCapacity, and any other key uses
		// the intKeys set with intCount and floatCount.
		if (isToggled) {
			fillColors = theme.keyPressedColors;
			fillStops = theme.keyPressedStops;
			borderColor = spec.intCount;
			shadowColor = spec.floatCount;
		} else if (hasLabel) {
			fillColors = spec.intTargets;
			fillStops = spec.floatTargets;
			borderColor = spec.intCapacity;
			shadowColor = spec.floatCapacity;
		} else {
			fillColors = spec.intKeys;
			fillStops = spec.floatKeys;
			borderColor = spec.intCount;
			shadowColor = spec.floatCount;
		}
		// Normal-style keys take the candidate border; in a light new theme, untoggled unlabelled
		// ones also take the candidate fill.
		if (key.style == KeyType.NORMAL && isNormalKey(key)) {
			borderColor = theme.candidateBorderColor;
			if (isNewTheme) {
				if (!isToggled && !hasLabel && !isDark) {
					fillColors = theme.candidateFillColors;
				}
			}
		}
		// New themes use a flat fill of the first color. Old themes use a vertical gradient unless
		// plainText is set, in which case a toggled key uses the third color, so its fill array
		// needs at least three entries.
		if (isNewTheme) {
			paint.setColor(fillColors[0]);
		} else if (!plainText) {
			Shader shader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, fillColors, fillStops, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		} else if (isToggled) {
			paint.setColor(fillColors[2]);
		} else {
			paint.setColor(fillColors[0]);
		}
		borderPaint.setColor(borderColor);
		// icon id 9 keys are drawn with rounded corners like the special keys
		if (isSpecialKey(key) || key.iconId == 9) {
			// Under the new theme, icon id 9 keys skip the outer border ring. Otherwise the border
			// is drawn and the rect shrinks by one pixel, then an optional shadow ring shrinks it
			// by one more before the fill.
			if (key.iconId == 9 && isNewTheme) {
				if (isDark) {
					paint.setColor(theme.keyGradientColors[0]);
				}
			} else {
				canvas.drawRoundRect(rectCopy, radius, radius, borderPaint);
				CompatUtils.shrinkRectByOne(rectCopy);
			}
			if (!plainText && shadowColor != 0) {
				borderPaint.setColor(shadowColor);
				canvas.drawRoundRect(rectCopy, radius, radius, borderPaint);
				CompatUtils.shrinkRectByOne(rectCopy);
			}
			canvas.drawRoundRect(rectCopy, radius, radius, paint);
		} else if (isButton) {
			// New-theme switch buttons: the whole rect is filled with the spec's first intKeys
			// color, then a one-pixel top line is drawn in the border color, followed by either a
			// bottom strip or a bottom line.
			borderPaint.setColor(spec.intKeys[0]);
			canvas.drawRect(rectCopy, borderPaint);
			Rect iconBounds = null;
			if (key.icon != null) {
				iconBounds = computeIconBounds(key.icon.getCurrent(), key, new Rect((int) rect.left, (int) rect.top, (int) rect.right,
						(int) rect.bottom));
				iconBottomOffset = (int) (rectCopy.bottom - iconBounds.bottom);
			}
			int actualStrokeColor = borderPaint.getColor();
			float originalBottom = rectCopy.bottom;
			borderPaint.setColor(borderColor);
			rectCopy.bottom = rectCopy.top + 1;
			canvas.drawRect(rectCopy, borderPaint);
			borderPaint.setColor(actualStrokeColor);
			rectCopy.bottom = originalBottom;
			if (isToggled) {
				// The strip is 4 × density tall unless a positive icon offset is smaller. At
				// density 3 it is 12, but an offset of 8 gives 8, so the strip's top meets the
				// icon's bottom.
				int shadowAreaHeight = density * 4;
				if (shadowAreaHeight > iconBottomOffset && iconBottomOffset > 0) {
					rectCopy.top = originalBottom - iconBottomOffset;
				} else {
					rectCopy.top = originalBottom - shadowAreaHeight;
				}
				canvas.drawRect(rectCopy, paint);
			} else {
				borderPaint.setColor(borderColor);
				rectCopy.top = rectCopy.bottom - 1;
				canvas.drawRect(rectCopy, borderPaint);
			}
			// The icon area is repainted in the button color, so the strip never shows behind the
			// icon.
			if (iconBounds != null) {
				rectCopy.set(iconBounds);
				paint.setColor(spec.intKeys[0]);
				canvas.drawRect(rectCopy, paint);
			}
		} else {
			// Other keys get a square border with the fill inset by one pixel.
			canvas.drawRect(rectCopy, borderPaint);
			CompatUtils.shrinkRectByOne(rectCopy);
			canvas.drawRect(rectCopy, paint);
		}
	}
}
