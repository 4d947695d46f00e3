/*
 * Lays out a scrolling key grid horizontally. Each KeyRow is a column of grid.getColumnCount()
 * stacked keys, and the rows are placed left to right, rowHeight apart, so rowHeight here is a
 * horizontal step. Only rowsPerPage + 1 KeyRows exist, and draw and getKeyAt shift by scrollOffset
 * minus firstVisibleRow times rowHeight to map them onto the scrolled content. Rows are built
 * lazily on the first draw; resetRows, reflow and adjustWidth rebuild or resize them and then call
 * scrollBy(0).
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

import java.util.List;

public class HorizontalScrollKey extends ScrollableKey {

    HorizontalScrollKey(Resources res, Keyboard.Row parent, int x, int y,
            XmlResourceParser parser, KeyGridAdapter t, int rowSpan, int columnSpan)
    {
        super(res, parent, x, y, parser, t, rowSpan, columnSpan);
        // A width of 600 with columnSpan 5 gives a 120 px step. columnIndex 1 makes
        // ExpandableKeyboard.invalidateKey repaint a key's full horizontal band.
        rowHeight = width / columnSpan;
        columnIndex = 1;
    }

    @Override
    public boolean scrollByDelta(float x, float y) {
        // Only the horizontal delta scrolls; y is ignored.
        return scrollBy(x);
    }

    @Override
    protected void draw(Canvas canvas, KeyboardRenderer renderer, List hintViews) {
        if (!laidOut) {
            updateRows();
        }
        // On API 28 and newer, the clip is undone with save and restore, because clipping with
        // Region.Op.REPLACE is rejected there. Older versions put back the saved clip bounds
        // instead.
        if (CompatUtils.isApi28OrNewer()) {
            canvas.save();
        }
        // With scrollOffset 250, firstVisibleRow 2 and rowHeight 120, scroll is 10, so the
        // recycled rows are drawn 10 px left of their laid-out place.
        final float scroll = scrollOffset - firstVisibleRow * rowHeight;
        final int right = this.x + this.width, bottom = this.y + this.height;
        Rect currentClip = canvas.getClipBounds();
        canvas.clipRect(this.x, this.y, right, bottom);
        canvas.translate(-scroll, 0);
        // The hint view index runs across all rows.
        int index = 0;
        for (KeyRow keyRow : rows) {
            final AtokKey headKey = keyRow.headerKey;
            if (headKey != null && headKey.label != null) {
                renderer.drawKey(canvas, headKey, null);
            }
            for (AtokKey key : keyRow.keys) {
                // Only labelled keys are drawn and use up a hint view, so hintViews must hold one
                // entry per labelled key in row order; header keys never take one.
                if (key.label != null) {
                    TextView hintView = null;
                    if (hintViews != null) {
                        hintView = (TextView) hintViews.get(index);
                    }
                    renderer.drawKey(canvas, key, hintView);
                    ++index;
                }
            }
        }
        // The translation is undone before the scrollbar is drawn, so the scrollbar stays fixed to
        // the key's bounds.
        canvas.translate(scroll, 0);
        if (cachedHasMoreRows) {
            // maxRange is the content width beyond the visible width, clamped at zero: 10 rows of
            // 120 in a 600 px key give 600.
            int maxRange = Math.max(0, grid.getRowCount()
                    * rowHeight - this.width);
            ScrollbarStyle.ScrollbarRenderer.drawHorizontalScrollbar(canvas,
                    BaseAtokInputMethodService.getInstance().getSettings().getCurrentTheme().hintTextColor,
                    true, this.x, this.y, right, bottom,
                    scrollOffset, maxRange, paint);
        }
        if (CompatUtils.isApi28OrNewer()) {
            canvas.restore();
        } else {
            canvas.clipRect(currentClip, Region.Op.REPLACE);
        }
    }

    @Override
    public AtokKey getKeyAt(int x, int y) {
        if (!isInside(x, y)) {
            return null;
        }
        // The hit test uses screen coordinates, then shifts x into the rows' space with the same
        // offset as draw, with scrollOffset truncated to int; y is unchanged.
        x += (int) scrollOffset - firstVisibleRow * rowHeight;
        for (KeyRow keyRow : rows) {
            AtokKey key = keyRow.getKeyAt(x, y);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    @Override
    protected void relayout() {
        rows.clear();
        // Each key's height is the grid height, less 6 px when a scrollbar is shown, divided over
        // n keys: 300 px with a scrollbar and n 3 gives 98.
        final int n = grid.getColumnCount();
        float rowHeight = this.height;
        if (cachedHasMoreRows) {
            // Shrink key height so as to make room for the scrollbar indicator.
            rowHeight -= 6.0F;
        }
        rowHeight = rowHeight / n;
        int x = this.x;
        // The <= bound builds rowsPerPage + 1 rows, one more than a page, each this.rowHeight to
        // the right of the previous one.
        for (int column = 0; column <= rowsPerPage; ++column) {
            KeyRow keyRow = new KeyRow(row, n,
                    x, this.y, (int) headerWidth, this.rowHeight, rowHeight, false);
            rows.add(keyRow);
            x += this.rowHeight;
        }
    }

    @Override
    protected void resetRows() {
        // Does nothing until the first layout, which draw performs lazily.
        if (laidOut) {
            laidOut = false;
            updateRows();
            // Move the scroll offset so that the scroll indicator will be
            // adjusted to the new scroll offset range.
            scrollBy(0.f);
        }
    }

    @Override
    protected void reflow() {
        // The height is reset to rowSpan default rows even before the first layout: defaultHeight
        // 100 and rowSpan 3 give 300.
        height = row.defaultHeight * rowSpan;
        if (laidOut) {
            laidOut = false;
            updateRows();
            // Move the scroll offset so that the scroll indicator will be
            // adjusted to the new scroll offset range.
            scrollBy(0.f);
        }
    }

    /**
     * Move the vertical position of the keys to y and change the height to height.
     * Width of the keys will not be updated.
     */
    @Override
    void setVerticalBounds(int height, int y) {
        // oldHeight and d are captured before the superclass updates height and y. The height
        // change is split evenly by integer division: going from 300 to 360 with n 3 gives dh 20,
        // so key i grows 20 and moves down 20 × i + d. Any remainder is dropped.
        final int oldHeight = this.height;
        final int d = y - this.y;
        super.setVerticalBounds(height, y);
        for (KeyRow keyRow : rows) {
            if (keyRow.headerKey != null) {
                keyRow.headerKey.y += d;
            }
            int n = keyRow.keys.length;
            int dh = (height - oldHeight) / n;
            for (int i = 0; i < n; ++i) {
                AtokKey key = keyRow.keys[i];
                key.height += dh;
                key.y += (dh * i + d);
            }
        }
    }

    /**
     * Shift the keys horizontally when left is set. Once the rows are laid
     * out, the height of the keys is recomputed as well.
     */
    @Override
    void adjustWidth(boolean left, int d) {
        super.adjustWidth(left, d);
        for (KeyRow row : rows) {
            for (AtokKey key : row.keys) {
                if (left) {
                    key.x += d;
                }
            }
        }
        // Recomputed from the new width as a fractional count of rows.
        visibleRows = (float) width / rowHeight;
        if (laidOut) {
            cachedHasMoreRows = hasMoreRows();
            // Once the rows are laid out, key heights and absolute y positions are rebuilt as in
            // relayout, because showing or hiding the scrollbar changes the room available.
            float rowHeight = this.height;
            if (cachedHasMoreRows) {
                // Shrink key height so as to make room for the scrollbar
                // indicator.
                rowHeight -= 6.0F;
            }
            rowHeight = rowHeight / grid.getColumnCount();
            for (KeyRow keyRow : rows) {
                if (keyRow.headerKey != null) {
                    keyRow.headerKey.y = y;
                }
                for (int i = 0; i < keyRow.keys.length; ++i) {
                    AtokKey key = keyRow.keys[i];
                    key.height = (int) rowHeight;
                    key.y = y + (int) (rowHeight * i);
                }
            }
            scrollBy(0.f);
        }
    }

}
