/*
 * Supplies key background styles for one theme. The constructor loads three normal and three
 * pressed drawables, all from the same resource, and createBaseStyle copies them into a fresh
 * IconSet that each create*Style method completes with a color from the theme. drawBackground
 * picks one of the three slots from the key's iconId and draws that drawable over the key bounds,
 * and no color filter is applied to keys.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.taltero.mobile.core.theme.ThemeBase;
import com.justsystems.atokmobile.pv.service.R;

final class ThemeKeyboard extends KeyDrawer {
    /**
     * drawBackground chooses between indexes 0, 1 and 2. Each index holds a separate Drawable
     * object from its own getDrawable call.
     */
    private Drawable[] normalIcons = new Drawable[3];
    private Drawable[] pressedIcons = new Drawable[3];
    /**
     * A single Rect is reused by every drawBackground call.
     */
    private final Rect drawBounds = new Rect();

    ThemeKeyboard(Resources res, ThemeBase theme, boolean landscape, boolean bottom) {
        super(res, theme, landscape, bottom);

        final Drawable topColor = res.getDrawable(R.drawable.icon_atok);
        normalIcons[0] = topColor;
        final Drawable normalColor = res.getDrawable(R.drawable.icon_atok);
        normalIcons[1] = normalColor;
        final Drawable bottomColor = res.getDrawable(R.drawable.icon_atok);
        normalIcons[2] = bottomColor;

        final Drawable topColorPressed = res.getDrawable(R.drawable.icon_atok);
        pressedIcons[0] = topColorPressed;
        final Drawable normalColorPressed = res.getDrawable(R.drawable.icon_atok);
        pressedIcons[1] = normalColorPressed;
        final Drawable bottomColorPressed = res.getDrawable(R.drawable.icon_atok);
        pressedIcons[2] = bottomColorPressed;
    }

    private KeyboardLayoutState.IconSet createBaseStyle() {
        KeyboardLayoutState.IconSet iconSet = new KeyboardLayoutState.IconSet();
        // height takes the theme's secondary text color, and spacing a fixed grey at alpha 200.
        // The loop runs over the IconSet's arrays, which must not be longer than the three
        // drawables held here.
        iconSet.height = theme.keySecondaryTextColor;
        iconSet.spacing = Color.argb(200, 100, 100, 100);
        for (int i = 0; i < iconSet.normalIcons.length; ++i) {
            iconSet.normalIcons[i] = normalIcons[i];
            iconSet.pressedIcons[i] = pressedIcons[i];
        }
        return iconSet;
    }

    @Override
    protected KeyboardLayoutState createNormalStyle() {
        KeyboardLayoutState iconSet = createBaseStyle();
        iconSet.width = theme.keyboardBackgroundColor;
        return iconSet;
    }

    @Override
    protected KeyboardLayoutState.IconSet createHeadStyle() {
        KeyboardLayoutState.IconSet iconSet = createBaseStyle();
        // Head keys get width -1. In every slot, pressed or not, they use one shared
        // square-cornered ShapeDrawable painted solid by a fixed SRC color filter.
        iconSet.width = -1;
        final float[] r = new float[] {0,0, 0,0, 0,0, 0,0};
        final RoundRectShape rshape = new RoundRectShape(
                r, null, null);
        final Drawable dParent = new ShapeDrawable(rshape);
        dParent.setColorFilter(-13553614, PorterDuff.Mode.SRC);
        for (int i = 0; i < iconSet.normalIcons.length; ++i) {
            iconSet.normalIcons[i] = dParent;
            iconSet.pressedIcons[i] = dParent;
        }
        return iconSet;
    }

    @Override
    protected KeyboardLayoutState.IconSet createSpecialStyle() {
        KeyboardLayoutState.IconSet iconSet = createBaseStyle();
        iconSet.width = theme.keyboardBackgroundColor;
        return iconSet;
    }

    @Override
    protected KeyboardLayoutState.IconSet createSwitchStyle() {
        KeyboardLayoutState.IconSet iconSet = createBaseStyle();
        iconSet.width = theme.keyboardBackgroundColor;
        return iconSet;
    }

    @Override
    protected KeyboardLayoutState.IconSet createSymbolStyle() {
        KeyboardLayoutState.IconSet iconSet = createBaseStyle();
        // Symbol keys differ from the other styles only by taking the theme's cursor color.
        iconSet.width = theme.cursorColor;
        return iconSet;
    }

    @Override
    protected KeyboardLayoutState.IconSet createTabStyle() {
        KeyboardLayoutState.IconSet iconSet = createBaseStyle();
        iconSet.width = theme.keyboardBackgroundColor;
        return iconSet;
    }

    @Override
    protected ColorFilter createColorFilter(AtokKey key) {
        // Null means no color filter for any key.
        return null;
    }

    @Override
    protected void drawBackground(Canvas canvas, AtokKey key,
            RectF keyBounds, int keyType, KeyboardLayoutState style, boolean pressed) {
        // Every style passed in must be an IconSet; createNormalStyle returns one because it
        // builds on createBaseStyle.
        KeyboardLayoutState.IconSet iconSet = (KeyboardLayoutState.IconSet) style;
        Drawable icon;
        final Rect bounds = drawBounds;
        // Float bounds are truncated: (10.9, 20.5, 110.2, 80.8) becomes (10, 20, 110, 80).
        bounds.set((int) keyBounds.left, (int) keyBounds.top,
                (int) keyBounds.right, (int) keyBounds.bottom);
        // iconId 2 to 5 use slot 0 and iconId 1 uses slot 1. Any other id uses slot 2, inset by 1
        // px per side, so the rect above becomes (11, 21, 109, 79).
        switch (key.iconId) {
        case 2:
        case 3:
        case 4:
        case 5:
            icon = iconSet.getIcon(0, pressed);
            break;
        case 1:
            icon = iconSet.getIcon(1, pressed);
            break;
        default:
            icon = iconSet.getIcon(2, pressed);
            bounds.left += 1;
            bounds.right -= 1;
            bounds.top += 1;
            bounds.bottom -= 1;
            break;
        }
        icon.setBounds(bounds);
        icon.draw(canvas);
    }

}
