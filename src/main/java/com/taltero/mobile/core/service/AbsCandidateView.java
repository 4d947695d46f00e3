/*
 * Draws and scrolls a horizontal strip of conversion candidates taken from a CandidateList. Items
 * are laid out column-major: getRowCount() rows fill one column before the next starts. Each
 * column is as wide as its widest item but never narrower than minColumnWidth, and these widths
 * are cached in columnWidths. onDraw paints the background, the selection and highlight cells, and
 * the column separators. The item text comes from TextView children that layoutItems places and
 * pools in itemViews by item index. Touch input passes through TouchGestureDetector back into the
 * OnGestureListener methods here, and scrolling is clamped to the content size. style stays null
 * until applyTheme runs, and updateLayout recomputes widths, content width and scroll so the
 * highlighted column stays visible.
 */
package com.taltero.mobile.core.service;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltero.mobile.core.common.CandidateView2;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.theme.ThemeBase;
import com.taltero.mobile.core.view.FlingScrollHandler;
import com.taltero.mobile.core.view.ScrollbarStyle;
import com.taltero.mobile.core.view.TouchGestureDetector;
import com.justsystems.atokmobile.pv.service.R;

import java.util.Arrays;

public abstract class AbsCandidateView extends LinearLayout implements ScrollbarStyle, GestureDetector.OnGestureListener {
    /**
     * Fill colour for the highlightIndex cell when it is not also the selected item.
     */
    private static final int HIGHLIGHT_COLOR = Color.rgb(136, 224, 240);
    /**
     * This is the fraction of the font height used as vertical row padding, capped by
     * maxVerticalPadding in applyTheme. For example, a 40px font gives 10px.
     */
    private static final float codeFromRow = 0.25f;

    /**
     * This is the sum of the column widths plus getHorizontalScrollExtent() when that sum
     * overflows the view. The value -1 makes computeHorizontalScrollRange fall back to the view
     * width.
     */
    protected int contentWidth;
    protected final CandidateList model;

    /**
     * The value 0 means an empty model. updateLayout sets it to -1 so that
     * computeVerticalScrollRange takes the current view height.
     */
    private int contentHeight;

    private final Paint markerPaint;
    /**
     * Cached by getMaxRowCount; applyTheme resets it to -1 so the next call recomputes it for the
     * new font.
     */
    protected int maxRowCount;
    private int verticalPadding;

    protected final TouchGestureDetector touchHelper;
    protected final FlingScrollHandler flingHelper;

    /**
     * The value -1 means not yet computed; the next onMeasure fills it through
     * computeMinColumnWidth.
     */
    protected int minColumnWidth;
    /**
     * Cached result of computeColumnWidths; setting it to null forces a fresh measurement.
     */
    protected int[] columnWidths;

    private final float markerOffset;
    protected CandidateView2 style;
    protected final Paint textPaint;
    /**
     * This child is used only to measure text widths in computeColumnWidths.
     */
    protected final TextView measureView;

    protected final BaseAtokInputMethodService service;
    protected final int maxVerticalPadding;
    protected int horizontalPadding;

    /** to place more width in the first column */
    protected int firstItemPadding;

    /**
     * Item drawn with HIGHLIGHT_COLOR, whose column updateLayout scrolls into view.
     */
    protected int highlightIndex = invalidIndex;
    /**
     * Item under the finger. It is cleared on scrolling, on ACTION_CANCEL and on every
     * updateLayout.
     */
    protected int selectedIndex = invalidIndex;
    protected boolean showSelection = true;
    private final static int invalidIndex = -1;

    /**
     * itemViews is indexed directly by item index, so layoutItems needs item indices below this
     * size.
     */
    protected final int MAX_ITEMS = 400;
    private final TextView[] itemViews = new TextView[MAX_ITEMS];

    // Set when the first column got an extra width of 2/3 of firstItemPadding.
    protected boolean firstColumnPadded = false;

    /**
     * Filled from measure specs by applyMeasureSpecs; getLayoutRect prefers it once its height is
     * positive.
     */
    private final Rect layoutRect = new Rect();

    private final Path path = new Path();

    protected abstract float getFontHeight();
    protected abstract int computeMinColumnWidth(int widthSize, int heightSize);
    /**
     * This runs from onMeasure with the raw measure specs, so subclasses decode them themselves.
     * The value is computed once per theme.
     */
    protected void initMinColumnWidth(int widthSize, int heightSize) {
        if (minColumnWidth < 0) {
            minColumnWidth = computeMinColumnWidth(widthSize, heightSize);
        }
    }
    protected abstract int getRowCount();
    /**
     * Gives the number of whole rows that fit in the layout height, cached until applyTheme. For
     * example, a 600px height with 68px rows gives 8.
     */
    protected final int getMaxRowCount() {
        if (maxRowCount >= 0)
            return maxRowCount;

        final Rect r = getLayoutRect();
        return maxRowCount = r.height() / getPreferredRowHeight();
    }

    /**
     * The fallback order is the measured layoutRect, then the visible window frame, then the full
     * display size. Only the first choice is the shared object; the fallbacks are new Rects.
     */
    protected final Rect getLayoutRect() {
        if (layoutRect.height() > 0)
            return layoutRect;

        Rect rc = new Rect();
        getWindowVisibleDisplayFrame(rc);
        if (rc.width() > 0 && rc.height() > 0)
            return rc;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    protected int getLayoutedItemCount() {
        return model.size();
    }

    /**
     * Row height is the font height, plus the vertical padding twice, plus the selector drawable's
     * top and bottom padding, truncated to an int. For example, 40 + 2*10 + 4 + 4 gives 68.
     */
    protected final int getPreferredRowHeight() {
        Rect tmp = new Rect();
        style.selectorDrawable.getPadding(tmp);
        return (int) (getFontHeight() + verticalPadding * 2 + tmp.top + tmp.bottom);
    }

    @Override
    public final boolean scrollByDelta(final float dx, final float dy) {
        if (!isScrollable()) {
            return false;
        }

        if (contentWidth > getWidth()) {
            int clamped = clampScroll((int) (getScrollX() + dx), getWidth(), 0, contentWidth);
            if (getScrollX() != clamped) {
                scrollTo(clamped, 0);
            }
        }

        if (computeVerticalScrollRange() > getHeight()) {
            int clamped = clampScroll((int) (getScrollY() + dy), getHeight(), 0, computeVerticalScrollRange());
            if (getScrollY() != clamped) {
                scrollTo(0, clamped);
            }
        }

        return true;
    }

    /**
     * Keeps the window [scroll, scroll+size) inside [min, max]. For example, scroll 950, size 400
     * and max 1200 give 800. Callers only call this when max exceeds size, so the result stays at
     * or above min.
     */
    private int clampScroll(final int scroll, final int size, final int min, final int max) {
        if (scroll < min) {
            return min;
        } else if (scroll + size > max) {
            return max - size;
        } else {
            return scroll;
        }
    }

    @Override
    public int computeHorizontalScrollRange() {
        if (contentWidth == -1) {
            contentWidth = getWidth();
        }
        return contentWidth;
    }

    @Override
    public int computeVerticalScrollRange() {
        if (contentHeight == -1) {
            contentHeight = getHeight();
        }
        return contentHeight;
    }

    protected AbsCandidateView(final BaseAtokInputMethodService service) {
        super(service);

        // The model is created through an overridable factory so subclasses can supply their own
        // CandidateList type.
        model = createModel();

        setWillNotDraw(false);
        setHorizontalFadingEdgeEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);
        setFadingEdgeLength(20);

        this.service = service;
        maxVerticalPadding =
                getResources().getDimensionPixelSize(R.dimen.candidate_vertical_max_padding);
        // Both paddings start from the same dimension, and firstItemPadding then also sets the
        // left inset of item text in layoutItems.
        firstItemPadding = horizontalPadding =
                getResources().getDimensionPixelSize(R.dimen.candidate_horizontal_padding);
        flingHelper = new FlingScrollHandler(this);
        touchHelper = new TouchGestureDetector(service, this);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        measureView = new AtokTextView(service);
        // The measuring view is a real child so that it measures with the same text setup as the
        // item views.
        addView(measureView);

        setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        setOrientation(LinearLayout.HORIZONTAL);

        float width = getResources().getDimension(R.dimen.candidate_marker_width);
        markerOffset = getResources().getDimension(R.dimen.candidate_marker_space) + width / 2;
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(0xFF808080);
        markerPaint.setStrokeWidth(width);
    }

    protected CandidateList createModel() {
        return new CandidateList();
    }

    protected void updateTextPaint() {
        // applyTheme runs first so that style and the text size are current before the colour is
        // read.
        applyTheme();
        textPaint.setColor(style.themeColor);
        textPaint.setStrokeWidth(0);
    }

    protected boolean isScrollable() {
        return true;
    }

    protected void onPointerMove(int x, int y) {
    }

    protected void onTapped() {
    }

    protected void selectPoint(final int x, final int y) {
        // Any running fling is stopped first. pointToItem returns invalidIndex while the touch
        // helper reports scrolling, which clears the selection.
        flingHelper.reset();
        selectedIndex = pointToItem(x, y);
        invalidate();
    }

    @Override
    public final boolean onDown(final MotionEvent e) {
        selectPoint((int) e.getX(), (int) e.getY());
        return true;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Uses the cached widths, so drawing follows the same column geometry as layoutItems and
        // pointToItem.
        final int[] widths = computeColumnWidths();
        final int rows = getRowCount();
        if (rows == 0) {
            Logger.logInfo(this, "onDraw rows = 0");
            return;
        }

        final int count = widths.length;
        final int layoutedItemCount = getLayoutedItemCount();
        final int height = getHeight();
        // Rows share the height in integer steps, so a 130px view with 2 rows gives 65px rows.
        final int rowHeight = height / rows;
        final Paint paint = textPaint;

        final Shader shader = paint.getShader();
        // Unless simple design is on, the background is a vertical gradient through the style's
        // colours and stops. The previous shader is restored after the fill so later drawing is
        // plain.
        if (!service.getSettings().isDesignSimple()) {
            paint.setShader(new LinearGradient(0, 0, 0, height,
                    style.styleInts,
                    style.styleFloats,
                    Shader.TileMode.CLAMP));
        } else {
            paint.setColor(style.styleInts[0]);
        }

        final int canvasWidth = getWidth();
        // The background covers the whole scrollable content when it is wider than the view.
        final int drawCanvasWidth = canvasWidth >= contentWidth ?
                canvasWidth : contentWidth;

        // draw background
        canvas.drawRect(new android.graphics.Rect(0, 0, drawCanvasWidth, height), paint);
        paint.setShader(shader);

        int x = 0;
        for (int col = 0, i = 0; col < count; col++) {
            final int right = x + widths[col];
            // A column outside the clip is skipped, but the index still advances by a full column
            // so later columns map to the right items.
            if (canvas.quickReject(x, 0, right, height, Canvas.EdgeType.BW)) {
                i += rows;
            } else {
                for (int row = 0; row < rows && i < layoutedItemCount; row++, i++) {
                    if (model.isEmptyAt(i)) {
                        continue;
                    }
                    final String candidate = model.getCandidate(i);
                    // A null candidate stops drawing the rest of this column.
                    if (candidate == null) {
                        break;
                    }

                    int top = row * rowHeight;
                    int bottom = top + rowHeight;
                    if (i == selectedIndex) {
                        if (showSelection) {
                            style.selectorDrawable.setBounds(x, top, right, bottom);
                            style.selectorDrawable.draw(canvas);
                        }
                    } else if (i == highlightIndex) {
                        int color = paint.getColor();
                        paint.setColor(HIGHLIGHT_COLOR);
                        // Starting at x + 1 keeps the separator line of the previous column
                        // visible.
                        canvas.drawRect(x + 1, top, right, bottom, paint);
                        paint.setColor(color);
                    }
                }
            }

            //draw accent line
            paint.setColor(style.accentColor);
            // The half-pixel offset centres the line on the column's right edge.
            float lineX = right + 0.5f;
            canvas.drawLine(lineX, 0, lineX, height + 1, paint);

            x = right;
        }

        // Top and bottom border lines span contentWidth plus the view width so they still cover
        // the strip when it is scrolled.
        ThemeBase theme = service.getSettings().getCurrentTheme();
        if (theme.isNewTheme()){
            paint.setColor(theme.pressedKeyColor);
            canvas.drawLine(0.0f, 0.0f, contentWidth + getWidth(), 0.0f, paint);
            canvas.drawLine(0.0f, getHeight(), contentWidth + getWidth(), getHeight(), paint);
        } else {
            paint.setColor(style.accentColor);
            canvas.drawLine(0.0f, 0.0f, contentWidth + getWidth(), 0.0f, paint);
            canvas.drawLine(0.0f, getHeight(), contentWidth + getWidth(), getHeight(), paint);
        }
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float vx, final float vy) {
        flingHelper.addVelocity(vx, vy);
        return true;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
    }

    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // computeColumnWidths seeds every column with minColumnWidth, so the minimum must be known
        // before measureContent runs.
        initMinColumnWidth(widthMeasureSpec, heightMeasureSpec);
        measureContent(widthMeasureSpec, heightMeasureSpec);
    }

    protected abstract void measureContent(final int widthMeasureSpec, final int heightMeasureSpec);

    @Override
    public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float vx, final float vy) {
        // The onScroll arguments are used as scroll deltas, so the content follows the finger
        // within the clamped range.
        return scrollByDelta(vx, vy);
    }

    @Override
    public void onShowPress(final MotionEvent e) {
    }

    @Override
    public final boolean onSingleTapUp(final MotionEvent e) {
        onTapped();
        return true;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        // Only these actions are handled; any other action returns false so the event is not
        // consumed.
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            break;

        default:
            return false;
        }

        // The touch helper gets the event first. While it reports scrolling, any selection is
        // dropped so no item stays pressed during a drag.
        if (touchHelper.onTouchEvent(e)) {
            if (touchHelper.isScrolling()) {
                selectedIndex = invalidIndex;
                invalidate();
            }
            return true;
        }

        switch (e.getAction()) {
        case MotionEvent.ACTION_CANCEL:
            selectedIndex = invalidIndex;
            invalidate();
            break;

        case MotionEvent.ACTION_MOVE:
            onPointerMove((int) e.getX(), (int) e.getY());
            break;
        }
        return true;
    }

    /**
     * The column count rounds up, so 7 items in 3 rows give (7-1)/3+1 = 3 columns. Each item is
     * measured as both paddings plus its text width, and items in column 0 get firstItemPadding
     * once more. The result is cached until columnWidths is set to null.
     */
    protected int[] computeColumnWidths() {
        if (columnWidths != null) {
            return columnWidths;
        }

        final int n = model.size();
        if (n == 0) {
            // An empty model gives an empty array, so onDraw and pointToItem loop over no columns.
            return new int [0];
        }

        final int rows = getRowCount();
        final int columns = (n - 1) / rows + 1;
        final int[] widths = new int[columns];
        Arrays.fill(widths, minColumnWidth);
        final int leftRightPadding = firstItemPadding + horizontalPadding;
        measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPaint.getTextSize());
        firstColumnPadded = false;

        for (int i = 0, column = 0; i < n; i++) {
            final String text = model.getDisplayCandidate(i);
            int itemWidth;
            if (text == null) {
                // An item with no display text adds nothing, so its column keeps at least
                // minColumnWidth.
                itemWidth = 0;
            } else {
                measureView.setText(text);
                // Zero specs are UNSPECIFIED, which gives the natural single-line text width.
                measureView.measure(0, 0);
                itemWidth = leftRightPadding + measureView.getMeasuredWidth();
                if (column == 0) {
                    itemWidth += firstItemPadding; // add more padding to the first column
                }
            }

            if (itemWidth > widths[column]) {
                widths[column] = itemWidth;
            }

            // The column index advances only after a full column, so the first-column widening
            // applies only when the model has at least getRowCount() items. For example, with
            // paddings of 20 and 20, a first column of 100 is below 120, so it grows by 2*20/3 =
            // 13 to 113.
            if (i % rows == rows - 1) {
                if (column == 0) {
                    // A first column narrower than 3*leftRightPadding gets 2/3 of firstItemPadding more width.
                    if (widths[column] < 3 * leftRightPadding) {
                        widths[column] += 2 * firstItemPadding / 3;
                        firstColumnPadded = true;
                    }
                }
                column++;
            }
        }
        return columnWidths = widths;
    }

    /**
     * Returns the item under a view-relative point, or invalidIndex. That happens while the helper
     * reports scrolling, when the point is outside the height, past the last column, or on an
     * index beyond the model.
     */
    protected final int pointToItem(final int x, final int y) {
        if (touchHelper.isScrolling()) {
            return invalidIndex;
        }

        if (y < 0 || y >= getHeight()) {
            return invalidIndex;
        }

        final int[] widths = computeColumnWidths();
        final int rows = getRowCount();
        // The row comes from float division, so y = 70 with a height of 130 and 2 rows gives 70 /
        // 65.0, which is row 1.
        final int row = (int) (y / ((float) getHeight() / rows));
        int right;
        int left = 0;
        int ei = invalidIndex;
        // Adding getScrollX converts the view x into content coordinates, so the column walk
        // matches the scrolled strip.
        final int ex = x + getScrollX();
        for (int col = 0; col < widths.length; col++) {
            right = left + widths[col];
            if (left <= ex && ex < right) {
                ei = col * rows + row;
                break;
            }
            left = right;
        }
        if (ei >= model.size()) {
            ei = invalidIndex;
        }
        return ei;
    }

    /**
     * Lay out the candidate words
     */
    protected void layoutItems() {
        // Measure the column widths and layout the items.
        final int[] widths = computeColumnWidths();
        final int rows = getRowCount();
        final int columns = widths.length;
        final int n = getLayoutedItemCount();
        final int height = getHeight();
        final int rowHeight = height / rows;
        final Paint paint = textPaint;
        final int color = style.themeColor;

        // Left padding for regular items.
        final int leftPadding = firstItemPadding;
        final float fontSize = paint.getTextSize();
        final Paint.FontMetrics fm = paint.getFontMetrics();
        // Compute vertical padding so that texts are in the center.
        final int padding = (int) ((rowHeight - fm.ascent - fm.descent) * 0.5f + fm.top + 0.5f);
        ForegroundColorSpan span = null;

        for (int col = 0, i = 0, left = 0; col < columns; col++) {
            final int width = widths[col];
            final int right = left + width;
            // If the first column is padded, its items are shifted right by another 2/3 of leftPadding.
            final int l = left + leftPadding + (col == 0 && firstColumnPadded ? 2 * leftPadding / 3 : 0);
            for (int row = 0; row < rows && i < n; row++, i++) {
                if (model.isEmptyAt(i)) {
                    continue;
                }
                final String candidate = model.getCandidate(i);
                if (candidate == null) {
                    // Unlike onDraw, a null candidate here stops laying out every remaining item.
                    return;
                }

                int t = row * rowHeight;
                int b = t + rowHeight;
                // Views are pooled by item index. An existing view is removed before it is added
                // again, so each appears once among the children.
                TextView text = itemViews[i];
                if (text == null) {
                    itemViews[i] = text = new AtokTextView(service);
                } else {
                    removeView(text);
                }

                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                text.setPadding(0, padding, 0, 0);
                text.setText(candidate);
                // The hook runs before the suffix is appended and before setTextColor. The colour
                // set below therefore overrides any text colour the hook sets.
                styleItemView(text, i, l);

                final String readingSuffix = model.getReadingSuffix(i);
                if (readingSuffix != null) {
                    SpannableString suffix = new SpannableString(readingSuffix);
                    // One span instance is shared by every suffix in this pass; the reading suffix
                    // is appended after the candidate in dimmedColor.
                    if (span == null) {
                        span = new ForegroundColorSpan(style.dimmedColor);
                    }
                    suffix.setSpan(span, 0, readingSuffix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.append(suffix);
                }

                // Item bounds run from the inset left edge to the column's right edge over one
                // row, set directly rather than through measurement.
                text.layout(l, t, right, b);
                text.setTextColor(color);
                addView(text);
            }

            left = right;
        }
    }

    /**
     * This hook lets subclasses adjust an item view. index is the item index and l is the left
     * edge used for the view.
     */
    protected void styleItemView(final TextView v, final int index, final int l) {
    }

    @Override
    public int getSolidColor() {
        // Gives the colour of the fading edges: the theme's candidate shadow colour at alpha 0x99,
        // which is about 60%.
        final int color = service.getSettings().getCurrentTheme()
                .candidateShadowColor;
        return Color.argb(0x99, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are rebuilt only when the bounds changed. Otherwise updateLayout lays them out
        // itself when the widths are invalidated.
        if (changed) {
            layoutItems();
        }
    }

    /**
     * A full refresh measures widths again and may scroll the highlighted column into view.
     */
    public final void refresh() {
        refreshLayout(true);
    }
    
    protected final void refreshLayout(boolean invalidateWidth) {
        updateLayout(invalidateWidth, true);
    }

    protected void updateLayout(boolean invalidateWidth, boolean doScroll) {
        selectedIndex = invalidIndex;

        // The cache is always rebuilt when it is missing, even if the caller asked to keep the
        // widths.
        invalidateWidth |= columnWidths == null;
        if (invalidateWidth) {
            columnWidths = null;
        }

        if (doScroll) {
            flingHelper.reset();
        }

        final int rows = getRowCount();
        if (model.isEmpty()) {
            contentWidth = 0;
            contentHeight = 0;

        } else {
            final int[] widths = computeColumnWidths();
            final int column = highlightIndex / rows;
            final int width = getWidth();
            final int length = widths.length;
            int start;
            int end;
            int sum = 0;
            int i = 0;

            // After this loop i is column + 1 and sum is the right edge of the highlighted column.
            // For example, widths [100,150,120] with the highlight in column 1 give sum 250.
            for (; i <= column; i++) {
                sum += widths[i];
            }

            // if column < 0, highlightIndex == invalidIndex,
            if (column >= 0) {
                end = sum - 1;
                start = sum - widths[column];
                // Here start and end are the pixel span of the highlighted column, limited to one
                // view width. With the example widths and a 200px view, start is 100 and end is
                // min(300, 249) = 249.
                end = Math.min(start + width, end);
            } else {
                start = end = 0;
            }

            for (; i < length; i++) {
                sum += widths[i];
            }

            contentWidth = sum;
            if (contentWidth > width) {
                // The extra scroll extent is added only when the content overflows the view.
                contentWidth += getHorizontalScrollExtent();
            }

            if (doScroll) {
                final int screenWidth = getLayoutRect().right;
                if (screenWidth < contentWidth) {
                    // If the column's end is past the visible right edge, its start is aligned
                    // left, bounded by the scroll range minus the width. If its start is left of
                    // the view, its end is aligned right. With the example, scrollX 0 and a range
                    // of 370, the view scrolls to min(100, 170) = 100.
                    if (end >= getScrollX() + width) {
                        scrollTo(Math.min(start, computeHorizontalScrollRange() - getWidth()), 0);
                    } else if (start < getScrollX()) {
                        scrollTo(Math.max(0, end - width + 1), 0);
                    }
                } else {
                    scrollTo(0, 0);
                }
            }

            // height is taken from the view again
            contentHeight = -1;
        }

        if (invalidateWidth) {
            // Children are rebuilt only with new widths. Pooled views past the laid-out count are
            // then blanked so stale candidates do not show.
            layoutItems();
        }
        clearUnusedViews();
        invalidate();
        requestLayout();
    }

    /**
     * This is the extra scrollable width subclasses can add past the last column when the content
     * overflows; the base class adds none.
     */
    protected int getHorizontalScrollExtent() {
        return 0;
    }

    /**
     * Skips slots with no view.
     */
    private void clearUnusedViews() {
        // Views at indices from getLayoutedItemCount() up to MAX_ITEMS stay children but lose
        // their text.
        for (int i = getLayoutedItemCount(); i < MAX_ITEMS; i++) {
            final TextView text = itemViews[i];
            if (text == null) {
                continue;
            }
            resetView(text);
        }
    }

    /**
     * Subclasses may extend this reset. The base version only clears text that is not already
     * empty.
     */
    protected void resetView(final TextView v) {
        if (v == null) {
            return;
        }

        if (!TextUtils.isEmpty(v.getText())) {
            v.setText("");
        }
    }

    protected final void applyMeasureSpecs(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A zero size leaves the stored edge unchanged, so getLayoutRect keeps its earlier value
        // or falls back.
        final int suggestWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (suggestWidth > 0) {
            layoutRect.right = layoutRect.left + suggestWidth;
        }

        final int suggestHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (suggestHeight > 0) {
            layoutRect.bottom = layoutRect.top + View.resolveSize(suggestHeight, heightMeasureSpec);
        }
    }

    /**
     * All pooled item views are removed and dropped so that layoutItems builds them again with the
     * new style. The font height is used directly as the text size, and the touch helper is
     * configured with half of it.
     */
    public void applyTheme() {
        for (int i = 0; i < MAX_ITEMS; i++) {
            TextView view = itemViews[i];
            if (view == null) {
                continue;
            }
            removeView(view);
            itemViews[i] = null;
        }

        style = service.getSettings().getCandidateView();

        final float size = getFontHeight();
        textPaint.setTextSize(size);

        setBackgroundColor(style.backgroundColor);
        setPadding(0, 0, 0, 0);
        touchHelper.configure(size / 2, true, true);
        // For example, a 48px font gives min(12, maxVerticalPadding).
        verticalPadding = Math.min((int) (size * codeFromRow), maxVerticalPadding);

        // Both caches are reset so that the next measure and row query use the new font size.
        maxRowCount = -1;
        minColumnWidth = -1;

        invalidate();
    }
}
