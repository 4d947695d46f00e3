/*
 * Draws a single keyboard key as a horizontally scrollable strip of category sub-keys, one per
 * comma-separated entry. The entries come from the key's label or, when the label is absent, from
 * a string chosen by operator type. The constructor sizes the strip from the key width, theme and
 * orientation, then buildKeys lays sub-keys end to end and derives maxScrollOffset from their
 * total width. scrollByDelta and setScrollOffset move the strip within 0 to maxScrollOffset and
 * ask the listener to invalidate this key. draw places and paints the visible sub-keys with faded
 * edges, and getKeyAt maps a touch back to a sub-key using the same offset.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.ScrollbarStyle;
import com.justsystems.atokmobile.pv.service.R;

import java.util.Locale;

public final class PictoCategoryKey extends Keyboard.Key implements ScrollbarStyle {
    private final int cellWidth;
    private final Paint paint;
    private final int[] leftFadeColors;
    /**
     * Largest allowed scrollOffset, recomputed by buildKeys and adjustWidth from the total sub-key
     * width.
     */
    private int maxScrollOffset;
    private AtokKey[] keys;
    /**
     * Width recorded for the history category's sub-key; icon sub-keys reuse it. It is 0 until
     * that category is seen.
     */
    private int recentKeyWidth;
    private Resources resources;
    /**
     * Index into keys of the selected sub-key; setSelectedIndex moves flickEnabled to follow it.
     */
    protected int selectedIndex;
    private boolean useSpecialIcons;
    private boolean useWideLayout;
    /**
     * Pixels the strip is scrolled left; draw and getKeyAt both subtract it from content
     * positions.
     */
    private int scrollOffset;
    private final String flagLabel;
    private final int[] rightFadeColors;
    private final String faceLabel;
    private final String myCollectionLabelJa;
    private final String foodLabel;
    private final String historyLabelJa;
    private final String feelingLabel;
    private final String symbolLabelJa;
    private final String toolLabelJa;
    private final String livingThingLabel;
    private final String vehicleLabel;
    private final String toolLabel;
    private final String faceLabelJa;
    private final String animalLabelJa;
    private final String flagLabelJa;
    private final AtokKeyboardBase listener;
    private final String vehicleLabelJa;
    private final Keyboard.Row row;
    private final String historyLabel;
    private final String feelingLabelJa;
    private final String symbolLabel;
    private final String myCollectionLabel;
    private final int maxKeyWidth;
    private final float textSize;
    private final String natureLabelJa;
    private final String fashionLabel;
    private final String natureLabel;
    private final String fashionLabelJa;
    private final String foodLabelJa;
    private final int edgePadding;

    PictoCategoryKey(Resources resources, Keyboard.Row row, int x, int y,
                     XmlResourceParser parser, AtokKeyboardBase listener) {

        super(resources, row, x, y, parser);
        selectedIndex = 0;
        historyLabelJa = "\u5c65\u6b74";
        myCollectionLabelJa = "My\u30b3\u30ec";
        faceLabelJa = "\u9854\u30fb\u8868\u60c5";
        feelingLabelJa = "\u6c17\u6301\u3061\u30fb\u304b\u3089\u3060";
        animalLabelJa = "\u751f\u304d\u7269";
        foodLabelJa = "\u98df\u3079\u7269\u30fb\u98f2\u307f\u7269";
        natureLabelJa = "\u81ea\u7136\u30fb\u5b63\u7bc0";
        fashionLabelJa = "\u30d5\u30a1\u30c3\u30b7\u30e7\u30f3\u30fb\u904a\u3073";
        vehicleLabelJa = "\u4e57\u7269\u30fb\u5efa\u7269\u30fb\u5730\u56f3";
        toolLabelJa = "\u9053\u5177";
        symbolLabelJa = "\u8a18\u53f7\u30fb\u6587\u5b57";
        flagLabelJa = "\u65d7\u30fb\u56fd\u65d7";
        historyLabel = "History";
        myCollectionLabel = "My-Colle";
        faceLabel = "Face\u30fbExpression";
        feelingLabel = "Feeling\u30fbBody";
        livingThingLabel = "Living thing";
        foodLabel = "Food\u30fbDrink";
        natureLabel = "Nature\u30fbSeason";
        fashionLabel = "Fashion\u30fbPlay";
        vehicleLabel = "Vehicle\u30fbBuilding\u30fbMap";
        toolLabel = "Tool";
        symbolLabel = "Symbol\u30fbCharacter";
        flagLabel = "Flag\u30fbNational Flag";
        paint = new Paint(1);
        this.listener = listener;
        this.row = row;
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        KeyboardSettings settings = service.getSettings();
        // A new theme turns on the wide layout, which sets a narrower cell width and is the only
        // case where icons may replace labels.
        useWideLayout = settings.getCurrentTheme().isNewTheme();
        useSpecialIcons = KeyboardModeHelper.shouldShowPictgraphToggle(service);

        // Example: a 1080-pixel key gives cellWidth 166 in the wide layout (1080 / 6.5) and 240
        // otherwise (1080 / 4.5). This is the minimum sub-key width.
        if (useWideLayout) {
            cellWidth = (int) ((float) width / 6.5f);
        } else {
            cellWidth = (int) ((float) width / 4.5f);
        }

        int[] rightColors = new int[2];
        int[] leftColors = new int[2];

        int baseColor = settings.getCurrentTheme().keyboardBackgroundColor;

        // Both fades use the keyboard background colour. The left one runs from alpha 153 to
        // transparent and the right one from transparent to alpha 153, so the strip fades into the
        // background at each outer edge.
        leftColors[0] = Color.argb(153, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        leftColors[1] = Color.argb(0, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        rightColors[0] = Color.argb(0, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        rightColors[1] = Color.argb(153, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));

        leftFadeColors = leftColors;
        rightFadeColors = rightColors;

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        textSize = computeTextSize(resources);

        float divisor = landscape ? 2.5f : 1.5f;

        // 20 density-independent pixels rounded to whole pixels, for example 60 at density 3.
        edgePadding = (int) ((displayMetrics.density * 20.0f) + 0.5);

        // Example: width 1080 in portrait (divisor 1.5) with edgePadding 60 gives 720 - 60 = 660.
        // Landscape divides by 2.5, giving a smaller maximum for the same width.
        maxKeyWidth = (int) (((float) width / divisor) - ((float) edgePadding));
        recentKeyWidth = 0;
        this.resources = resources;

        CharSequence label = this.label;
        String categoriesString;

        // With no label, the operator type picks one of three category strings, and any other
        // operator type uses the same string as DCM.
        if (label == null) {
            switch (settings.getOperatorType()) {
                case DCM:
                    categoriesString = resources.getString(R.string.key_label_picto_category_dcm);
                    break;
                case KDDI:
                    categoriesString = resources.getString(R.string.key_label_picto_category_kddi);
                    break;
                case SBM:
                    categoriesString = resources.getString(R.string.key_label_picto_category_sbm);
                    break;
                default:
                    categoriesString = resources.getString(R.string.key_label_picto_category_dcm);
                    break;
            }
        } else {
            categoriesString = label.toString();
        }

        // Splitting on commas keeps an empty entry between two adjacent commas, and that entry
        // becomes a sub-key with an empty label.
        buildKeys(categoriesString.split(","));

    }

    /**
     * Finds the drawable by exact string match, against the escaped labels under the Japan locale
     * and the English labels otherwise. A null result tells buildKeys to show text instead.
     * Matching the history category also records keyWidth in recentKeyWidth.
     */
    private Drawable getCategoryIcon(String categoryName, int keyWidth) {
        if (categoryName.length() == 0) {
            return null;
        }
        int resId = R.drawable.sym_flag;
        Locale locale = Locale.getDefault();

        if (Locale.JAPAN.equals(locale)) {
            if (categoryName.equals(historyLabelJa)) {
                recentKeyWidth = keyWidth;
                resId = R.drawable.sym_recently;
            } else if (categoryName.equals(myCollectionLabelJa)) {
                resId = R.drawable.sym_mycollection;
            } else if (categoryName.equals(faceLabelJa)) {
                resId = R.drawable.sym_face;
            } else if (categoryName.equals(feelingLabelJa)) {
                resId = R.drawable.sym_emotion;
            } else if (categoryName.equals(animalLabelJa)) {
                resId = R.drawable.sym_animal;
            } else if (categoryName.equals(foodLabelJa)) {
                resId = R.drawable.sym_food;
            } else if (categoryName.equals(natureLabelJa)) {
                resId = R.drawable.sym_weather;
            } else if (categoryName.equals(fashionLabelJa)) {
                resId = R.drawable.sym_joy;
            } else if (categoryName.equals(vehicleLabelJa)) {
                resId = R.drawable.sym_mobility;
            } else if (categoryName.equals(toolLabelJa)) {
                resId = R.drawable.sym_tool;
            } else if (categoryName.equals(symbolLabelJa)) {
                resId = R.drawable.sym_symbol;
            } else if (categoryName.equals(flagLabelJa)) {
                resId = R.drawable.sym_flag;
            } else {
                return null;
            }
        } else if (categoryName.equals(historyLabel)) {
            recentKeyWidth = keyWidth;
            resId = R.drawable.sym_recently;
        } else if (categoryName.equals(myCollectionLabel)) {
            resId = R.drawable.sym_mycollection;
        } else if (categoryName.equals(faceLabel)) {
            resId = R.drawable.sym_face;
        } else if (categoryName.equals(feelingLabel)) {
            resId = R.drawable.sym_emotion;
        } else if (categoryName.equals(livingThingLabel)) {
            resId = R.drawable.sym_animal;
        } else if (categoryName.equals(foodLabel)) {
            resId = R.drawable.sym_food;
        } else if (categoryName.equals(natureLabel)) {
            resId = R.drawable.sym_weather;
        } else if (categoryName.equals(fashionLabel)) {
            resId = R.drawable.sym_joy;
        } else if (categoryName.equals(vehicleLabel)) {
            resId = R.drawable.sym_mobility;
        } else if (categoryName.equals(toolLabel)) {
            resId = R.drawable.sym_tool;
        } else if (categoryName.equals(symbolLabel)) {
            resId = R.drawable.sym_symbol;
        } else if (categoryName.equals(flagLabel)) {
            resId = R.drawable.sym_flag;
        } else {
            return null;
        }

        return resources.getDrawable(resId);
    }

    /**
     * Example: sub-keys totalling 1500 pixels in a 1080-pixel key give 421. A strip narrower than
     * the key gives 0, so it cannot scroll.
     */
    private int computeMaxScroll(int widthSum) {
        return Math.max(widthSum - width + 1, 0);
    }

    /**
     * Text size is 35% of the key height, or 50% in landscape.
     */
    private float computeTextSize(Resources resources) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float ratio = 0.35f;
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ratio = 0.5f;
        }
        return TypedValue.applyDimension(0, ((float) height) * ratio, displayMetrics);
    }

    /**
     * Example: with maxScrollOffset 421, -5 becomes 0 and 500 becomes 421.
     */
    private int clampScroll(int offset) {
        if (offset < 0) {
            offset = 0;
        } else if (offset >= maxScrollOffset) {
            offset = Math.max(0, maxScrollOffset);
        }
        return offset;
    }

    /**
     * Lays sub-keys out left to right from x = 0, each at least cellWidth and at most maxKeyWidth
     * wide, then sets maxScrollOffset from their total width. keys is replaced with a new array,
     * so sub-keys from an earlier build are dropped.
     */
    private void buildKeys(String[] keyEntries) {
        int cellWidth = this.cellWidth;
        int maxKeyWidth = this.maxKeyWidth;
        int edgePadding = this.edgePadding;
        Paint paint = this.paint;
        paint.setTextSize(this.textSize);
        int currentX = 0;
        AtokKey[] newKeys = new AtokKey[keyEntries.length];
        keys = newKeys;
        int index = 0;
        for (String label : keyEntries) {
            float[] widths = new float[1];
            // Labels wider than the maximum key width are truncated
            int charCount = paint.breakText(label, true, maxKeyWidth - edgePadding, widths);
            // Example: a label measuring 80 pixels with edgePadding 60 and cellWidth 166 gets
            // max(140, 166) = 166. breakText caps the measured width at 600 pixels when
            // maxKeyWidth is 660, so a long label ends up at most 660.
            int keyWidth = Math.max((int) widths[0] + edgePadding, cellWidth);
            keyWidth = Math.min(keyWidth, maxKeyWidth);

            // substring runs only on truncation, so otherwise truncatedLabel is the same object as
            // label. The != checks below rely on that reference identity to detect truncation.
            String truncatedLabel = (charCount < label.length()) ? label.substring(0, charCount) : label;

            // Sub-key codes count down from -140 for the first sub-key, -141 for the second, and
            // so on. Each sub-key takes its y and height from this key.
            AtokKey atokKey = new AtokKey(row, new int[]{-140 - index}, KeyType.SWITCH, currentX, y, keyWidth, height);
            keys[index] = atokKey;
            // cachedLabelWidth holds the text size here, and setRowHeight refreshes it when the
            // height changes.
            atokKey.cachedLabelWidth = textSize;

            // An icon replaces the label only when the wide layout and special icons are both on
            // and the category name has an icon. Otherwise the truncated label is shown, and a
            // name that was cut goes into text in full.
            if (useWideLayout) {
                if (useSpecialIcons) {
                    atokKey.icon = getCategoryIcon(label, keyWidth);
                    if (atokKey.icon == null) {
                        atokKey.label = truncatedLabel;
                        if (truncatedLabel != label) {
                            atokKey.text = label;
                        }
                    } else {
                        // An icon sub-key takes recentKeyWidth; for the history sub-key itself
                        // that is its own computed width.
                        atokKey.width = recentKeyWidth;
                    }
                } else {
                    atokKey.label = truncatedLabel;
                    if (truncatedLabel != label) {
                        atokKey.text = label;
                    }
                }
            } else {
                atokKey.label = truncatedLabel;
                if (truncatedLabel != label) {
                    atokKey.text = label;
                }
            }

            // Positions use each sub-key's final width, so resizing an icon sub-key above shifts
            // every later sub-key.
            currentX += atokKey.width;
            index++;
        }
        maxScrollOffset = computeMaxScroll(currentX);
    }

    void clearPressed() {
        for (AtokKey key : keys) {
            key.pressed = false;
        }
    }

    @Override
    public boolean scrollByDelta(float x, float y) {
        setScrollOffset(scrollOffset + (int) x);
        return true;
    }

    /**
     * Assigns each drawn sub-key its scrolled x before drawing, so key.x is current only for
     * sub-keys visible in the last draw.
     */
    void draw(Canvas canvas, KeyboardRenderer renderer) {
        int paddedX = x;
        int paddedRight = width + paddedX;
        int savedState = canvas.save();
        int clipTop = this.y;
        int clipBottom = height + clipTop;
        // Clipping to the key's rectangle hides sub-keys that are partly scrolled out.
        canvas.clipRect(paddedX, clipTop, paddedRight, clipBottom + 1);

        int currentX = -scrollOffset + x;
        for (AtokKey key1 : keys) {
            // A sub-key is drawn when any part of it overlaps the span from x to x + width.
            if (paddedX < key1.width + currentX && currentX < paddedRight) {
                key1.x = currentX;
                renderer.drawKey(canvas, key1, null);
            }
            currentX += key1.width;
        }
        // Fade out the edges where more categories can be scrolled into view
        RectF rectF = new RectF();
        int rectTop = this.y;
        int rectBottom = rectTop + height;
        if (scrollOffset > 0 || scrollOffset < maxScrollOffset - 1) {
            // The left fade appears only after scrolling past 1 pixel, and the right fade only
            // while more than 1 pixel of scrolling remains. Each fade is 20 pixels wide.
            if (scrollOffset > 1.0f) {
                rectF.set((float) paddedX, (float) rectTop, ((float) x) + 20.0f, (float) rectBottom);
                LinearGradient gradient = new LinearGradient(rectF.left, rectF.top, rectF.right, rectF.top, leftFadeColors, null, Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                canvas.drawRect(rectF, paint);
            }
            if (scrollOffset < maxScrollOffset - 1.0f) {
                rectF.set((float) paddedRight - 20.0f, (float) this.y, (float) paddedRight, (float) rectBottom);
                LinearGradient gradient = new LinearGradient(rectF.left, rectF.top, rectF.right, rectF.top, rightFadeColors, null, Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                canvas.drawRect(rectF, paint);
            }
        }
        canvas.restoreToCount(savedState);
    }

    int getScrollOffset() {
        return scrollOffset;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * An empty strip reports 0.
     */
    public float getFirstKeyWidth() {
        if (keys.length == 0) {
            return 0.0f;
        }
        return keys[0].width;
    }

    /**
     * Converts the touch to strip coordinates, then walks the sub-key widths from the left.
     * Example: a touch 100 pixels right of x with scrollOffset 200 gives 300, and with sub-keys
     * 166 wide that lands in the second one (300 - 166 = 134). Returns null outside the key or
     * past the last sub-key.
     */
    public AtokKey getKeyAt(int x, int y) {
        if (!isInside(x, y)) {
            return null;
        }

        int adjustedX = x + scrollOffset - this.x;
        AtokKey[] allKeys = keys;
        int i = 0;
        while (true) {
            if (i >= allKeys.length) {
                return null;
            }
            AtokKey key = allKeys[i];
            if (adjustedX < key.width) {
                return key;
            }
            adjustedX -= key.width;
            ++i;
        }
    }

    /**
     * Narrows the key by deltaWidth, and a negative value widens it. With moveLeftEdge, the left
     * edge and every sub-key move right by the same amount, so the right edge stays fixed. The
     * scroll limit is then recomputed, and the offset is pulled back if it exceeds the new limit.
     */
    void adjustWidth(boolean moveLeftEdge, int deltaWidth) {
        if (moveLeftEdge) {
            x += deltaWidth;
        }
        width -= deltaWidth;

        int totalWidth = 0;
        for (Keyboard.Key key : keys) {
            if (moveLeftEdge) {
                key.x += deltaWidth;
            }
            totalWidth += key.width;
        }

        int maxScroll = computeMaxScroll(totalWidth);
        maxScrollOffset = maxScroll;
        if (scrollOffset > maxScroll) {
            setScrollOffset(maxScroll);
        }
    }

    /**
     * Every call clamps the offset and invalidates this key through the listener, even when the
     * value does not change.
     */
    public void setScrollOffset(int newoffset) {
        scrollOffset = clampScroll(newoffset);
        listener.invalidateKey(this);
    }

    /**
     * Out-of-range indexes are ignored. Otherwise flickEnabled is cleared on the previous
     * selection and set on the new one.
     */
    public void setSelectedIndex(int param) {
        if (param >= 0 && param < keys.length) {
            this.keys[selectedIndex].flickEnabled = false;
            this.selectedIndex = param;
            this.keys[selectedIndex].flickEnabled = true;
        }
    }

    /**
     * Updates the key, its row's default height and every sub-key, and recomputes the text size
     * from the new height using the service's resources.
     */
    void setRowHeight(int height) {
        this.height = height;
        row.defaultHeight = height;

        Resources resources = BaseAtokInputMethodService.getInstance().getResources();

        float computedTextSize = computeTextSize(resources);

        for (AtokKey key : keys) {
            key.height = height;
            key.cachedLabelWidth = computedTextSize;
        }
    }
}
