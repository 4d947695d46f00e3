/*
 * A single key that draws a scrolling grid of key rows whose contents come from a KeyGridAdapter.
 * Scrolling is kept as a pixel offset in units of rowHeight. scrollBy and setFirstRow both reduce
 * that offset to firstVisibleRow and call updateRows. updateRows lays out the reused KeyRow list
 * again when the adapter's column count or the need for scrolling changes, tells the adapter the
 * visible range, and then has it fill each row. Subclasses supply drawing, layout and hit testing.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.view.ScrollbarStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * スクロールが可能なキーを示す。
 */
abstract class ScrollableKey extends Keyboard.Key implements ScrollbarStyle {

    protected final Keyboard.Row row; // 親となるキーボードの行情報
    protected final KeyGridAdapter grid;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int firstVisibleRow;
    /**
     * Header width in pixels: the headerWidth XML attribute read as a fraction of the screen
     * width, or 0 if the attribute is absent.
     */
    protected final float headerWidth;

    /** rowHeight はスクロール量の単位としても使用される */
    protected int rowHeight;
    /** (縦方向に連結した) 行数 */
    protected final int rowSpan;
    protected int columnIndex;
    protected int rowsPerPage;
    /**
     * Rows that fit in the key, possibly fractional; this decides whether scrolling is needed and
     * which first row is the last one allowed.
     */
    protected float visibleRows;
    /**
     * Scroll position in pixels from the top row; firstVisibleRow is this value divided by
     * rowHeight.
     */
    protected float scrollOffset;
    /**
     * Together with the two fields below, these record the state at the last relayout, which
     * updateRows compares to decide whether to lay out again.
     */
    protected boolean laidOut;
    protected boolean cachedHasMoreRows;
    protected int cachedColumnCount;
    /**
     * KeyRow views reused for each visible row; their count, not the adapter's row count, limits
     * how many rows get filled.
     */
    protected final ArrayList<KeyRow> rows = new ArrayList<KeyRow>();

    public float getRowHeight() {
        return rowHeight;
    }

    ScrollableKey(Resources res, Keyboard.Row parent, int x, int y,
            XmlResourceParser parser, KeyGridAdapter grid, int rowSpan,
            int rowsPerPage) {
        super(res, parent, x, y, parser);
        this.row = parent;
        this.grid = grid;
        this.rowsPerPage = rowsPerPage;
        this.visibleRows = rowsPerPage;
        this.rowSpan = rowSpan;
        // The key spans rowSpan keyboard rows, so its height is one row's height times rowSpan.
        this.height *= rowSpan;
        final float widthRatio = parser.getAttributeFloatValue(null,
                "headerWidth", 0);
        this.headerWidth = res.getDisplayMetrics().widthPixels * widthRatio;
    }

    @Override
    public boolean isInside(int x, int y) {
        // Edges count as inside.
        return this.x <= x && x <= this.x + width && this.y <= y
                && y <= this.y + height;
    }

    protected boolean hasMoreRows() {
        return visibleRows < grid.getRowCount();
    }

    protected int getMaxFirstRow() {
        // For example, 100 rows with 4.5 visible gives 100 - 5 = 95; when all rows fit, the result
        // is 0.
        return Math.max(0, grid.getRowCount() - (int) Math.ceil(visibleRows));
    }

    /**
     * Returns false when clamping leaves the offset unchanged, so a caller can tell that the
     * scroll hit an end.
     */
    public boolean scrollBy(float delta) {
        int max = getMaxFirstRow(); // 最後まで移動したときのfirstRow
        float t = scrollOffset;
        scrollOffset += delta;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else {
            // Limit offset to the length of the cell array
            int viewportSize = 0;
            // The end limit depends on the subclass: a KeyRowView measures against height, a
            // HorizontalScrollKey against width + 1, and any other subclass gets a limit of 0,
            // which holds it at the top.
            if (this instanceof KeyRowView) {
                // 全体の表示に必要なスクロール量
                final int requiredSize = grid.getRowCount() * rowHeight;
                viewportSize = Math.max(0, requiredSize - height);
            } else if (this instanceof HorizontalScrollKey) {
                // 全体の表示に必要なスクロール量
                final int requiredSize = grid.getRowCount() * rowHeight;
                viewportSize = Math.max(0, requiredSize - width + 1);
            }
            if (scrollOffset > viewportSize)
                scrollOffset = viewportSize;
        }
        if (t == scrollOffset) {
            return false; // no move
        }
        // rowHeight must be nonzero here. For example, rowHeight 40 and offset 130 give first row
        // 3, which is then capped at getMaxFirstRow.
        int firstRow = (int) scrollOffset / rowHeight;
        firstRow = (firstRow <= max ? firstRow : max);
        if (firstVisibleRow != firstRow) {
            firstVisibleRow = firstRow;
            updateRows();
        }
        grid.invalidateView(); // also for move-to-zero
        return true;
    }

    protected abstract void draw(Canvas canvas, KeyboardRenderer renderer,
            List modes);

    protected abstract void reflow();

    protected abstract void resetRows();

    protected abstract void relayout();

    /**
     * 親行に対して設定された最終的な高さと位置を受け取る
     */
    void setVerticalBounds(int height, int y) {
        this.height = height;
        this.y = y;
    }

    void adjustWidth(boolean expand, int extend) {
        // Shrinks the key by extend pixels, from the left edge when expand is true and from the
        // right edge otherwise.
        if (expand) {
            x += extend;
        }
        width -= extend;
    }

    protected abstract AtokKey getKeyAt(int xPos, int yPos);

    void releasePressedKeys() {
        for (Iterator i = rows.iterator(); i.hasNext();) {
            KeyRow row = (KeyRow) i.next();
            for (int j = 0; j < row.keys.length; j++) {
                AtokKey key = row.keys[j];
                key.pressed = false;
            }
        }
    }

    /**
     * 先頭行を設定して、グリッドが指定する範囲でキーのラベルを設定します。
     *
     */
    public void setFirstRow(int row) {
        // Only the upper bound is applied. The offset snaps to the start of the row, dropping any
        // partial scroll.
        int max = getMaxFirstRow();
        if (row > max) {
            row = max;
        }
        scrollOffset = rowHeight * row;
        firstVisibleRow = row;
        updateRows();
    }

    protected void updateRows() {
        // Layout runs on the first call and again whenever the column count or the need for
        // scrolling changes, always before any row is filled.
        if (!laidOut || grid.getColumnCount() != cachedColumnCount
                || cachedHasMoreRows != hasMoreRows()) {
            cachedHasMoreRows = hasMoreRows();
            cachedColumnCount = grid.getColumnCount();
            laidOut = true;
            relayout();
        }
        final int rowCount = grid.getRowCount();
        // For example, 8 row views, 100 rows and first row 95 give 5 visible rows.
        final int visibleRows = Math.min(rows.size(), rowCount - firstVisibleRow);
        // The adapter learns the range before the rows are filled, so it can update its own state,
        // such as the current category, for this page first.
        grid.setVisibleRange(firstVisibleRow, visibleRows);
        int currentRow = firstVisibleRow; // absolute row number
        for (Iterator i = rows.iterator(); i.hasNext();) {
            KeyRow r = (KeyRow) i.next();
            // Views past the adapter's last row get empty labels and send no key events.
            if (currentRow >= rowCount) { // clear overflowed rows
                for (int j = 0; j < r.keys.length; j++) {
                    AtokKey key = r.keys[j];
                    key.setLabel(null);
                    key.text = null;
                    key.sendKeyEvent = false;
                }
                if (r.headerKey != null) {
                    r.headerKey.setLabel(null);
                }
            } else {
                grid.fillRow(currentRow, r);
                currentRow++;
            }
        }
    }
}
