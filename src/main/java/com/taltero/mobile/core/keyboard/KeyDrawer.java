/*
 * Renders soft-keyboard keys onto a Canvas for one theme. forTheme picks a concrete subclass from
 * the theme flags and fills a style table indexed by KeyType. draw and drawKeys then send each
 * key, or a group of keys, through drawKey, which pads the bounds and asks the subclass to paint
 * the background. It then draws either an icon or a text label, with optional sub-labels, shadow,
 * overlay and signal dot. Label sizes come from the key bounds and are stored on each key in
 * cachedLabelWidth, while cacheTextSizes records shared sizes that drawKeyLabel and drawLabel read
 * later. The paints and rectangles are shared scratch objects reused on every call, so calls must
 * not overlap.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.emoji.EmojiUtil;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.ThemeBase;
import com.justsystems.atokmobile.pv.service.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the six style factories, the background painter and the icon color filter;
 * label measuring, placement and grouping logic stay here.
 */
public abstract class KeyDrawer {

    protected final ThemeBase theme;

    /**
     * Shared fallback size for special keys whose cachedLabelWidth is exactly -1. It is -1 until
     * cacheTextSizes runs and again after reset.
     */
    private float cachedTextSize = -1;
    /**
     * Text size for subLabel1 and subLabel2 in drawLabel. It is set by cacheTextSizes and is -1
     * until then or after reset.
     */
    private float subLabelTextSize = -1;
    /**
     * Extra width added to every measured label, so a label sized by computeTextSize never fills
     * the key edge to edge.
     */
    private final float textPadding;
    private final float textSize;
    private final float maxTextSize;
    private final float minTextSize;

    private final float alignLeftTextSize;
    private final float alignLeftPadding;
    /**
     * Honored only for new themes; for old themes the constructor forces it to false.
     */
    protected final boolean hideSubLabels;
    /**
     * One shared paint for all labels. drawLabel saves and restores its align and color because
     * the next key reuses it.
     */
    private final Paint textPaint;
    private final Paint signalPaint;
    /**
     * Indexed by KeyType ordinal and null until initStyles runs, so getStyle must not be called
     * before that.
     */
    private KeyboardLayoutState[] styles;
    /**
     * Scratch rectangles reused for every key. drawMergedKey and draw write keyRect just before
     * drawKey reads it.
     */
    private final Rect keyRect;
    private final Rect paddedRect;
    private final RectF keyRectF;

    private final int mobilePaddingX;
    private final int mobilePaddingY;
    private final int qwertyPaddingX;
    private final int qwertyPaddingY;
    private final int popupPaddingX;
    private final int popupPaddingY;
    private final int popupPaddingRadius;
    /**
     * Both reduce fields hold the negated resource values; drawKeyLabel applies them with opposite
     * signs.
     */
    private final int qwertyTextReduce;
    private final int flickQwertyTextReduce;

    /**
     * Snapshot of the last key passed to rememberKey, compared by hasStateChanged. All three are
     * -1 until set.
     */
    private int lastKeyType = -1;
    private int lastKeyWidth = -1;
    private int lastKeyHeight = -1;

    private final String halfWidthLabel;

    protected final boolean plainText;
    protected final Resources resources;
    protected final int density;
    /**
     * A ruler paint fixed at textSize for computeTextSize and measureFitSize. drawKeyBackground
     * also uses it as a fill paint.
     */
    protected final Paint measurePaint;

    protected KeyDrawer(Resources resources, ThemeBase theme, boolean plainText, boolean hideSubLabels) {
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.signalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.keyRect = new Rect();
        this.paddedRect = new Rect();
        this.keyRectF = new RectF();
        this.resources = resources;

        float textSizeTmp;
        float maxTextSizeTmp;
        float minTextSizeTmp;
        // New themes read a separate set of dimension resources for the preferred, maximum and
        // minimum label sizes.
        if (theme.isNewTheme()) {
            textSizeTmp = resources.getDimension(R.dimen.new_key_pref_text_size);
            maxTextSizeTmp = resources.getDimension(R.dimen.new_key_max_text_size);
            minTextSizeTmp = resources.getDimension(R.dimen.new_key_min_text_size);
        } else {
            textSizeTmp = resources.getDimension(R.dimen.key_pref_text_size);
            maxTextSizeTmp = resources.getDimension(R.dimen.key_max_text_size);
            minTextSizeTmp = resources.getDimension(R.dimen.key_min_text_size);
        }

        // Large screens scale all three sizes by 1.2, for example a 20 px preferred size becomes
        // 24 px, so minimum and maximum stay in proportion.
        boolean useLargeTextSize = isLargeScreen(this.resources);
        textSize = useLargeTextSize ? textSizeTmp * 1.2f : textSizeTmp;
        maxTextSize = useLargeTextSize ? maxTextSizeTmp * 1.2f : maxTextSizeTmp;
        minTextSize = useLargeTextSize ? minTextSizeTmp * 1.2f : minTextSizeTmp;

        alignLeftTextSize = resources.getDimension(R.dimen.key_align_left_text_size);
        alignLeftPadding = resources.getDimension(R.dimen.key_align_left_padding);

        // New themes draw keys edge to edge with zero padding, and only there can sub-labels be
        // hidden.
        if (theme.isNewTheme()) {
            mobilePaddingX = 0;
            mobilePaddingY = 0;
            qwertyPaddingX = 0;
            qwertyPaddingY = 0;
            this.hideSubLabels = hideSubLabels;
        } else {
            mobilePaddingX = resources.getInteger(R.integer.key_padding_x_mobile);
            mobilePaddingY = resources.getInteger(R.integer.key_padding_y_mobile);
            qwertyPaddingX = resources.getInteger(R.integer.key_padding_x_qwerty);
            qwertyPaddingY = resources.getInteger(R.integer.key_padding_y_qwerty);

            this.hideSubLabels = false;
        }

        // Popup padding and corner radius apply in every theme, unlike the mobile and qwerty
        // paddings.
        popupPaddingX = resources.getInteger(R.integer.key_padding_x_popup);
        popupPaddingY = resources.getInteger(R.integer.key_padding_y_popup);
        popupPaddingRadius = resources.getInteger(R.integer.key_r_popup);

        qwertyTextReduce = -resources.getInteger(R.integer.key_reduce_qwerty_text_size);
        flickQwertyTextReduce = -resources.getInteger(R.integer.key_reduce_flick_qwerty_text_size);

        // Half the preferred size, for example 12 px of padding for a 24 px text size.
        textPadding = textSize * 0.5f;
        // Black, with its size fixed at textSize, so all measurements are taken at the preferred
        // size.
        measurePaint = new Paint();
        measurePaint.setARGB(255, 0, 0, 0);
        measurePaint.setTextSize(textSize);
        halfWidthLabel = resources.getString(R.string.half_width);

        this.theme = theme;
        this.plainText = plainText;
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Plain text disables fake bold here; drawLabel later re-derives the bold flag for each
        // key from plainText.
        if (!plainText) {
            textPaint.setFakeBoldText(true);
        }
        // The cast truncates a fractional density, for example 2.75 becomes 2.
        density = (int) resources.getDisplayMetrics().density;
    }

    /*
     * Draws a group of keys as one key over their combined bounds,
     * using the last key of the group that has an icon (or the first key).
     * */
    private void drawMergedKey(Canvas canvas, ArrayList drawableList, boolean shouldDrawPressState) {
        // The first key seeds the bounds and each later key widens them to cover its own
        // rectangle. A later key with a non-null icon replaces the first as the key that is drawn,
        // so the last such key wins. Example: keys at x 0 width 50 and x 50 width 50 give a merged
        // rect from left 0 to right 100.
        AtokKey key = (AtokKey) drawableList.get(0);

        // set left, top,  right bottom
        int left = key.x;
        int top = key.y;
        int right = left + key.width;
        int bottom = top + key.height;
        int size = drawableList.size();

        for (int k = 1; k < size; k++) {
            AtokKey subKey = (AtokKey) drawableList.get(k);

            if (subKey.icon != null) {
                key = subKey;
            }

            final int subKeyX = subKey.x;
            final int subKeyY = subKey.y;
            if (left > subKeyX) {
                left = subKeyX;
            }
            if (top > subKeyY) {
                top = subKeyY;
            }
            if (right < subKeyX + subKey.width) {
                right = subKeyX + subKey.width;
            }
            if (bottom < subKeyY + subKey.height) {
                bottom = subKeyY + subKey.height;
            }
        }
        keyRect.set(left, top, right, bottom);
        drawKey(canvas, key, keyRect, shouldDrawPressState, null);
    }


    /**
     * True only while pressed and the label is not the empty string. A null label also counts
     * here, because "".equals(null) is false. drawKey uses it to switch to the style's second
     * color.
     */
    protected static boolean hasLabel(AtokKey key, boolean shiftDown) {
        return shiftDown && !"".equals(key.label);
    }

    /**
     * A switch key counts as toggled when its flickEnabled flag is set.
     */
    protected static boolean isToggledSwitch(AtokKey key) {
        return key.style == KeyType.SWITCH && key.flickEnabled;
    }

    /**
     * Checks run in order, so a theme that is both transparent and image-based gets the
     * transparent renderer. initStyles runs after the subclass constructor has finished, so the
     * create methods can use subclass fields.
     */
    public static KeyDrawer forTheme(Resources resources, ThemeBase theme, boolean plainText, boolean hideSubLabels) {
        KeyDrawer renderer;
        if (theme.isTransparent()) {
            renderer = new ThemeKeyboard(resources, theme, plainText, hideSubLabels);
        } else if (theme.isImageBased()) {
            renderer = new ColorFilterKeyRenderer(resources, theme, plainText, hideSubLabels);
        } else {
            renderer = new ThemedKeyDrawer(resources, theme, plainText, hideSubLabels);
        }
        renderer.initStyles();
        return renderer;
    }

    private void drawViewLabel(Canvas canvas, AtokKey key, Paint paint, final int color, TextView view) {
        int x = key.x;
        int y = key.y;
        final int width = key.width;
        final int height = key.height;
        final int r = x + width;
        final int b = y + height;
        final CharSequence label = key.label;
        // cachedLabelWidth is read as a text size in pixels. Left-aligned keys replace it with the
        // fixed left-align size and inset the view by the left-align padding.
        float textSize = key.cachedLabelWidth;
        final int padding;
        final boolean alignLeft = key.alignLeft;
        if (alignLeft) {
            padding = (int) alignLeftPadding;
            textSize = alignLeftTextSize;
        } else {
            padding = 0;
        }
        paint.setColor(color);
        paint.setTextSize(textSize);
        // ascent is negative, so tw is the key height minus the text height and th is half that
        // gap, used as a top offset to center vertically. Example: height 60, ascent -30, descent
        // 8 gives tw 22 and th 11.
        final float tw = paint.ascent() + height - paint.descent();
        final float th = tw * 0.5f;
        TextPaint viewPaint = view.getPaint();
        viewPaint.setFakeBoldText(true);
        if (alignLeft) {
            view.setGravity(Gravity.LEFT);
        } else {
            view.setGravity(Gravity.CENTER);
        }
        x += padding;
        view.layout(x, y, r - padding, b);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The text is replaced only when emoji support is off, the label is null, or the view's
        // raw text differs, so a view already showing this label is not reset on every frame.
        if (!EmojiUtil.isEmojiEnabled()
                || (label == null) || !label.equals(((AtokTextView) view).getRawText())) {
            view.setText(label);
        }
        // save and restore keep the translation from affecting later drawing on the same canvas.
        canvas.save();
        canvas.translate(x, y + (int) th);
        view.draw(canvas);
        canvas.restore();
    }

    private void drawLabel(Canvas canvas, AtokKey key, Paint paint, int color, boolean shouldDrawPressState) {
        final int x = key.x;
        final int y = key.y;
        final int width = key.width;
        final int r = x + width;
        final int height = key.height;
        final int b = y + height;
        final CharSequence label = key.label;
        // Integer division happens before the float conversion, so a width of 95 gives an inset of
        // 9.
        final float halfWidth = width / 10;
        final float halfHeight = height / 10;

        final String subLabel1 = key.subLabel1;
        final String subLabel2 = key.subLabel2;
        final String subLabel3 = key.subLabel3;
        final boolean hasSubLabel1 = subLabel1 != null && subLabel1.length() != 0;
        final boolean hasSubLabel2 = subLabel2 != null && subLabel2.length() != 0;
        // Sub-labels 1 and 2 are shown only when at least one is non-empty and hiding is off;
        // subLabel3 only needs to be non-null.
        final boolean displaySubLabels = (hasSubLabel1 || hasSubLabel2) && !hideSubLabels;
        final boolean hasSubLabel3 = subLabel3 != null;

        final Paint.Align oldAlign = paint.getTextAlign();

        final float textSize = key.cachedLabelWidth;
        // Sized from the key width and one fixed sample character, so subLabel3 and the half-width
        // marker scale with the key, not with its label.
        final float subLabel3Size = measureFitSize(key.width, "\u3042");

        final float tsize = key.alignLeft ? alignLeftTextSize : textSize;

        // Regular-weight keys turn bold off; every other key sets bold from plainText again,
        // undoing a previous key's change on the shared paint.
        if (key.regularWeightLabel) {
            if (paint.isFakeBoldText()) {
                paint.setFakeBoldText(false);
            }
        } else {
            paint.setFakeBoldText(!plainText);
        }
        paint.setColor(color);
        paint.setTextSize(tsize);
        final float th = paint.ascent() + key.height - paint.descent();
        final float ty = th * 0.5f;

        float ySub = 0;

        // ySub lifts a centered label to make room below it. Example with height 96: an old-theme
        // key with subLabel1 rises 9 px; with only subLabel3 it rises 4 px for iconId 5 or 12 px
        // otherwise.
        if (hasSubLabel1 || hasSubLabel2) {
            if (!theme.isNewTheme()) {
                ySub = halfHeight;
            }
        } else if (hasSubLabel3) {
            if (key.iconId == 5) {
                ySub = key.height / 24;
            } else {
                ySub = key.height / 8;
            }
        }

        float x0;
        float y0;
        // Left-aligned labels start at the left-align padding and ignore ySub; centered labels are
        // drawn around the key's horizontal middle.
        if (key.alignLeft) {
            paint.setTextAlign(Paint.Align.LEFT);
            x0 = x + alignLeftPadding;
            y0 = y + ty - paint.ascent();
        } else {
            paint.setTextAlign(Paint.Align.CENTER);
            x0 = x + (key.width / 2);
            y0 = y + ty - paint.ascent() - ySub;
        }

        //draw label string
        if (needsShadow(key)) {
            // Two passes one pixel apart make a shadow. In this branch hintTextColor is drawn at
            // the origin and the key color at +1, so the key color lies down-right on top. The
            // else branch reverses it: hintTextColor or keyTextColor at +1, then the key color at
            // the origin.
            if ((shouldDrawPressState && !"".equals(key.label)) || key.flickEnabled
                    || (theme.isDark() && key.style == KeyType.NORMAL)) {
                paint.setColor(theme.hintTextColor);

                canvas.drawText(label,
                        0,
                        label.length(),
                        x0,
                        y0,
                        paint);

                paint.setColor(color);

                canvas.drawText(label,
                        0,
                        label.length(),
                        x0 + 1,
                        y0 + 1,
                        paint);

            } else {
                if (key.style == KeyType.SYMBOL) {
                    paint.setColor(theme.hintTextColor);
                } else {
                    paint.setColor(theme.keyTextColor);
                }

                canvas.drawText(label,
                        0,
                        label.length(),
                        x0 + 1,
                        y0 + 1,
                        paint);

                paint.setColor(color);

                canvas.drawText(label,
                        0,
                        label.length(),
                        x0,
                        y0,
                        paint);
            }

        } else {
            // Keys without a shadow get a single pass in the key color.
            canvas.drawText(label,
                    0,
                    label.length(),
                    x0,
                    y0,
                    paint);
        }

        //draw subText
        paint.setTextAlign(oldAlign);
        // The label color is saved so it can be restored at the end; all sub-labels use
        // defaultTextColor.
        int colorBackup = paint.getColor();
        paint.setColor(theme.defaultTextColor);

        // subLabel1 sits a tenth of the width in from the left and subLabel2 ends a tenth in from
        // the right, found by measuring it. Both baselines sit a tenth of the height above the
        // bottom.
        if (displaySubLabels) {

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(subLabelTextSize);

            if (hasSubLabel1) {
                canvas.drawText(subLabel1, 0, subLabel1.length(),
                        x + halfWidth,
                        b - halfHeight,
                        paint);
            }

            if (hasSubLabel2) {
                float lx = paint.measureText(subLabel2, 0, subLabel2.length());
                canvas.drawText(subLabel2, 0, subLabel2.length(),
                        r - lx - halfWidth,
                        b - halfHeight,
                        paint);
            }

            paint.setTextAlign(oldAlign);

        } else if (hasSubLabel3) {
            paint.setTextAlign(Paint.Align.LEFT);

            float start = 0;
            float y1 = 0;

            // iconId 5 uses 40% of the fitted size with a right inset of width/7 and a baseline
            // one fifth of the height above the bottom. Other keys use 60%, width/6 and three
            // twentieths.
            if (key.iconId == 5) {

                paint.setTextSize(subLabel3Size * 4 / 10);
                start = r - paint.measureText(subLabel3, 0, subLabel3.length()) - (key.width / 7);
                y1 = b - (key.height * 4 / 20);

            } else {

                paint.setTextSize(subLabel3Size * 6 / 10);
                start = r - paint.measureText(subLabel3, 0, subLabel3.length()) - ((float) key.width / 6);
                y1 = b - (key.height * 3 / 20);

            }

            canvas.drawText(subLabel3, 0, subLabel3.length(),
                    start, y1, paint);
            paint.setTextAlign(oldAlign);
        }

        // While a flick is pressed on a label that LabelUtils classifies as half-width, the
        // half_width string is drawn bottom-right at a third of the fitted size.
        if (key.pressedFlick && LabelUtils.isHalfWidthLabel(label)) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(subLabel3Size / 3);
            float lx = paint.measureText(halfWidthLabel, 0, halfWidthLabel.length());
            canvas.drawText(halfWidthLabel, 0, halfWidthLabel.length(),
                    r - lx - halfWidth,
                    b - halfHeight,
                    paint);
            paint.setTextAlign(oldAlign);
        }
        paint.setColor(colorBackup);
    }

    /**
     * Only the exact LARGE size class counts, so other size classes keep the normal sizes. One
     * product and brand pair from Build is excluded even when it reports LARGE.
     */
    private static boolean isLargeScreen(Resources resources) {
        return ((resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE
                && !("SC-01C".equalsIgnoreCase(android.os.Build.PRODUCT)
                && "samsung".equalsIgnoreCase(Build.BRAND)));
    }

    protected static boolean isSwitch(AtokKey key) {
        return key.style == KeyType.SWITCH;
    }

    /**
     * iconId values 2 through 5 inclusive count as modifiers; special keys add iconId 1, and
     * normal keys are everything else.
     */
    protected static boolean isModifierKey(AtokKey key) {
        if (key.iconId == 2
                || key.iconId == 3
                || key.iconId == 4
                || key.iconId == 5) {
            return true;
        }
        return false;
    }

    protected static boolean isNormalKey(AtokKey key) {
        return !isSpecialKey(key);
    }

    protected static boolean isSpecialKey(AtokKey key) {
        return isModifierKey(key)
                || key.iconId == 1;
    }

    /**
     * Key 0 is skipped in the loop; it only supplies the grip size, the color filter and the code
     * check below. Keys without an icon are skipped, and the last icon and last iconPreview seen
     * are the ones drawn.
     */
    private void drawGripKeys(Canvas canvas, ArrayList list, boolean shouldDrawPressState) {
        final int size = list.size();
        Drawable grip = null;
        Drawable gripPress = null;
        int left = -1;
        int top = Integer.MAX_VALUE;
        int right = Integer.MAX_VALUE;
        int bottom = -1;
        // Horizontally the bounds narrow to the range shared by all icon keys (largest left,
        // smallest right); vertically they grow to cover all of them.
        for (int i = 1; i < size; i++) {
            final AtokKey key = (AtokKey) list.get(i);

            if (key == null || key.icon == null) {
                continue;
            }

            final Drawable drawable = key.icon;
            if (drawable != null) {
                grip = drawable;
            }

            final Drawable drawablePressed = key.iconPreview;
            if (drawablePressed != null) {
                gripPress = drawablePressed;
            }

            final int x = key.x;
            final int y = key.y;

            if (left < x) {
                left = x;
            }
            if (top > y) {
                top = y;
            }
            if (right > x + key.width) {
                right = x + key.width;
            }
            if (bottom < y + key.height) {
                bottom = y + key.height;
            }
        }

        // Nothing is drawn when no key in the group has an icon.
        if (grip == null) {
            return;
        }

        // The drawable's own bounds are saved and put back after each draw, since the same
        // Drawable object can be drawn elsewhere.
        Rect saveRect = grip.copyBounds();
        int keyHeight = bottom - top;
        int gripSize;
        boolean showGripIcon;
        final AtokKey key = (AtokKey) list.get(0);
        if (key != null) {
            // The grip is half as tall as key 0. A code of -31 on key 0 sets showGripIcon to
            // false, which swaps the sides the icons take.
            gripSize = key.height / 2;
            showGripIcon = key.getCode() != -31;
        } else {
            gripSize = keyHeight;
            showGripIcon = true;
        }
        // Centers the grip in the group's height: top 0, height 100 and grip size 40 give gripTop
        // 30.
        int gripTop = top + keyHeight / 2 - gripSize / 2;

        final Rect gripIconRect = new Rect(left, gripTop, right, gripTop + gripSize);
        // Width that keeps the icon's aspect ratio at the grip height: a 20x40 drawable at height
        // 30 gives 15.
        int restrictWidth = gripIconRect.height() * saveRect.width() / saveRect.height();

        Rect gripIconPressRect = new Rect(gripIconRect);

        // the grip should not overlap
        if (gripPress != null) {
            // both icons: one on each side of the area
            if (gripIconRect.right > gripIconRect.left + restrictWidth * 2) {
                // When the area is wider than two icons, each icon keeps its own width at opposite
                // edges. Example: with width 100 and restrictWidth 15, the grip keeps the left 15
                // px and the press icon the right 15 px. Otherwise each takes half the width.
                gripIconRect.right = gripIconRect.left + restrictWidth;
            } else {
                gripIconRect.right -= gripIconRect.width() / 2;
            }
            if (gripIconPressRect.left < gripIconPressRect.right - restrictWidth * 2) {
                gripIconPressRect.left = gripIconPressRect.right - restrictWidth;
            } else {
                gripIconPressRect.left += gripIconPressRect.width() / 2;
            }
            // mutate gives each drawable its own state, so the color filter from key 0 does not
            // spread to other drawables loaded from the same resource.
            grip.setBounds(showGripIcon ? gripIconRect : gripIconPressRect);
            ColorFilter colorFilter = createColorFilter(key);
            grip.mutate().setColorFilter(colorFilter);
            grip.draw(canvas);
            grip.setBounds(saveRect);

            gripPress.setBounds(showGripIcon ? gripIconPressRect : gripIconRect);
            gripPress.mutate().setColorFilter(colorFilter);
            gripPress.draw(canvas);
            gripPress.setBounds(saveRect);
        } else {
            // single icon: aligned to the left or to the right edge
            if (showGripIcon) {
                // With one icon, its width is clamped to restrictWidth at the left edge, or at the
                // right edge when showGripIcon is false. No color filter is applied here.
                if (gripIconRect.right > gripIconRect.left + restrictWidth) {
                    gripIconRect.right = gripIconRect.left + restrictWidth;
                }
            } else {
                if (gripIconRect.left < gripIconRect.right - restrictWidth) {
                    gripIconRect.left = gripIconRect.right - restrictWidth;
                }
            }
            grip.setBounds(gripIconRect);
            grip.draw(canvas);
            grip.setBounds(saveRect);
        }
    }

    private void drawKey(Canvas canvas, AtokKey key, Rect keyRect, boolean shouldDrawPressState, final TextView view) {
        // Hidden keys and keys outside the clip are skipped. Image-based themes widen the reject
        // test by one pixel on the right and bottom.
        if (!key.visible) {
            return;
        }
        final int left = keyRect.left;
        final int top = keyRect.top;
        final int right = keyRect.right;
        final int bottom = keyRect.bottom;

        if (theme.isImageBased()) {
            if (canvas.quickReject(left, top, right + 1, bottom + 1, Canvas.EdgeType.BW)) {
                return;
            }
        } else {
            if (canvas.quickReject(left, top, right, bottom, Canvas.EdgeType.BW)) {
                return;
            }
        }

        final int paddingX;
        final int paddingY;
        final int r;
        // Order matters: iconId 1 or an active input service uses mobile padding, then modifiers
        // use qwerty padding, then iconId 9 uses popup padding with its own radius. The corner
        // radius r equals paddingX except for the popup case.
        if (key.iconId == 1
                || BaseAtokInputMethodService.getInstance().isAtokActive()) {
            paddingX = mobilePaddingX;
            paddingY = mobilePaddingY;
            r = paddingX;
        } else if (isModifierKey(key)) {
            paddingX = qwertyPaddingX;
            paddingY = qwertyPaddingY;
            r = paddingX;
        } else if (key.iconId == 9) {
            paddingX = popupPaddingX;
            paddingY = popupPaddingY;
            r = popupPaddingRadius;
        } else {
            paddingX = 0;
            paddingY = 0;
            r = 0;
        }
        Rect r2 = paddedRect;
        // Example: left 0, right 100 and paddingX 4 give a padded rect from 4 to 96.
        r2.set(left + paddingX, top + paddingY, right - paddingX, bottom - paddingY);
        RectF rectF = keyRectF;
        rectF.set(r2);
        KeyboardLayoutState keyVar = getStyle(key.style);
        drawBackground(canvas, key, rectF, r, keyVar, shouldDrawPressState);
        // The style's width field is the normal label color and its height field the color for
        // toggled or pressed keys.
        int colorStart = keyVar.width;
        if (isToggledSwitch(key) || hasLabel(key, shouldDrawPressState)) {
            colorStart = keyVar.height;
        }
        drawKeyLabel(canvas, key, r2, colorStart, shouldDrawPressState, view);

        // When sendKeyEvent is false, an overlay in the style's spacing color is painted after the
        // label, on top of it.
        if (!key.sendKeyEvent) {
            drawKeyBackground(canvas, key, keyVar.spacing, rectF, r);
        }
        if (key.sticky || key.modifier) {
            drawSignal(canvas, key.on, left, top);
        }
    }

    /**
     * Both resource values are read on each call. The dot is centered at the padding offset from
     * the key's top-left corner, using separatorColor when on and toolbarIconColor when off.
     */
    private void drawSignal(Canvas canvas, boolean on, int left, int top) {
        final int padding = resources.getInteger(R.integer.key_signal_padding);
        final float x = left + padding;
        final float y = top + padding;

        final float radius = ((float) resources.getInteger(R.integer.key_signal_diameter)) / 2;
        signalPaint.setColor(on ? theme.separatorColor : theme.toolbarIconColor);
        canvas.drawCircle(x, y, radius, signalPaint);
    }

    protected abstract ColorFilter createColorFilter(AtokKey key);

    private void drawKeyLabel(Canvas canvas, AtokKey key, Rect rect, final int color, boolean shouldDrawPressState, TextView view) {
        // An icon takes precedence, and the label is not drawn at all.
        if (key.icon != null) {
            drawIcon(canvas, key, rect);
            return;
        }

        final Paint paint = textPaint;
        final CharSequence label = key.label;
        if (label == null || label.length() <= 0) {
            return;
        }

        // Measure the size of the text
        if (key.style != KeyType.SWITCH || key.cachedLabelWidth < 0) {
            // Switch keys keep a cached size once it is zero or more; other keys go through this
            // block on every draw. Special keys take cachedTextSize only when their value is
            // exactly -1, so cacheTextSizes must run first. Because of the negated fields, iconId
            // 3 ends up smaller by the qwerty reduce resource and iconId 5 larger by the flick
            // reduce resource.
            if (isSpecialKey(key)) {
                if (key.cachedLabelWidth == -1) {
                    key.cachedLabelWidth = cachedTextSize;
                    if (key.iconId == 3) {
                        key.cachedLabelWidth += qwertyTextReduce;
                    } else if (key.iconId == 5) {
                        key.cachedLabelWidth -= flickQwertyTextReduce;
                    }
                }
            } else {
                key.cachedLabelWidth = computeTextSize(rect, label);
            }
        }

        // Labels with private-use characters are drawn through the TextView; all others are drawn
        // with Paint.drawText.
        if (CompatUtils.containsPrivateUseCharacter(label)) {
            drawViewLabel(canvas, key, paint, color, view);
        } else {
            drawLabel(canvas, key, paint, color, shouldDrawPressState);
        }
    }

    /**
     * Stores the values that hasStateChanged compares, so a caller can skip re-measuring while the
     * key type and size stay the same.
     */
    final void rememberKey(AtokKey key) {
        lastKeyType = key.iconId;
        lastKeyWidth = key.width;
        lastKeyHeight = key.height;
    }

    /**
     * Clears the shared sizes and the remembered key. Per-key cachedLabelWidth values are left as
     * they are.
     */
    final void reset() {
        cachedTextSize = -1;
        subLabelTextSize = -1;
        lastKeyType = -1;
        lastKeyHeight = -1;
        lastKeyWidth = -1;
    }

    protected abstract KeyboardLayoutState createTabStyle();

    protected abstract KeyboardLayoutState createNormalStyle();

    protected abstract KeyboardLayoutState createSpecialStyle();

    protected abstract KeyboardLayoutState createSwitchStyle();

    protected abstract KeyboardLayoutState createHeadStyle();

    protected abstract KeyboardLayoutState createSymbolStyle();

    /**
     * Plain-text mode never shadows; otherwise special, switch and tab keys do.
     */
    protected boolean needsShadow(AtokKey key) {
        if (plainText) {
            return false;
        }
        if (isSpecialKey(key)
                || key.style == KeyType.SWITCH
                || key.style == KeyType.TAB) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes sizes only for keys whose label is not multi-character, and skips keys that are
     * not AtokKey. Unlike cacheTextSizes, it leaves the shared sizes alone.
     */
    void fitTextSizes(List keys) {
        Rect r = new Rect();
        for (Keyboard.Key k : (List<Keyboard.Key>) keys) {
            if (!(k instanceof AtokKey)) {
                continue;
            }
            AtokKey key = (AtokKey) k;
            final int x = key.x;
            final int y = key.y;
            r.set(x, y, x + key.width, y + key.height);
            CharSequence label = key.label;
            if (label != null && label.length() != 0 && !key.labelIsMultiChar) {
                key.cachedLabelWidth = computeTextSize(r, label);
            }
        }
    }

    /**
     * Scales maxTextSize by the ratio of available width to measured width. Example: text 30 px
     * wide plus padding 10 gives 40; with a maximum of 50 and a width of 20, the result is 25,
     * capped at 50.
     */
    protected final float measureFitSize(float maxWidth, CharSequence label) {
        float pWidth = measurePaint.measureText(label, 0, label.length()) + textPadding;
        float labelSize = maxTextSize * maxWidth / pWidth;
        return Math.min(labelSize, maxTextSize);
    }

    /**
     * Computes a label text size that fits the given key bounds.
     */
    protected final float computeTextSize(Rect r, CharSequence label) {
        // Measured at textSize, so the ratio w / pWidth rescales that size. Example: textSize 24,
        // text 76 px plus padding 12 gives 88; a key 66 px wide gives 24 * 66 / 88 = 18, then
        // capped at maxTextSize.
        int w = r.width();
        int h = r.height();
        float n = measurePaint.measureText(label, 0, label.length());
        float pWidth = n + textPadding;
        final float labelSize = textSize * w / pWidth;
        float bottomYLeft = Math.min(labelSize, maxTextSize);

        // Keys wider than 5/3 of their height lose 10%. A height of 100 gives the integer limit
        // 166, so a 200 px wide key turns 18 into 16.2.
        if (w > h * 5 / 3) {
            bottomYLeft = bottomYLeft * 9.0f / 10.0f;
        }

        // Only single-character labels are raised to minTextSize; longer labels may shrink below
        // it to fit.
        if (label.length() == 1) {
            return Math.max(bottomYLeft, minTextSize);
        }
        return bottomYLeft;
    }

    /**
     * Multi-character labels get cachedLabelWidth -1 and add to the shared minimum instead;
     * drawKeyLabel later fills it for special keys. The local minTextSize shadows the field until
     * the fallback below.
     */
    void cacheTextSizes(List keys) {
        Rect r = new Rect();

        float minTextSize = Float.MAX_VALUE;
        float minSubTextSize = Float.MAX_VALUE;

        for (Keyboard.Key k : (List<Keyboard.Key>) keys) {
            if (!(k instanceof AtokKey)) {
                continue;
            }

            AtokKey key = (AtokKey) k;
            final int x = key.x;
            final int y = key.y;
            r.set(x, y, x + key.width, y + key.height);
            final CharSequence label = key.label;
            if (label == null || label.length() == 0) {
                continue;
            }

            if (!key.labelIsMultiChar) {
                key.cachedLabelWidth = computeTextSize(r, label);
            } else {
                // reset map key label size
                // compute label width with cached value
                key.cachedLabelWidth = -1;
                minTextSize = Math.min(computeTextSize(r, label), minTextSize);
            }

            if (hideSubLabels) {
                continue;
            }
            final String subLabel1 = key.subLabel1;
            final String subLabel2 = key.subLabel2;
            boolean subLabel1Flag = subLabel1 != null && subLabel1.length() != 0;
            boolean subLabel2Flag = subLabel2 != null && subLabel2.length() != 0;
            if (subLabel1Flag || subLabel2Flag) {
                // Sub-labels start at 2/5 of the size fitted for one fixed sample character and
                // drop to 1/3 when both, plus two tenth-width insets, exceed the key width.
                // Example: a fitted size of 30 gives 12, or 10 if too wide. The smallest result
                // over all keys is kept.
                final float labelSize = computeTextSize(r, "\u3042");
                Paint paint = textPaint;
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(labelSize * 2 / 5);
                final float halfWidth = key.width / 10;

                float w1 = 0;
                float w2 = 0;

                if (subLabel1Flag) {
                    w1 = paint.measureText(subLabel1);
                }
                if (subLabel2Flag) {
                    w2 = paint.measureText(subLabel2);
                }

                float sumW = halfWidth + w1 + w2 + halfWidth;
                if (sumW > key.width) {
                    paint.setTextSize(labelSize * 1 / 3);
                    if (subLabel1Flag) {
                        w1 = paint.measureText(subLabel1);
                    }
                    if (subLabel2Flag) {
                        w2 = paint.measureText(subLabel2);
                    }
                }
                minSubTextSize = Math.min(paint.getTextSize(), minSubTextSize);
            }
        }

        // Without multi-character labels, the configured minimum is used. Without sub-labels, the
        // size is 0 for new themes that hide them and 10 otherwise.
        if (minTextSize == Float.MAX_VALUE) {
            minTextSize = this.minTextSize;
        }

        if (minSubTextSize == Float.MAX_VALUE) {
            minSubTextSize = theme.isNewTheme() && hideSubLabels ? 0 : 10;
        }

        cachedTextSize = minTextSize;
        // Logged at warning level on every call.
        Logger.logWarning("textSizeCache" + cachedTextSize);

        subLabelTextSize = minSubTextSize;
    }

    protected void drawIcon(Canvas canvas, AtokKey key, Rect keyRect) {
        // getCurrent picks the drawable for the icon's current state; a null result draws nothing.
        Drawable icon = key.icon.getCurrent();
        if (icon == null) {
            return;
        }

        final Rect r = computeIconBounds(icon, key, keyRect);
        icon.setBounds(r.left, r.top, r.right, r.bottom);
        icon.mutate().setColorFilter(createColorFilter(key));
        icon.draw(canvas);
    }

    /**
     * Scales the icon to fit the key bounds and centers it vertically;
     * it is centered horizontally unless the key is left-aligned.
     */
    protected Rect computeIconBounds(Drawable icon, AtokKey key, Rect keyRect) {
        // Fits the icon inside the key by the tighter ratio. Example: a 100x50 rect and a 40x40
        // icon give ratios 2.5 and 1.25, so 50x50, or 40x40 at 0.8 for new themes, placed 30 px
        // from the left and 5 px from the top.
        int intrinsicWidth = icon.getIntrinsicWidth();
        int intrinsicHeight = icon.getIntrinsicHeight();
        float widthRatio = ((float) keyRect.width()) / intrinsicWidth;
        float heightRatio = ((float) keyRect.height()) / intrinsicHeight;
        final float ratio = Math.min(widthRatio, heightRatio);
        float iconSizeRatio;

        if (theme.isNewTheme()) {
            iconSizeRatio = 0.8f;
        } else {
            iconSizeRatio = 1.0f;
        }

        int w = (int) (intrinsicWidth * ratio * iconSizeRatio);
        int h = (int) (intrinsicHeight * ratio * iconSizeRatio);

        int l;
        if (key.alignLeft) {
            l = keyRect.left;
        } else {
            l = keyRect.left + (keyRect.width() - w) / 2;
        }
        int t = keyRect.top + (keyRect.height() - h) / 2;

        return new Rect(l, t, l + w, t + h);
    }

    protected abstract void drawBackground(Canvas canvas, AtokKey key, RectF keyRectF,
            int ry, KeyboardLayoutState keyVar, boolean shouldDrawPressState);

    /**
     * Requires initStyles to have run, and a style for every KeyType ordinal that is passed.
     */
    protected final KeyboardLayoutState getStyle(KeyType type) {
        return styles[type.ordinal()];
    }

    /**
     * Six slots, one per KeyType used here; a type whose ordinal is not one of these six would
     * index outside the array.
     */
    protected final void initStyles() {
        final KeyboardLayoutState[] states = new KeyboardLayoutState[6];
        states[KeyType.NORMAL.ordinal()] = createNormalStyle();
        states[KeyType.SPECIAL.ordinal()] = createSpecialStyle();
        states[KeyType.TAB.ordinal()] = createTabStyle();
        states[KeyType.SWITCH.ordinal()] = createSwitchStyle();
        states[KeyType.HEAD.ordinal()] = createHeadStyle();
        states[KeyType.SYMBOL.ordinal()] = createSymbolStyle();
        styles = states;
    }

    /**
     * True when the type, width or height differs from the last key passed to rememberKey; always
     * true after reset, because real keys have a type and size that are not -1.
     */
    final boolean hasStateChanged(AtokKey key) {
        return lastKeyWidth != key.width
                || lastKeyHeight != key.height
                || lastKeyType != key.iconId;
    }

    public final void draw(Canvas canvas, AtokKey key, boolean shouldDrawPressState, TextView view) {
        // Uses the shared keyRect, so the key's own bounds go to drawKey unchanged.
        Rect keyRect = this.keyRect;
        int left = key.x;
        int top = key.y;
        keyRect.set(left, top, left + key.width, top + key.height);
        drawKey(canvas, key, keyRect, shouldDrawPressState, view);
    }

    public final void drawKeys(Canvas canvas, ArrayList list, boolean shouldDrawPressState) {
        // Finds the first visible key inside the clip. If there is none, nothing is drawn.
        // Otherwise the whole list is drawn once as a grip pair or a merged key, chosen by the
        // groupName of key 0, and the loop stops.
        final int size = list.size();
        for (int i = 0; i < size; i++) {
            final AtokKey key = (AtokKey) list.get(i);
            if (!key.visible) {
                continue;
            }
            int x = key.x;
            int y = key.y;
            if (canvas.quickReject(x, y, x + key.width, y + key.height, Canvas.EdgeType.BW)) {
                continue;
            }
            String groupName = ((AtokKey) list.get(0)).groupName;
            if ("left_grip".equals(groupName) || "right_grip".equals(groupName)) {
                drawGripKeys(canvas, list, shouldDrawPressState);
            } else {
                drawMergedKey(canvas, list, shouldDrawPressState);
            }
            break;
        }
    }

    protected void drawKeyBackground(Canvas canvas, AtokKey key, final int foreground, RectF keyRectF, int ry) {
        // Reuses measurePaint and clears any shader so a flat color is drawn. A positive ry gives
        // rounded corners. Full alpha is restored afterwards, because the foreground color may
        // have set a lower alpha on the shared paint.
        final Paint paint = measurePaint;
        paint.setShader(null);
        paint.setColor(foreground);
        if (ry > 0) {
            canvas.drawRoundRect(keyRectF, ry, ry, paint);
        } else {
            canvas.drawRect(keyRectF, paint);
        }
        paint.setAlpha(255);
    }
}
