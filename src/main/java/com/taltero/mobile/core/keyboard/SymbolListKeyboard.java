/*
 * Feeds a scrolling grid of labels from one source picked by category: the type's history, a
 * collection entry from the view, or a fixed table for the keyboard mode. selectCategory sets the
 * shared items list that getColumnCount, getRowCount and fillRow read, so the grid stays empty
 * until it has run. The controller sends category-strip keys back to selectCategory and records
 * committed labels in the history, and releasePressedKeys fills the list again afterwards.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;

import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

/**
 * The list keyboard of symbols, emoticons and pictographs: a category strip over a horizontally
 * scrolling grid whose keys commit their label. The first category is the type's input history,
 * the second the collection, the others this type's tables (LabelUtils).
 */
public final class SymbolListKeyboard extends ExpandableKeyboard {
    /** Codes of the category strip's keys count down from this one (PictoCategoryKey). */
    private static final int CATEGORY_CODE = -140;

    /**
     * Built once by createController and handed back on every later call.
     */
    private KeyTouchHandler popup;
    /**
     * Index last passed to selectCategory, kept so releasePressedKeys can show the same category
     * again.
     */
    private int category;
    /**
     * The list the grid shows; null until the first selectCategory, so getRowCount gives 0 and
     * fillRow leaves every key blank.
     */
    private InputHistory.IndexedList items;

    SymbolListKeyboard(Context context, KeyboardType type, AtokKeyboardView view,
            KeyboardSettings settings) {
        super(context, type, view, settings);
    }

    SymbolListKeyboard(Context context, KeyboardType type, AtokKeyboardView view,
            KeyboardSettings settings, int columnSpan, int rowSpan) {
        super(context, type, view, settings, columnSpan, rowSpan);
    }

    /**
     * Pictograph mode returns all its tables; every other mode wraps one table in a one-element
     * array, and any mode not listed falls back to the plain symbols.
     */
    private String[][] getTables() {
        switch (keyboardMode) {
            case SYMBOL_PICTOGRAPH:
                return LabelUtils.PICTOGRAPHS;
            case SYMBOL_EMOTICON:
                return new String[][]{LabelUtils.DEFAULT_EMOTICONS};
            case SYMBOL_UNICODE:
                return new String[][]{LabelUtils.getDefaultUnicodeSymbols()};
            default:
                return new String[][]{LabelUtils.DEFAULT_SYMBOLS};
        }
    }

    /** Shows a category's items from their start; past the last table the last one is shown. */
    void selectCategory(int index) {
        category = index;
        if (index == 0) {
            items = keyboardState;
        } else if (index == 1) {
            items = keyboardView.getCollectionCacheEntry(keyboardMode);
        } else {
            String[][] tables = getTables();
            // Clamping maps any index past the tables to the last one: emoticon mode has one
            // table, so index 5 gives min(3, 0) = 0.
            final String[] table = tables[Math.min(index - 2, tables.length - 1)];
            items = new InputHistory.IndexedList() {
                @Override
                public CharSequence get(int i) {
                    return table[i];
                }

                @Override
                public int size() {
                    return table.length;
                }
            };
        }
        if (tabKey != null) {
            tabKey.setSelectedIndex(index);
        }
        if (horizontalKey != null) {
            horizontalKey.setFirstRow(0);
        }
        invalidateView();
    }

    @Override
    public void releasePressedKeys() {
        super.releasePressedKeys();
        // keyboardState (the history) is fetched anew by super, so the list is filled again.
        selectCategory(category);
        // Runs after selectCategory, which has just set the grid back to its first row.
        restoreScrollOffset();
    }

    @Override
    KeyTouchHandler createController(BaseAtokInputMethodService service) {
        // Created once, so later calls get the controller made with the first service passed in.
        if (popup == null) {
            popup = new FlickKeyboard2(service, this, horizontalKey, tabKey) {
                @Override
                protected void onKey(AtokKey key) {
                    int code = key.getCode();
                    // Category keys stop here and never reach super: code -142 gives 140 less than
                    // -(-142), that is category 2, the first table.
                    if (code <= CATEGORY_CODE) {
                        selectCategory(CATEGORY_CODE - code);
                        return;
                    }
                    // A committed item becomes the newest of the type's history.
                    InputHistory.HistoryList history = SymbolListKeyboard.this.keyboardState;
                    // The label is added before super handles the key, and nothing is recorded
                    // when there is no history.
                    if (code == -80 && key.label != null && history != null) {
                        history.add(key.label);
                    }
                    super.onKey(key);
                }
            };
        }
        return popup;
    }

    /**
     * Keys in one line of the grid: down a column of the horizontal grid, one per keyboard row it
     * spans; across a row of the vertical grid (vertical scrolling set), as many square keys as
     * fit.
     */
    @Override
    public int getColumnCount() {
        // Without the scroll key there is nothing to measure, and returning 1 keeps getRowCount
        // from dividing by zero.
        if (horizontalKey == null) {
            return 1;
        }
        if (horizontalKey instanceof HorizontalScrollKey) {
            return horizontalKey.rowSpan;
        }
        // Width 600 and rowHeight 100 fit 6 square keys; a key narrower than one rowHeight still
        // gets 1.
        return Math.max(1, horizontalKey.width / horizontalKey.rowHeight);
    }

    /** The number of lines of the grid. */
    @Override
    public int getRowCount() {
        if (items == null) {
            return 0;
        }
        int perColumn = getColumnCount();
        // Rounds up so a partial last line is shown: 13 items at 6 per line give (13 + 5) / 6 = 3
        // lines.
        return (items.size() + perColumn - 1) / perColumn;
    }

    @Override
    public void fillRow(int row, KeyRow r) {
        for (int i = 0; i < r.keys.length; i++) {
            // Uses the key row's own length: with 6 keys, row 2 key 1 reads item 13, and an index
            // at or past size() gets a null label.
            int index = row * r.keys.length + i;
            CharSequence item = items != null && index < items.size() ? items.get(index) : null;
            r.setKeyLabel(i, item == null ? null : item.toString());
        }
    }

    @Override
    public boolean isSplit() {
        return false;
    }
}
