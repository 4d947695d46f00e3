/*
 * Builds a scrollable keyboard whose layout XML may declare one scrolling key grid and one
 * category tab strip. createKeyFromXml creates these, the constructors take them out of the
 * ordinary key list, and hit testing, invalidation and drawing go to them before the remaining
 * keys. shrinkKeyboard and expandKeyboard resize the grid, move the bottom-edge keys, and swap the
 * toggle key's code, icon and text. Margin preference keys and vertical mode depend on settings
 * and on the layout, which releasePressedKeys refreshes and onDetached clears. A static offset
 * lets saveScrollOffset and restoreScrollOffset carry the grid's scroll position from one instance
 * to the next.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import java.util.List;

/**
 * ExpandableKeyboard represents a keyboard which supports shrink/expand.
 */
public abstract class ExpandableKeyboard extends ScrollableKeyboard
            implements KeyGridAdapter {

    /**
     * Static, so a value saved by one keyboard instance is restored by whichever instance next
     * calls restoreScrollOffset; zero means nothing is pending.
     */
    private static float savedScrollOffset = 0;

    /**
     * Declared without initializers, so any value createKeyFromXml stores while the superclass
     * constructor runs is kept. An explicit initializer, even = null, would run after super() and
     * overwrite it.
     */
    protected PictoCategoryKey tabKey;
    protected ScrollableKey  horizontalKey;
    /**
     * Null after onDetached until releasePressedKeys reads the saved mode again; getPreferenceKey
     * dereferences it when the keyboard is split.
     */
    private KeyboardType  layout;
    /**
     * A nonzero value makes drawKeys pass pooled hint views to the grid; zero draws the grid
     * without them.
     */
    protected int  activeIndex = 0;
    protected boolean  highlightEnabled = false;
    protected InputHistory.HistoryList keyboardState;

    protected ExpandableKeyboard(Context context,
                        KeyboardType layoutSpec, AtokKeyboardView view,
                        KeyboardSettings settings) {
        // Delegates with the layout id passed as the int argument of the next constructor.
        this(context, layoutSpec, view, settings, layoutSpec.getLayoutId());
    }

    protected ExpandableKeyboard(Context context,
            KeyboardType layoutSpec, AtokKeyboardView view,
            KeyboardSettings settings, int columnSpan) {
        super(context, layoutSpec, view, settings, columnSpan);
        horizontalMode = false;
        verticalMode = true;
        // The grid and the tab strip are drawn and hit-tested on their own in drawKeys and
        // findKeyAt. They are removed from the generic key list, because leaving them in would
        // have painter.drawKeys draw them a second time.
        List<Key> keys = super.getKeys();
        if (horizontalKey != null) {
            keys.remove(horizontalKey);
        }
        if (tabKey != null) {
            keys.remove(tabKey);
        }
    }

    protected ExpandableKeyboard(Context context,
            KeyboardType layoutSpec, AtokKeyboardView view,
            KeyboardSettings settings,
            int columnSpan, int rowSpan) {
        // Forwards to the seven-argument constructor: the layout id, columnSpan and rowSpan fill
        // its columnSpan, rowSpan and maxRowSpan, in that order.
        this(context, layoutSpec, view, settings, layoutSpec.getLayoutId(),
                columnSpan, rowSpan);
    }

    protected ExpandableKeyboard(Context context,
            KeyboardType layoutSpec, AtokKeyboardView view,
            KeyboardSettings settings,
            int columnSpan, int rowSpan, int maxRowSpan) {
        super(context, layoutSpec, view, settings, columnSpan, rowSpan, maxRowSpan);
        horizontalMode = false;
        verticalMode = true;
        List<Key> keys = super.getKeys();
        if (horizontalKey != null) {
            keys.remove(horizontalKey);
        }
        if (tabKey != null) {
            keys.remove(tabKey);
        }
    }

    @Override
    public int getExtraHeight(int topEdge) {
        // The extra height the superclass reports is also applied as a horizontal offset to the
        // tab strip, key -77 and the grid, on the side given by leftAligned.
        int height = super.getExtraHeight(topEdge);
        applyScrollOffset(leftAligned, height);
        return height;
    }

    @Override
    protected String getPreferenceKey(Resources res, int type, int side) {
        // resId stays 0 in three cases: the side is unmatched, the layout family is unhandled, or
        // neither special margins nor split mode apply. In each case null is returned instead of a
        // preference key.
        int resId = 0;
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        boolean specialOwnMargin = service.getSettings().isSpecialOwnMargin();
        if (specialOwnMargin) {
            // type 1 picks the plain pair and any other type picks the _land pair; side 1 is left
            // and side 2 is right.
            if (type == 1) {
                switch (side) {
                case 1:
                    resId = R.string.pref_special_kbd_left_margin;
                    break;
                case 2:
                    resId = R.string.pref_special_kbd_right_margin;
                    break;
                }
            } else {
                switch (side) {
                case 1:
                    resId = R.string.pref_special_kbd_left_margin_land;
                    break;
                case 2:
                    resId = R.string.pref_special_kbd_right_margin_land;
                    break;
                }
            }
        } else if (isSplit()) {
            // Split layouts ask the family's own keyboard class for the resource: family 3 asks
            // TenKeyKeyboard and family 1 asks QwertyKeyboard.
            switch (layout.family) {
            case 3:
                resId = TenKeyKeyboard.marginLabelRes(type, side);
                break;
            case 1:
                resId = QwertyKeyboard.getLabelResId(type, side);
                break;
            }
        }
        if (resId == 0) {
            return null;
        }
        return res.getString(resId);
    }

    void saveScrollOffset() {
        // Assumes horizontalKey is set, since it is dereferenced without a check.
        savedScrollOffset = horizontalKey.scrollOffset;
    }

    @Override
    public void invalidateView() {
        if (horizontalKey != null) {
            super.invalidateKey(horizontalKey);
        }
    }

    void restoreScrollOffset() {
        // Applied as a relative scroll and then cleared, so a saved offset is restored only once.
        if (savedScrollOffset != 0) {
            horizontalKey.scrollBy(savedScrollOffset);
            savedScrollOffset = 0;
        }
    }

    protected int getTabHeight() {
        if (tabKey == null) {
            return 0;
        }
        return tabKey.height;
    }

    KeyboardType getLayout() {
        return layout;
    }

    @Override
    protected final Key createKeyFromXml(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
        // scroll chooses the key type; a missing attribute or any other value falls through to the
        // default key.
        String scroll = parser.getAttributeValue(null, "scroll");
        // rows and cols may be a resource reference or a literal integer.
        // getAttributeResourceValue returns 0 when the attribute is not a reference, and then the
        // literal is read with a default of 1: rows="3" yields 3, and a missing attribute yields
        // 1.
        int rows = parser.getAttributeResourceValue(null, "rows", 0);
        if (rows == 0) {
            rows = parser.getAttributeIntValue(null, "rows", 1);
        } else {
            rows = res.getInteger(rows);
        }
        int cols = parser.getAttributeResourceValue(null, "cols", 0);
        if (cols == 0) {
            cols = parser.getAttributeIntValue(null, "cols", 1);
        } else {
            cols = res.getInteger(cols);
        }
        boolean symbolVerticalScroll =
                BaseAtokInputMethodService.getInstance().getSettings().isSymbolVerticalScroll();
        // A horizontal grid becomes a vertical KeyRowView when the symbol-vertical-scroll setting
        // is on.
        if ("vertical".equals(scroll) || ("horizontal".equals(scroll) && symbolVerticalScroll)) {
            // Height in key units, divided with integer division and then increased by one:
            // defaultHeight 120, rows 4 and key_height_code 40 px give 480 / 40 + 1 = 13.
            int height = parent.defaultHeight * rows
                            / res.getDimensionPixelSize(R.dimen.key_height_code) + 1;
            horizontalKey = new KeyRowView(res, parent, x, y, parser, this,
                    rows, height);
            return horizontalKey;
        } else if ("horizontal".equals(scroll)) {
            horizontalKey = new HorizontalScrollKey(res, parent, x, y, parser,
                    this, rows, cols);
            return horizontalKey;
        } else if ("tab".equals(scroll)) {
            tabKey = new PictoCategoryKey(res, parent, x, y, parser, this);
            return tabKey;
        }
        return super.createKeyFromXml(res, parent, x, y, parser);
    }

    @Override
    public void setVisibleRange(int firstVisibleRow, int lastVisibleRow) {
        // Sub-classes can override this method.
    }

    void shrinkKeyboard(Rect bounds) {
        // Does nothing for layouts without a grid.
        if (horizontalKey == null) {
            return;
        }
        int shrinkHeight = 0;
        // The toggle key, looked up by code -44, is switched to code -45 with the shrink icon and
        // text; expandKeyboard switches it back.
        Key key = getKey(-44);
        if (key != null) {
            key.codes[0] = -45;
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            Resources res = service.getResources();
            key.icon = res.getDrawable(service.getSettings().getCurrentTheme().isNewTheme()
                    ? R.drawable.new_key_kbd_shrink : R.drawable.key_kbd_shrink);
            key.text = res.getString(R.string.key_prev_shrink);
        }
        // The view's top padding is used as the gap left under the bottom row.
        int bottomPadding = keyboardView.getPaddingTop();
        if (tabKey != null) {
            // shrink height and update keys
            Key gKey = null;
            // Every key with the EDGE_BOTTOM bit is pinned to the bottom of bounds. shrinkHeight
            // takes the height of the last such key in list order, and stays 0 when there is no
            // tab strip and the grid is not a KeyRowView.
            for (Key k : getKeys()) {
                if ((k.edgeFlags & Keyboard.EDGE_BOTTOM) != 0) {
                    k.y = bounds.height() - k.height - bottomPadding;
                    gKey = k;
                }
            }
            shrinkHeight = (gKey != null) ? gKey.height : 0;
        } else if (horizontalKey instanceof KeyRowView) {
            Key gKey = null;
            for (Key k : getKeys()) {
                if ((k.edgeFlags & Keyboard.EDGE_BOTTOM) != 0) {
                    k.y = bounds.height() - k.height - bottomPadding;
                    gKey = k;
                }
            }
            shrinkHeight = (gKey != null) ? gKey.height : 0;
        }
        // update the height and reset layout of rows
        horizontalKey.height = bounds.height()
                 - getKeys().get(0).height - shrinkHeight - bottomPadding;
        // The grid gets what is left of bounds after the first key's row, the bottom row and the
        // padding: 600 − 80 − 90 − 10 = 420. resetRows then lays the rows out for that height.
        horizontalKey.resetRows();

        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        createController(service).repeatController.reset();
    }

    void expandKeyboard() {
        if (horizontalKey == null) {
            return;
        }
        Key key = getKey(-44);
        if (key != null) {
            key.codes[0] = -44;
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            Resources res = service.getResources();
            key.icon = res.getDrawable(service.getSettings().getCurrentTheme().isNewTheme()
                    ? R.drawable.new_key_kbd_expand : R.drawable.key_kbd_expand);
            key.text = res.getString(R.string.key_prev_expand);
        }
        // reflow recomputes the grid height first, because the bottom keys are placed directly
        // under the grid.
        horizontalKey.reflow();
        if (tabKey != null) {
            // Only keys whose edgeFlags equal exactly EDGE_BOTTOM are moved, whereas
            // shrinkKeyboard tests the bit. Each moved key lands at the first key's height plus
            // the grid height.
            for (Key k : getKeys()) {
                if (k.edgeFlags == Keyboard.EDGE_BOTTOM) {
                    k.y = getKeys().get(0).height + horizontalKey.height;
                }
            }
        } else if (horizontalKey instanceof KeyRowView) {
            for (Key k : getKeys()) {
                if (k.edgeFlags == Keyboard.EDGE_BOTTOM) {
                    k.y = getKeys().get(0).height + horizontalKey.height;
                }
            }
        }

        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        createController(service).repeatController.reset();
    }

    protected void applyScrollOffset(boolean left, int d) {
        // d narrows each of the three regions, and with left set it also moves them right by d,
        // keeping their right edge. For key -77 at x 0, width 300 and d 20, left gives x 20 and
        // width 280; otherwise it gives x 0 and width 280.
        if (tabKey != null) {
            tabKey.adjustWidth(left, d);
        }
        Key key = getKey(-77);
        if (key != null) {
            if (left) {
                key.x += d;
            }
            key.width -= d;
        }
        if (horizontalKey != null) {
            horizontalKey.adjustWidth(left, d);
        }
    }

    @Override
    protected AtokKey findKeyAt(int x, int y) {
        // The tab strip is checked before the grid. A point inside either one returns that
        // region's result, even null, without falling back to the generic keys.
        if (tabKey != null && tabKey.isInside(x, y)) {
            return tabKey.getKeyAt(x, y);
        }
        if (horizontalKey != null && horizontalKey.isInside(x, y)) {
            return horizontalKey.getKeyAt(x, y);
        }
        return super.findKeyAt(x, y);
    }

    @Override
    void invalidateKey(Key key) {
        // A key inside the grid also repaints its whole line across the grid: with columnIndex 0,
        // the key's column over the grid's full height; otherwise, the key's band over the grid's
        // full width.
        if (horizontalKey != null && horizontalKey.isInside(key.x, key.y)) {
            if (horizontalKey.columnIndex == 0) {
                int top = horizontalKey.y;
                int bottom = top + horizontalKey.height;
                super.invalidateRect(key.x, top, key.x + key.width, bottom);
            } else {
                int left = horizontalKey.x;
                int right = left + horizontalKey.width;
                super.invalidateRect(left, key.y, right, key.y + key.height);
            }
        }
        super.invalidateKey(key);
    }

    @Override
    void drawKeys(Canvas canvas, boolean shouldDrawBackground) {
        KeyboardRenderer painter = keyboardView.getPainter();
        // Drawing order sets the stacking: background, then grid, then tab strip, then the
        // remaining keys on top.
        if (shouldDrawBackground) {
            painter.drawBackground(canvas);
        }
        if (horizontalKey != null) {
            if (activeIndex != 0) {
                horizontalKey.draw(canvas, painter,
                        keyboardView.viewBridge.getPooledViews(activeIndex));
            } else {
                horizontalKey.draw(canvas, painter, null);
            }
        }
        if (tabKey != null) {
            tabKey.draw(canvas, painter);
        }
        if (highlightEnabled) {
            painter.drawKeys(canvas, super.getKeys(), keyboardView.viewBridge.getMeasureView());
        } else {
            painter.drawKeys(canvas, super.getKeys(), null);
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Cleared here and read back in releasePressedKeys.
        layout = null;
    }

    @Override
    public void releasePressedKeys() {
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        layout = service.getViewController().getKeyboardState().getSavedMode();
        // Determine the scrolling mode.
        boolean willSetVerticalMode = false;
        // With special margins on, verticalMode keeps its value. Otherwise, for families 3 and 1,
        // it becomes false when the tablet setting for the current orientation is on, and true in
        // every other case, including all other families.
        if (!service.getSettings().isSpecialOwnMargin()) {
            KeyboardSettings settings = service.getSettings();
            int orientation = service.getResources().getConfiguration().orientation;
            switch (layout.family) {
            case 3:
                willSetVerticalMode = (settings.isTenkeyTabletLand()
                              && (orientation == Configuration.ORIENTATION_LANDSCAPE))
                        || (settings.isTenkeyTabletPort() && (orientation == Configuration.ORIENTATION_PORTRAIT));
                break;
            case 1:
                willSetVerticalMode = (settings.isQwertyTabletLand()
                             && (orientation == Configuration.ORIENTATION_LANDSCAPE))
                        || (settings.isQwertyTabletPort() && (orientation == Configuration.ORIENTATION_PORTRAIT));
                break;
            }
            verticalMode = !willSetVerticalMode;
        }
        // SIP layout mode is set to follow the view's current state before the superclass releases
        // the keys.
        if (keyboardView.isSipLayoutActive()) {
            keyboardView.enterSipLayoutMode();
        } else {
            keyboardView.exitSipLayoutMode();
        }
        super.releasePressedKeys();
        // keyboardState is refreshed from the view's shared cache for the current keyboardMode.
        keyboardState = keyboardView.getCommonCacheEntry(keyboardMode);
    }

    @Override
    final void scaleKeys(float scale) {
        // After scaling, the grid is placed below the first key's row. With a tab strip, the tab
        // row takes that height and the grid three times it: a first height of 60 gives tab 60,
        // grid y 60, grid height 180. A KeyRowView without tabs gets four times the second key's
        // height, so at least two keys are required.
        super.scaleKeys(scale);
        if (horizontalKey != null) {
            if (tabKey != null) {
                int top = getKeys().get(0).height;
                tabKey.setRowHeight(top);
                horizontalKey.setVerticalBounds(top * 3, top);
            } else if (horizontalKey instanceof KeyRowView) {
                int rowHeight = getKeys().get(0).height;
                int g = getKeys().get(1).height;
                horizontalKey.setVerticalBounds(g * 4, rowHeight);
            }
        }
    }

}
