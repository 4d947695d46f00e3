/*
 * A vertically scrolling block of key rows whose row height comes from a dimension resource.
 * relayout stacks rowsPerPage+1 KeyRow objects at rowHeight intervals, and layoutKeys then spreads
 * the width over the grid's columns, reserving 6 pixels for a scrollbar while more rows exist than
 * fit. draw clips to the block, shifts the content by the partial-row scroll, draws each labeled
 * key, and overlays the scrollbar; getKeyAt applies the same shift to touches. Height changes in
 * resetRows, reflow and setVerticalBounds recompute visibleRows and then call scrollBy(0).
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.inputmethodservice.Keyboard;
import android.widget.TextView;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.ScrollbarStyle;
import com.justsystems.atokmobile.pv.service.R;

import java.util.List;

public class KeyRowView extends ScrollableKey {
    /**
     * Restored into rowsPerPage by reflow.
     */
    private final int defaultRowCount;

    KeyRowView(Resources resources, Keyboard.Row row, int x, int y,
               XmlResourceParser xml, KeyGridAdapter grid,
               int maxRows, int defaultRows) {
        super(resources, row, x, y, xml, grid, maxRows, defaultRows);

        int keyHeight = resources.getDimensionPixelSize(R.dimen.key_height_code);
        rowHeight = keyHeight;
        // visibleRows is fractional; for example, height 300 with key height 80 gives 3.75.
        visibleRows = (float) height / keyHeight;
        defaultRowCount = defaultRows;
        columnIndex = 0;
    }

    private void layoutKeys() {
        int columns = grid.getColumnCount();
        // Returning here with zero columns avoids dividing by zero below; an empty row list also
        // leaves keys untouched.
        if (columns == 0) {
            return;
        }

        if (rows.size() == 0) {
            return;
        }

        Keyboard.Key header = rows.get(0).headerKey;
        // The first row's header width is subtracted once and is assumed to hold for every row.
        int headerWidth = (header != null) ? header.width : 0;
        // room reserved for the scrollbar
        int scrollbarWidth = (int) (cachedHasMoreRows ? 6.0f : 0.0f);

        // Leftover pixels go one each to the leading keys. For example, width 323, header 20,
        // scrollbar 6 and 4 columns give a base of 74 and extra 1, so the first key is 75 wide and
        // the others 74.
        int baseColumnWidth = (width - headerWidth - scrollbarWidth) / columns;
        int extraPixels = width - (baseColumnWidth * columns)
                - scrollbarWidth - headerWidth;

        for (KeyRow rowData : rows) {
            AtokKey headerKey = rowData.headerKey;
            int currentX = x;
            if (headerKey != null) {
                headerKey.x = currentX;
                currentX += headerKey.width;
            }
            for (int index = 0; index < rowData.keys.length; index++) {
                int keyWidth;
                if (index < extraPixels) {
                    keyWidth = baseColumnWidth + 1;
                } else {
                    keyWidth = baseColumnWidth;
                }
                Keyboard.Key rawKey = rowData.keys[index];
                rawKey.width = keyWidth;
                rawKey.x = currentX;
                currentX += keyWidth;
            }
        }
    }

    @Override
    public boolean scrollByDelta(float touchX, float touchY) {
        // Only the vertical coordinate drives scrolling; touchX is ignored.
        return scrollBy(touchY);
    }

    @Override
    public void draw(Canvas canvas, KeyboardRenderer renderer, List labelViews) {
        // Rows are built lazily on the first draw if layout has not run yet.
        if (!laidOut) {
            updateRows();
        }

        // older platforms restore the clip with Region.Op.REPLACE instead of save/restore
        if (CompatUtils.isApi28OrNewer()) {
            canvas.save();
        }

        // This is the scroll within the first visible row; for example, scrollOffset 250,
        // firstVisibleRow 3 and rowHeight 80 give a 10-pixel upward shift.
        float scrollPixels = scrollOffset - (firstVisibleRow * rowHeight);
        int clipRight = x + width;
        int clipBottom = y + height;
        // The clip is captured before narrowing so older platforms can restore it with REPLACE.
        Rect savedClip = canvas.getClipBounds();

        canvas.clipRect(x, y, clipRight, clipBottom);
        canvas.translate(0, -scrollPixels);

        // viewIndex advances only for labeled non-header keys, so labelViews must list views in
        // that same row order; headers are drawn without a view.
        int viewIndex = 0;

        for (KeyRow rowData : rows) {
            AtokKey header = rowData.headerKey;
            if (header != null) {
                if (header.label != null) {
                    renderer.drawKey(canvas, header, null);
                }
            }
            for (AtokKey rawKey : rowData.keys) {
                if (rawKey.label != null) {
                    TextView labelView = (labelViews != null)
                            ? (TextView) labelViews.get(viewIndex) : null;
                    renderer.drawKey(canvas, rawKey, labelView);
                    viewIndex++;
                }
            }
        }

        // The translation is undone before the scrollbar so the scrollbar stays fixed while
        // content scrolls.
        canvas.translate(0, scrollPixels);

        if (cachedHasMoreRows) {
            // Total content height minus the visible height, floored at 0; for example, 10 rows of
            // 80 in a 300-pixel block gives 500.
            int scrollRange = Math.max(0, grid.getRowCount() * rowHeight - height);
            ScrollbarStyle.ScrollbarRenderer.drawVerticalScrollbar(canvas,
                    BaseAtokInputMethodService.getInstance().getSettings().getCurrentTheme().hintTextColor,
                    true, x, y, clipRight, clipBottom, scrollOffset, scrollRange, paint);
        }

        if (CompatUtils.isApi28OrNewer()) {
            canvas.restore();
        } else {
            canvas.clipRect(savedClip, Region.Op.REPLACE);
        }
    }

    @Override
    public AtokKey getKeyAt(int touchX, int touchY) {
        if (!isInside(touchX, touchY)) {
            return null;
        }
        // This is the integer form of the shift used in draw, added to touchY to map the touch
        // into unscrolled row coordinates. The first row that reports a key wins.
        int scrollPixels = (int) scrollOffset - firstVisibleRow * rowHeight;
        int adjustedY = touchY + scrollPixels;
        for (KeyRow rowData : rows) {
            AtokKey key = rowData.getKeyAt(touchX, adjustedY);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    @Override
    protected void relayout() {
        rows.clear();
        int columns = grid.getColumnCount();
        float usableWidth = width - headerWidth;
        float columnWidth;
        // The 6-pixel scrollbar gap here matches the one in layoutKeys.
        if (cachedHasMoreRows) {
            columnWidth = (usableWidth - 6.0f) / columns;
        } else {
            columnWidth = usableWidth / columns;
        }
        int currentY = y;
        // The loop runs inclusively, so rowsPerPage+1 rows are created to cover a partly scrolled
        // top and bottom.
        for (int i = 0; i <= rowsPerPage; i++) {
            KeyRow rowData = new KeyRow(row, columns, x, currentY,
                    (int) headerWidth, columnWidth, rowHeight, true);
            rows.add(rowData);
            currentY += rowHeight;
        }
    }

    @Override
    protected void resetRows() {
        visibleRows = (float) height / rowHeight;
        // For example, visibleRows 3.75 rounds to 4, giving rowsPerPage 5.
        rowsPerPage = Math.round(visibleRows) + 1;
        // Clearing laidOut forces updateRows to rebuild, and scrollBy(0) reapplies the current
        // scroll to the new size.
        if (laidOut) {
            laidOut = false;
            updateRows();

            scrollBy(0);
        }
    }

    @Override
    protected void reflow() {
        rowsPerPage = defaultRowCount;
        // Height resets to the row's default height times rowSpan, and rowsPerPage to the
        // constructor's default count.
        height = row.defaultHeight * rowSpan;
        visibleRows = (float) height / rowHeight;
        if (laidOut) {
            laidOut = false;
            updateRows();
            scrollBy(0);
        }
    }

    @Override
    void setVerticalBounds(int height, int y) {
        // The delta is taken before super updates this.y; existing keys are then moved rather than
        // rebuilt (y 100 to 140 shifts each key by 40).
        int yDelta = y - this.y;
        super.setVerticalBounds(height, y);

        visibleRows = (float) height / rowHeight;
        for (KeyRow rowData : rows) {
            Keyboard.Key header = rowData.headerKey;
            if (header != null) {
                header.y += yDelta;
            }
            for (AtokKey rawKey : rowData.keys) {
                rawKey.y += yDelta;
            }
        }

        if (laidOut) {
            boolean canScroll = hasMoreRows();
            // When scrollability flips, widths are recomputed to add or drop the 6-pixel scrollbar
            // gap.
            if (canScroll != cachedHasMoreRows) {
                cachedHasMoreRows = canScroll;
                layoutKeys();
            }
        }
        scrollBy(0);
    }

    @Override
    void adjustWidth(boolean expanded, int amount) {
        super.adjustWidth(expanded, amount);
        // Key widths and x positions are redistributed after every width change.
        layoutKeys();
    }
}
