/*
 * The contract through which a scrolling key grid asks its data source for row and column counts
 * and row contents, and reports which rows are visible.
 */
package com.taltero.mobile.core.keyboard;

interface KeyGridAdapter {
    /** キーの割り当てなど、データ形状が変化したことを通知する */
    void invalidateView();

    int getColumnCount();

    /** The parameter <code>row</code> is fixed */
    void fillRow(int row, KeyRow r);

    void setVisibleRange(int firstVisibleRow, int visibleRows);

    int getRowCount();
}
