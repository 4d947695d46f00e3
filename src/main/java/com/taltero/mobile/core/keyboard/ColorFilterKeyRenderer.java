/*
 * Draws keyboard keys as flat fills and outlines, and tints key icons with a multiply-mode color
 * filter built from the theme's keyboard background color. The constructor builds two filters
 * once: one with the full background color and one with the same RGB at alpha 100. Every
 * create*Style method yields the same OffsetInfo color set, except the switch style, which swaps
 * in the translucent background color under a new theme. drawBackground reads those colors back:
 * under a new theme, switch keys get an underline bar, and other keys get an optional translucent
 * highlight plus a one-pixel outline.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.taltero.mobile.core.theme.ThemeBase;

/**
 * Key drawer using multiply-mode ColorFilter tinting.
 */
final class ColorFilterKeyRenderer extends KeyDrawer {

    private final Paint borderPaint = new Paint();
    /**
     * Reused by drawBackground for every key instead of allocating a RectF per draw.
     */
    private final RectF scratchRect = new RectF();
    private final PorterDuffColorFilter normalFilter;
    private final PorterDuffColorFilter dimFilter;

    ColorFilterKeyRenderer(Resources resources, ThemeBase theme,
            boolean hideSubLabels, boolean halfWidthLabel) {
        super(resources, theme, hideSubLabels, halfWidthLabel);
        // Keeps the background RGB but sets alpha to 100 of 255; for example, 0xFF336699 becomes
        // 0x64336699.
        int dimmedColor = Color.argb(100,
                Color.red(theme.keyboardBackgroundColor),
                Color.green(theme.keyboardBackgroundColor),
                Color.blue(theme.keyboardBackgroundColor));
        normalFilter = new PorterDuffColorFilter(theme.keyboardBackgroundColor, PorterDuff.Mode.MULTIPLY);
        dimFilter = new PorterDuffColorFilter(dimmedColor, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected KeyboardLayoutState createHeadStyle() {
        return createNormalStyle();
    }

    @Override
    protected KeyboardLayoutState createNormalStyle() {
        KeyboardLayoutState.OffsetInfo state = new KeyboardLayoutState.OffsetInfo();
        // OffsetInfo fields are used as color slots here: spacing and height hold the background
        // color, offsetX a gray at alpha 160, offsetY the modifier text color used for borders,
        // and width the first highlight color that drawBackground fills highlighted keys with.
        state.spacing = state.height = theme.keyboardBackgroundColor;
        state.offsetX = Color.argb(160, 100, 100, 100);
        state.offsetY = theme.modifierKeyTextColor;
        state.width = theme.highlightColors[0];
        return state;
    }

    @Override
    protected KeyboardLayoutState createSpecialStyle() {
        return createNormalStyle();
    }

    @Override
    protected KeyboardLayoutState createSwitchStyle() {
        // The cast holds because createNormalStyle in this final class always returns an
        // OffsetInfo.
        KeyboardLayoutState.OffsetInfo state = (KeyboardLayoutState.OffsetInfo) createNormalStyle();
        if (theme.isNewTheme()) {
            // Under a new theme, spacing and offsetX take the same alpha-100 background color as
            // dimFilter, while height keeps the full background color that fills the toggled
            // underline bar.
            state.spacing = state.offsetX = Color.argb(100,
                    Color.red(theme.keyboardBackgroundColor),
                    Color.green(theme.keyboardBackgroundColor),
                    Color.blue(theme.keyboardBackgroundColor));
            state.height = theme.keyboardBackgroundColor;
        }
        return state;
    }

    @Override
    protected KeyboardLayoutState createSymbolStyle() {
        return createNormalStyle();
    }

    @Override
    protected KeyboardLayoutState createTabStyle() {
        return createNormalStyle();
    }

    @Override
    protected boolean needsShadow(AtokKey key) {
        // Shadows are requested only for old themes.
        return !theme.isNewTheme();
    }

    @Override
    protected ColorFilter createColorFilter(AtokKey key) {
        // dimFilter is chosen only when all of these hold: a new theme, a switch key, an icon, and
        // the key neither pressed nor flick-enabled. Every other case falls through to
        // normalFilter.
        if (!theme.isNewTheme()) {
            return normalFilter;
        } else if (!isSwitch(key)) {
            return normalFilter;
        } else if (key.icon == null) {
            return normalFilter;
        } else if (key.pressed || key.flickEnabled) {
            return normalFilter;
        } else {
            return dimFilter;
        }
    }

    @Override
    protected void drawBackground(Canvas canvas, AtokKey key, RectF bounds,
            int measuredHeight, KeyboardLayoutState style, boolean pressed) {
        KeyboardLayoutState.OffsetInfo state = (KeyboardLayoutState.OffsetInfo) style;
        Paint fillPaint = measurePaint;
        Paint strokePaint = borderPaint;
        RectF rect = scratchRect;
        // New-theme switch keys take the underline path; all other keys take the fill-and-outline
        // path.
        boolean useSwitchBorder = isSwitch(key) && theme.isNewTheme();

        rect.set(bounds);

        // A special-style key among normal keys loses one pixel at the bottom; for example, bottom
        // 120 becomes 119.
        if (isNormalKey(key)) {
            if (key.style == KeyType.SPECIAL) {
                rect.bottom -= 1.0f;
            }
        }

        boolean isToggled = isToggledSwitch(key);
        boolean hasIcon = hasLabel(key, pressed);

        if (useSwitchBorder) {
            // A toggled switch gets a bar 4*density tall at the bottom (density 2 with bottom 120
            // gives top 112). An untoggled switch gets a one-pixel line in the border color.
            if (isToggled) {
                rect.top = rect.bottom - 4 * density;
                fillPaint.setColor(state.height);
                canvas.drawRect(rect, fillPaint);
            } else {
                strokePaint.setColor(state.offsetY);
                rect.top = rect.bottom - 1.0f;
                canvas.drawRect(rect, strokePaint);
            }
            if (key.icon != null) {
                rect.set(computeIconBounds(key.icon.getCurrent(), key, new Rect(
                        (int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom)));
            }
        } else {
            // The highlight is drawn at alpha 122, and alpha is set back to 255 afterwards because
            // measurePaint is shared with other drawing.
            if (isToggled || hasIcon) {
                fillPaint.setColor(state.width);
                fillPaint.setAlpha(122);
                canvas.drawRect(rect, fillPaint);
                fillPaint.setAlpha(255);
            }

            strokePaint.setColor(state.offsetY);
            strokePaint.setStrokeWidth(1.0f);
            // The previous paint style is saved and restored so that the switch-underline path
            // keeps drawing borderPaint with its earlier style.
            Paint.Style previousStyle = strokePaint.getStyle();
            strokePaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect, strokePaint);
            strokePaint.setStyle(previousStyle);
        }
    }

    @Override
    protected void drawKeyBackground(Canvas canvas, AtokKey key, int resId,
            RectF bounds, int variant) {
        Paint fillPaint = measurePaint;
        // The shader is cleared so that a shader left on the shared paint cannot override the flat
        // color. resId is applied directly as the color value, and the rect extends one pixel
        // right and down (for example, 0..50 fills to 51).
        fillPaint.setShader(null);
        fillPaint.setColor(resId);
        canvas.drawRect(bounds.left, bounds.top, bounds.right + 1, bounds.bottom + 1, fillPaint);
        fillPaint.setAlpha(255);
    }
}
