/*
 * Shows and drives the long-press popups that appear over the on-screen keyboard. There are three
 * previews: one with deletion cells, one with symbol, template and candidate grids, and one with
 * an undo cell. Each popup is not touchable, so the keyboard view keeps the touch stream.
 * onKeyDown picks or reuses a preview, onTouchMove and onTouchDown translate keyboard coordinates
 * into that preview's grid, and onTouchUp lets the preview commit its selected cell. Two handlers
 * delay showing and dismissing the popup; release cancels both and dismisses the active preview,
 * which stays cached for the next press.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.BasePopup;
import com.taltero.mobile.core.view.InputViewManager;
import com.justsystems.atokmobile.pv.service.R;

import java.util.List;

/**
 * Holds at most one active preview plus the two delayed actions; every entry point reads
 * activePreview, so nothing happens until onKeyDown has installed one.
 */
final class KeyPreviewController {

    /**
     * Replaced only when onKeyDown needs a different subclass; otherwise the same instance is
     * re-keyed, so its cached regions and origin persist until reset is called.
     */
    private PreviewBase activePreview;
    /**
     * Set false when show displays the popup and true by onTouchDown when a second touch selects a
     * cell while a delayed release is pending; the panel preview's onRelease then commits instead
     * of scheduling another release.
     */
    private boolean popupActive;
    private final BaseAtokInputMethodService service;
    private final AtokKeyboardBase keyboard;
    /**
     * Both handlers use only message what 0 and are built with the no-argument Handler
     * constructor, so the controller must be constructed on a thread with a Looper and their
     * callbacks run on that thread.
     */
    private final Handler showHandler;
    private final Handler releaseHandler;

    public KeyPreviewController(BaseAtokInputMethodService service, AtokKeyboardBase keyboard) {
        this.service = service;
        this.keyboard = keyboard;
        // Any queued message triggers show regardless of its fields; scheduleShow removes an
        // earlier one first so only the latest delay counts.
        showHandler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                show();
            }
        };
        releaseHandler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                release();
            }
        };
    }

    /** 指定時間後にプレビューを表示する。0 なら即時表示 */
    private void scheduleShow(int delay) {
        // A negative delay or an already visible popup makes this a no-op; a zero delay bypasses
        // the handler and shows at once.
        if (delay >= 0 && !isShowing()) {
            if (delay == 0) {
                show();
                return;
            }
            showHandler.removeMessages(0);
            showHandler.sendEmptyMessageDelayed(0, delay);
        }
    }

    private void show() {
        // Besides an active preview, the input view must be shown and the keyboard view must be
        // attached to a window (non-null token), since the popup is anchored to that view.
        if (service.isInputViewShown() && !isShowing() && activePreview != null) {
            View view = keyboard.keyboardView;
            if (view != null && view.getWindowToken() != null) {
                popupActive = false;
                int[] location = new int[2];
                keyboard.keyboardView.getLocationInWindow(location);
                // Subtracting the origin turns the keyboard's window position into the popup's
                // top-left. For the panel preview origin is (-key.x, 0), so a view at (0, 900) and
                // a key at x 216 give a popup at (216, 900).
                Point origin = activePreview.computeOrigin();
                location[0] -= origin.x;
                location[1] -= origin.y;
                activePreview.showAt(location);
                // The keyboard view stays disabled while the popup is up; dismiss and
                // onWindowVisibilityChanged enable it again.
                keyboard.keyboardView.setEnabled(false);
                service.onPopupShown(activePreview.popup, false);
            }
        }
    }

    /**
     * Restarts the dismissal timer with the preview's releaseDelay (1100 ms by default); the panel
     * preview uses it to keep the popup open briefly after a tap.
     */
    private void scheduleRelease() {
        if (activePreview == null) {
            return;
        }
        releaseHandler.removeMessages(0);
        releaseHandler.sendEmptyMessageDelayed(0, activePreview.releaseDelay);
    }

    /**
     * Cancels any pending show or release before dismissing, so a queued message cannot reopen or
     * close the popup afterwards; the preview object itself stays in activePreview.
     */
    final void release() {
        showHandler.removeMessages(0);
        releaseHandler.removeMessages(0);
        PreviewBase preview = activePreview;
        if (preview != null) {
            preview.dismiss();
        }
    }

    /**
     * A selection exists from setKey (index 0) until dismiss sets -1, so this is true during a
     * press even before the popup becomes visible.
     */
    public final boolean isSelecting() {
        PreviewBase preview = activePreview;
        return preview != null && preview.selectedIndex >= 0;
    }

    /**
     * Reports only popup visibility, independent of selection; scheduleShow and show use it to
     * avoid showing twice.
     */
    final boolean isShowing() {
        PreviewBase preview = activePreview;
        return preview != null && preview.popup.isShowing();
    }

    /**
     * While selecting, most keys are swallowed. -13 and -5 pass through, and -60 passes through
     * after closing the preview. -98, -95 and -78 are swallowed unless the menu type is the standard
     * one (the panel key popup); then the preview closes and they pass through. Without a selection, nothing is
     * consumed.
     */
    boolean isKeyConsumed(int keyCode) {
        if (isSelecting()) {
            if (keyCode != -98 && keyCode != -95 && keyCode != -78) {
                if (keyCode != -60) {
                    return keyCode != -13 && keyCode != -5;
                }
                // Closing here also clears the selection through dismiss, so later key events are
                // no longer treated as selecting.
                release();
                return false;
            }
            // For the three panel codes the menu-type setting decides: with the standard menu the
            // preview closes and the key passes on, otherwise the key is swallowed while
            // selecting.
            if (service.getSettings().isMenuTypeDefault()) {
                release();
                return false;
            }
            return true;
        }
        return false;
    }

    boolean onTouchMove(int x, int y) {
        if (!isSelecting()) {
            return false;
        }
        // Adds the origin to move from keyboard to preview coordinates. In a non-mirrored 3-column
        // preview with key.x 300 and 100 px cells, origin.x is -100, so a touch at x 300 lands at
        // 200, the left edge of column 0, which sits rightmost.
        Point origin = activePreview.computeOrigin();
        int previewX = x + origin.x;
        int previewY = y + origin.y;
        activePreview.onMove(this, previewX, previewY);
        return true;
    }

    /**
     * Rebuilds the cached painter from the keyboard view's current painter; only the active
     * preview is refreshed, and a preview created later takes a fresh cache in its constructor.
     */
    final void updatePainter() {
        PreviewBase preview = activePreview;
        if (preview != null) {
            preview.painter = keyboard.keyboardView.getPainter().createKeyCache();
        }
    }

    /**
     * Acts only in the window after a tap left the popup open with a delayed release queued. The
     * touch goes to onPreviewMove, which only the panel preview implements; if it selects a cell
     * the release is cancelled and popupActive set so the next onRelease commits. The touch counts
     * as handled whenever that window is open, even if nothing was selected.
     */
    boolean onTouchDown(int x, int y) {
        if (releaseHandler.hasMessages(0) && isShowing()) {
            Point origin = activePreview.computeOrigin();
            int previewX = x + origin.x;
            int previewY = y + origin.y;
            activePreview.onPreviewMove(previewX, previewY);
            if (activePreview.selectedIndex >= 0) {
                releaseHandler.removeMessages(0);
                popupActive = true;
            }
            return true;
        }
        return false;
    }

    /**
     * With a selection the preview decides what to commit and closes itself; otherwise everything
     * pending is cancelled and the touch is left to the keyboard by returning false.
     */
    public boolean onTouchUp() {
        if (isSelecting()) {
            activePreview.onRelease(this);
            return true;
        }
        release();
        return false;
    }

    void onKeyDown(int keyCode) {
        // Only these codes start a preview: -98, -95, -13, -5 and 10, plus -78 when the menu type is
        // the standard one (the panel key popup).
        if (keyCode != -98 && keyCode != -95
                && (keyCode != -78
                ? keyCode != -13 && keyCode != -5 && keyCode != 10
                : !service.getSettings().isMenuTypeDefault())) {
            return;
        }
        // Drops a pending release from an earlier tap so the new press is not closed by the old
        // timer.
        releaseHandler.removeMessages(0);
        PreviewBase preview = activePreview;
        // A preview keyed to a different code is closed before a possibly different preview is
        // installed.
        if (preview != null && preview.key.getCode() != keyCode) {
            release();
        }
        if (keyCode != -5 && keyCode != -13) {
            if (keyCode == 10) {
                // The undo preview needs key code 10 on the keyboard and an undo being available.
                // No show is scheduled here; UndoKeyPreview.onMove shows the popup once the finger
                // reaches an index of 1 or more.
                AtokKey key = keyboard.getKey(10);
                if (key == null || !service.canUndo()) {
                    return;
                }
                if (!(activePreview instanceof UndoKeyPreview)) {
                    activePreview = new UndoKeyPreview(this);
                }
                activePreview.setKey(key);
            } else {
                // All three panel codes look up the key registered under -78; setKey then reads
                // that key's own code to choose the input mode.
                AtokKey key = keyboard.getKey(-78);
                if (key == null || service.isPanelPopupSuppressed()) {
                    return;
                }
                if (!(activePreview instanceof PanelKeyPreview)) {
                    activePreview = new PanelKeyPreview(this);
                }
                activePreview.setKey(key);
                // The panel popup waits showDelay (250 ms) before appearing; a release before then
                // makes onRelease commit the key instead of opening the grid.
                scheduleShow(activePreview.showDelay);
            }
        } else {
            // Codes -5 and -13 both map to the -5 key and are offered only in the two states
            // accepted by isEditingState.
            if (!BackspaceKeyPreview.isEditingState(service)) {
                return;
            }
            AtokKey key = keyboard.getKey(-5);
            if (key == null) {
                return;
            }
            if (!(activePreview instanceof BackspaceKeyPreview)) {
                activePreview = new BackspaceKeyPreview(this);
            }
            activePreview.setKey(key);
            // With a negative long-press delay no delayed show is queued, but setKey has still
            // made the preview selecting, so moves and release are still routed to it.
            if (((BackspaceKeyPreview) activePreview).longPressDelay >= 0) {
                scheduleShow(activePreview.showDelay);
            }
        }
    }

    /**
     * Drops cached regions and origin so the next hit test, drawing or show recomputes them from
     * current sizes.
     */
    final void reset() {
        PreviewBase preview = activePreview;
        if (preview != null) {
            preview.reset();
        }
    }

    /**
     * プレビュー表示・長押し・リリース処理の共通ロジック。
     * Backspace / Panel / Undo の各プレビューが継承する。
     */
    private abstract static class PreviewBase extends ViewGroup {
        /**
         * The popup shows this view as its content; it is neither focusable nor touchable, so
         * touches stay with the keyboard view and reach the preview through the controller.
         */
        protected final BasePopup   popup;
        protected final KeyPreviewController owner;
        protected final AtokKeyboardBase  keyboardState;
        /**
         * Taken from the keyboard view's painter at construction and replaced by updatePainter;
         * all grid drawing goes through it.
         */
        protected       KeyPainter  painter;
        protected final BaseAtokInputMethodService appService;

        protected AtokKey key;
        protected int     rows;
        protected int     columns;
        /**
         * Grid index in row-major order (row * columns + col). -1 means no selection and stops all
         * touch routing; 0 is the pressed key itself; subclasses use Integer.MAX_VALUE for a
         * finger outside every cell, which keeps the preview alive but shows nothing.
         */
        protected int     selectedIndex = -1;
        /**
         * Handler delays in milliseconds: showDelay before the popup appears, releaseDelay before
         * a tapped panel popup closes; subclasses overwrite them in their constructors.
         */
        protected int     showDelay     = 250;
        protected int     releaseDelay  = 1100;
        /**
         * Filled together by computeRegions with one entry per cell and cleared by reset;
         * updatePreviewText reads keyCenters, so the hit test in onMove must have computed them
         * first.
         */
        protected Point[] keyCenters;
        protected Region[] regions;

        /**
         * Cached result of computeOrigin; null means it is recomputed on next use.
         */
        protected Point origin;

        private final boolean mirrored; // 列を左から順に並べるか否か

        /**
         * noDim selects a zero dim colour instead of BasePopup.dimColor; the delete and undo
         * previews pass true and no mirroring, the panel preview passes false and mirrored
         * columns.
         */
        public PreviewBase(KeyPreviewController owner, boolean noDim, boolean mirrorColumns) {
            super(owner.service);
            this.owner = owner;
            this.appService = owner.service;
            this.keyboardState = owner.keyboard;
            this.painter = keyboardState.keyboardView.getPainter().createKeyCache();
            this.mirrored = mirrorColumns;

            BasePopup p = new BasePopup(
                    appService,
                    noDim ? 0 : BasePopup.dimColor,
                    -1,
                    -1);
            p.setBackgroundDrawable(null);
            p.setFocusable(false);
            p.setTouchable(false);
            p.setOutsideTouchable(false);
            p.setContentView(this);
            this.popup = p;
        }

        // ── 基本情報 ─────────────────────────────────────────────────────

        public void reset() {
            this.regions = null;
            this.origin = null;
        }

        /**
         * Delegates to a service flag; when true, key sizes come straight from the pressed key,
         * the delete preview switches to its half-width layout, and the delete and undo previews
         * draw nothing.
         */
        protected final boolean isCompactMode() {
            return owner.service.isAtokActive();
        }

        /**
         * Outside compact or touch-disabled mode a cell is the usable keyboard width split into at
         * least five parts: 1080 px wide with 20 px margins gives (1080 - 40) / 5 = 208 for both
         * the 3-column and the 5-column grids. Requires key to be set.
         */
        protected final int keyWidth() {
            InputViewManager vc = appService.getViewController();
            float leftMargin = vc.getLeftMargin();
            float rightMargin = vc.getRightMargin();

            if (isCompactMode() || keyboardState.isTouchDisabled()) {
                return key.width;
            } else {
                return (int) ((keyboardState.keyboardView.getWidth() - leftMargin - rightMargin) / Math.max(5, columns));
            }
        }

        /**
         * When isSipLayoutActive is true, modes 5, 6, 7 and 12 scale the key height by 5/4 and
         * modes 8 and 9 by 6/4, multiplying before dividing, so a 120 px key gives 150 or 180;
         * other modes and layouts use a quarter of the keyboard view height.
         */
        protected final int keyHeight() {
            if (isCompactMode()) {
                return key.height;
            } else if (this.keyboardState.keyboardView.isSipLayoutActive()) {
                int layoutMode = keyboardState.keyboardMode.mode;
                switch (layoutMode) {
                    case 5:
                    case 6:
                    case 7:
                    case 12:
                        return key.height * 5 / 4;
                    case 8:
                    case 9:
                        return key.height * 6 / 4;
                    default:
                        return keyboardState.keyboardView.getHeight() / 4;
                }
            } else {
                return keyboardState.keyboardView.getHeight() / 4;
            }
        }

        // ── レイアウト計算 ────────────────────────────────────────────────

        /** 表示位置・サイズ等の初期化。各サブクラスで実装する */
        abstract void showAt(int[] targetLocation);
        /**
         * Y coordinate, in preview space, of the bottom edge of row 0; computeRegions stacks rows
         * upward from it.
         */
        abstract int  contentHeight();
        /**
         * Called by the controller with coordinates already shifted by computeOrigin.
         */
        abstract void onMove(KeyPreviewController controller, int x, int y);

        /** プレビュー表示中のタッチ処理。デフォルトでは何もしない */
        void onPreviewMove(int x, int y) {}
        /**
         * Invoked from onTouchUp only while a selection exists.
         */
        abstract void onRelease(KeyPreviewController controller);

        /**
         * Builds one rectangle per cell, rows growing upward from contentHeight and columns
         * running right to left unless mirrored. With 3x3 cells of 100 px and base 302, index 0
         * covers x 200-300, y 202-302, and index 4 (row 1, col 1) covers x 100-200, y 102-202. The
         * local columns shadows the field.
         */
        void computeRegions() {
            int keyCount  = rows * columns;
            int keyWidth  = keyWidth();
            int keyHeight = keyHeight();
            int base      = contentHeight();
            int columns    = this.columns;
            regions    = new Region[keyCount];
            keyCenters = new Point[keyCount];

            for (int i = 0; i < keyCount; ++i) {
                int col = i % columns;
                int row = i / columns;
                int left = mirrored ? col * keyWidth : ((columns - 1 - col) * keyWidth);
                int right = left + keyWidth;
                int top = base - (row + 1) * keyHeight;
                int bottom = base - row * keyHeight;
                regions[i] = new Region(left, top, right, bottom);
                keyCenters[i] = new Point((left + right) / 2, (top + bottom) / 2);
            }
        }

        /**
         * Offset added to keyboard coordinates to reach preview coordinates, cached until reset.
         * Mirrored previews shift by the key's x only, putting its left edge at 0. Otherwise the
         * key's left edge lands on column 0 at (columns - 1) * width and its top at (rows - 1) *
         * height: a key at (300, 400) in a 3x3 grid of 100 px gives (-100, -200).
         */
        Point computeOrigin() {
            if (origin == null) {
                int keyWidth  = keyWidth();
                int keyHeight = keyHeight();
                if (mirrored) {
                    origin = new Point(-(key.x), 0);
                } else {
                    int ox = -(key.x - (columns  - 1) * keyWidth);
                    int oy = -(key.y - (rows - 1) * keyHeight);
                    origin = new Point(ox, oy);
                }
            }
            return origin;
        }

        /**
         * Clears the selection before closing so isSelecting turns false at once, and enables the
         * keyboard view even if the popup was never shown.
         */
        void dismiss() {
            selectedIndex = -1;
            if (popup.isShowing()) {
                popup.dismiss();
            }
            keyboardState.keyboardView.setEnabled(true);
        }

        /**
         * 座標 (x,y) から選択位置を求める。
         * 行優先 (i = row*columns + col) でヒット判定し、見つからなければ -1 を返す。
         * @param x x 座標
         * @param y y 座標
         * @return 選択位置
         */
        int findKeyIndex(int x, int y) {
            // Regions are computed on the first hit test; the first containing rectangle wins.
            if (regions == null) computeRegions();
            for (int i = 0; i < regions.length; ++i) {
                if (regions[i].contains(x, y)) return i;
            }
            return -1;
        }

        /**
         * Selecting index 0 makes isSelecting true immediately, so touch moves reach onMove before
         * the popup is visible.
         */
        void setKey(AtokKey key) {
            this.key = key;
            selectedIndex = 0;
        }

        // ── ライフサイクル ────────────────────────────────────────────────

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {}

        /**
         * When the popup window is hidden, clears the selection, blanks the key balloon and
         * enables the keyboard view. This is skipped while a delayed show is queued, so the
         * selection from setKey survives until that show runs.
         */
        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            if ((visibility == View.INVISIBLE || visibility == View.GONE)
                    && !owner.showHandler.hasMessages(0)) {
                selectedIndex = -1;
                keyboardState.keyboardView.showPreview(0, 0, "");
                keyboardState.keyboardView.setEnabled(true);
            }
            super.onWindowVisibilityChanged(visibility);
        }
    }

    /** Backspaceキー用プレビュー。長押しで単語削除・全削除を選べるようにする */
    private static final class BackspaceKeyPreview extends PreviewBase {

        /**
         * Read once from the flick delay setting; a negative value disables the delayed show, the
         * long-press timer and the horizontal deletion arm in draw.
         */
        private final int longPressDelay;
        /**
         * A fresh handler per scheduleLongPress and null when none is armed; its callback sets
         * longPressed, which gates cells 1, 2 and 6 in drawing, labels and onRelease.
         */
        protected Handler longPressHandler;
        /**
         * True when the input state at setKey is anything but before-input; cells 2 and 6 then
         * fold into 1 and 3, and cell 1 commits -14 instead of deleting a word.
         */
        private boolean converting;
        private boolean longPressed;
        private final boolean backspaceIsDelete;
        /**
         * Largest y reached during the current press; with verticalCheckPassed it gates moving
         * from the key up to cell 3.
         */
        private int maxY = Integer.MIN_VALUE;
        private boolean verticalCheckPassed;
        /**
         * Zero or negative: how much of the popup showAt cut off at the top; drawing and hit
         * testing subtract it to recover the full height.
         */
        private int yOffset;

        /**
         * A 3x3 grid with column 0 on the right: cell 0 is the key, cells 1 and 2 run left of it,
         * cells 3 and 6 run above it; cells 4, 5, 7 and 8 are never drawn.
         */
        private BackspaceKeyPreview(KeyPreviewController owner) {
            super(owner, true, false);
            this.rows  = 3;
            this.columns = 3;
            this.showDelay = 150;

            // True when the key stored under -5 also reports code -5; it chooses the icons and
            // labels of cells 0 and 3 and whether cell 3 commits -11 or -5.
            backspaceIsDelete = keyboardState.getKey(-5).getCode() == -5;
            longPressDelay = owner.service.getSettings().getFlickDelay();
        }

        /**
         * In compact mode column 0 keeps the full width and the other columns are half width,
         * packed to its left: with 100 px cells column 0 spans 100-200, column 1 50-100 and column
         * 2 0-50, matching the 2 * width popup of showAt.
         */
        @Override
        void computeRegions() {
            if (isCompactMode()) {
                int keyCount  = rows * columns;
                int keyWidth  = keyWidth();
                int keyHeight = keyHeight();
                int base      = contentHeight();
                int columns    = this.columns;
                regions    = new Region[keyCount];
                keyCenters = new Point[keyCount];
                for (int i = 0; i < keyCount; ++i) {
                    int col = i % columns;
                    int row = i / columns;
                    int left = (columns - 1 - col) * keyWidth / 2;
                    int right = left + ((col == 0) ? keyWidth : keyWidth / 2);
                    int top = base - (row + 1) * keyHeight;
                    int bottom = base - row * keyHeight;
                    regions[i] = new Region(left, top, right, bottom);
                    keyCenters[i] = new Point((left + right) / 2, (top + bottom) / 2);
                }
            } else {
                super.computeRegions();
            }
        }

        /**
         * Draws the grid itself through the painter; this view adds no children.
         */
        @Override
        public void dispatchDraw(Canvas canvas) {
            draw(canvas);
        }

        @Override
        public void draw(Canvas canvas) {
            if (isCompactMode()) {
                /* コンパクトモードではPreviewを表示しない */
                return;
            }
            // Full popup height, restoring any part cropped by showAt, so startY below works out
            // to that height minus one key, the top of the bottom row.
            int keyHeight = popup.getHeight() - yOffset;
            int keyWidth  = keyWidth();
            int keyHeightActual = keyHeight();
            int col   = columns;
            int row    = rows;
            int startX = (col - 1) * keyWidth;
            int startY = keyHeight - keyHeightActual * row + (row - 1) * keyHeightActual;
            int sel    = selectedIndex;

            KeyPainter painter = this.painter;

            // selected is false when the finger is on an unused cell (4, 5, 7, 8) or outside
            // (Integer.MAX_VALUE), and then both arms are drawn; on cell 1 or 2 only the
            // horizontal arm appears with the key, on 3 or 6 only the vertical one.
            boolean selected = true;
            if (sel == 4
                    || sel == 5
                    || sel > 6) {
                selected  = false;
            }
            boolean enabled      = longPressDelay >= 0;
            boolean longPressed = this.longPressed;
            int        extra         = (int) (getResources().getDisplayMetrics().density);

            // Shifts drawing one density-scaled pixel right and up, plus yOffset so a cropped
            // popup shows its lower part.
            canvas.translate(extra, -extra + yOffset);

            // 削除
            painter.drawKeyFrame(canvas, startX, startY, keyWidth, keyHeightActual,
                    labelFor(0, true), drawableFor(0, true), sel == 0, selected);
            // The horizontal arm also needs a non-negative long-press delay, and its cells
            // highlight only after the long press has fired.
            if ((sel == 0 || sel == 1
                    || sel == 2 || !selected) && enabled) {
                // 単語単位削除
                painter.drawKeyFrame(canvas, startX - keyWidth, startY,
                        keyWidth, keyHeightActual,
                        labelFor(1, true), drawableFor(1, true),
                        longPressed && sel == 1, longPressed && selected);

                // 左全削除
                if (!converting) {
                    painter.drawKeyFrame(canvas, startX - keyWidth * 2, startY,
                        keyWidth, keyHeightActual,
                        labelFor(2, true), drawableFor(2, true),
                        longPressed && sel == 2, longPressed && selected);
                }
            }
            // The vertical arm's cell 3 needs no long press; its top cell 6 additionally needs no
            // conversion and an enabled long-press delay.
            if (sel == 0 || sel == 3
                    || sel == 6 || !selected) {
                painter.drawKeyFrame(canvas, startX, startY - keyHeightActual,
                    keyWidth, keyHeightActual,
                    labelFor(3, true), drawableFor(3, true), sel == 3, selected);
                // 右全削除
                if (!converting && enabled) {
                    painter.drawKeyFrame(canvas, startX,
                        startY - keyHeightActual * 2, keyWidth, keyHeightActual,
                        labelFor(6, true), drawableFor(6, true),
                        longPressed && sel == 6, longPressed && selected);
                }
            }
        }

        /**
         * Rows of key height plus 1.5 density-scaled pixels, the same padding showAt adds to the
         * popup height, there rounded instead of truncated.
         */
        @Override
        int contentHeight() {
            int extra = (int) (getResources().getDisplayMetrics().density * 1.5f);
            return keyHeight() * rows + extra;
        }

        /**
         * Compact mode puts the key's left edge at one key width, where compact column 0 starts;
         * the vertical offset matches the base class.
         */
        @Override
        final Point computeOrigin() {
            if (origin == null) {
                if (isCompactMode())
                {
                    int keyWidth  = keyWidth();
                    int keyHeight = keyHeight();
                    int ox = -(key.x - keyWidth);
                    int oy = -(key.y - (rows - 1) * keyHeight);
                    origin = new Point(ox, oy);
                } else {
                    return super.computeOrigin();
                }
            }
            return origin;
        }

        /**
         * Also cancels and forgets a pending long-press timer, so a stale callback cannot mark the
         * next press as long-pressed.
         */
        @Override
        void dismiss() {
            longPressed = false;
            if (longPressHandler != null) {
                longPressHandler.removeMessages(0);
                longPressHandler = null;
            }
            super.dismiss();
        }

        /**
         * Misses are resolved so onMove never sees a negative index: in the bottom-row band left
         * of the popup's right edge, even beyond its left edge, gives 2; in the rightmost column
         * band above contentHeight gives 6; anything else gives Integer.MAX_VALUE. While
         * converting, 2 and 6 become 1 and 3.
         */
        @Override
        int findKeyIndex(int x, int y) {
            int index = super.findKeyIndex(x, y);
            if (index == -1) {
                int offsetY   = popup.getHeight() - yOffset;
                int offsetX = popup.getWidth();
                if (offsetY - keyHeight() <= y && y < (offsetY) && x < popup.getWidth()) {
                    index = 2;
                } else if (offsetX - keyWidth() <= x && x < (offsetX) && y < contentHeight()) {
                    index = 6;
                } else {
                    index = Integer.MAX_VALUE;
                }
            }
            if (converting) {
                if (index == 2) {
                    index = 1;
                } else if (index == 6) {
                    index = 3;
                }
            }
            return index;
        }

        @Override
        void onMove(KeyPreviewController controller, int x, int y) {
            int current = selectedIndex;
            if (current == -1) return;

            int newIndex = findKeyIndex(x, y);
            if (newIndex < 0) {
                // 範囲外ならプレビューを閉じる
                owner.release();
                return;
            }
            // The upward check passes once the finger has risen from its lowest point by at least
            // the absolute vertical correction, e.g. 20 px for a correction of -20, and stays
            // passed for the rest of the press.
            maxY = Math.max(maxY, y);
            if (!verticalCheckPassed) {
                verticalCheckPassed = maxY - y >= Math.abs(owner.keyboard.keyboardView.getVerticalCorrection());
            }

            if (newIndex != current) {
                // Moving from the key (0) to the cell above (3) is held back until that check
                // passes, so a small upward wobble does not select cell 3.
                if (current != 0 || newIndex != 3 || verticalCheckPassed) {
                    selectedIndex = newIndex;
                    popup.getContentView().invalidate();
                    keyboardState.keyboardView.setEnabled(false);
                }
            }
            updatePreviewText();
            // Any cell other than the key shows the popup (show does nothing if it is already
            // visible) and arms the long-press timer once per press.
            if (newIndex >= 1) {
                controller.show();
                if (!longPressed && (longPressHandler == null || !longPressHandler.hasMessages(0))) {
                    scheduleLongPress(controller);
                }
            }
        }

        /**
         * Cell 0 commits the key's own code and cell 3 commits -11 or -5 by backspaceIsDelete;
         * cells 1, 2 and 6 act only after the long press, so releasing on them earlier just closes
         * the preview. Other indices commit nothing.
         */
        @Override
        void onRelease(KeyPreviewController controller) {
            switch (selectedIndex) {
                case 0:
                    appService.commitKey(key.getCode(), null);
                    break;
                case 1:
                    if (longPressed) {
                        if (converting) {
                            appService.commitKey(-14, null);
                        } else {
                            appService.deleteWord();
                        }
                    }
                    break;
                case 2:
                    if (longPressed) {
                        appService.deleteBackward();
                    }
                    break;
                case 3:
                    final int code = backspaceIsDelete
                            ? -11
                            : -5;
                    appService.commitKey(code, null);
                    break;
                case 6:
                    if (longPressed) {
                        appService.deleteForward();
                    }
                    break;
            }
            owner.release();
        }

        /**
         * Recomputes converting and restarts the upward check for each press; longPressed is left
         * for dismiss to clear.
         */
        @Override
        public void setKey(AtokKey key) {
            super.setKey(key);
            converting = appService.getCurrentKeyState() != AtokEngine.InputMode.BEFORE_INPUT;

            maxY = Integer.MIN_VALUE;
            verticalCheckPassed = false;
        }

        /**
         * Sizes the popup to the grid plus 1.5 density-scaled pixels and shifts it by half a
         * density-scaled pixel. If its top would be negative, e.g. y -30, the height shrinks by
         * 30, yOffset becomes -30 and the popup is placed at y 0.
         */
        @Override
        void showAt(int[] targetPosition) {
            BasePopup p   = popup;
            int           kw  = keyWidth();
            int           kh = keyHeight();

            float         scale     = getResources().getDisplayMetrics().density;
            int           padX     = Math.round(scale * 1.5f);
            int           offsetY = Math.round(scale * 0.5f);

            if (isCompactMode()) {
                p.setWidth(kw * 2 + padX);
            } else {
                p.setWidth(kw * columns + padX);
            }
            p.setHeight(kh * rows + padX);

            int y = targetPosition[1] + offsetY;
            if (y < 0) {
                p.setHeight(p.getHeight() + y);
                yOffset = y;
                y = 0;
            }
            p.showAtLocation(keyboardState.keyboardView, 0, targetPosition[0] - offsetY, y);
        }

        /**
         * Chooses icons by cell, theme style and selection. draw passes compact true, so cells 1,
         * 2 and 6 get icons before the long press; cell 1 falls through to cell 2 only when
         * neither long-pressed nor compact, where cell 2 then returns null. Cells 2 and 6 have no
         * icon while converting.
         */
        private Drawable drawableFor(int index, boolean compact) {
            final Resources res = getResources();
            final boolean    selected  = selectedIndex == index;
            final boolean newStyle = appService.getSettings().getCurrentTheme().isNewTheme();

            switch (index) {
                case 0:
                    if (backspaceIsDelete) {
                        if (newStyle) {
                            return res.getDrawable(selected ? R.drawable.new_backspace_n : R.drawable.new_backspace_p);
                        } else {
                            return res.getDrawable(selected ? R.drawable.backspace_n : R.drawable.backspace_p);
                        }
                    } else {
                        if (newStyle) {
                            return res.getDrawable(selected ? R.drawable.new_key_clear : R.drawable.new_clear_p);
                        } else {
                            return res.getDrawable(selected ? R.drawable.key_clear : R.drawable.clear_p);
                        }
                    }
                case 1:
                    if (longPressed || compact) {
                        final boolean pressed = selected && longPressed;
                        if (newStyle) {
                            if (converting) {
                                return res.getDrawable(pressed ? R.drawable.new_mikakutei_n : R.drawable.new_mikakutei_p);
                            } else {
                                return res.getDrawable(pressed ? R.drawable.new_word_n : R.drawable.new_word_p);
                            }
                        } else {
                            if (converting) {
                                return res.getDrawable(pressed ? R.drawable.mikakutei_n : R.drawable.mikakutei_p);
                            } else {
                                return res.getDrawable(pressed ? R.drawable.word_n : R.drawable.word_p);
                            }
                        }
                    }
                    // fall through
                case 2:
                    if (converting) return null;
                    if (!longPressed && !compact) return null;
                    if (newStyle) {
                        return res.getDrawable(selected && longPressed ? R.drawable.new_leftall_n : R.drawable.new_leftall_p);
                    } else {
                        return res.getDrawable(selected && longPressed ? R.drawable.leftall_n : R.drawable.leftall_p);
                    }
                case 3:
                    if (backspaceIsDelete) {
                        if (newStyle) {
                            return res.getDrawable(selected ? R.drawable.new_delete_n : R.drawable.new_delete_p);
                        } else {
                            return res.getDrawable(selected ? R.drawable.delete_n : R.drawable.delete_p);
                        }
                    } else {
                        if (newStyle) {
                            return res.getDrawable(selected ? R.drawable.new_backspace_n : R.drawable.new_backspace_p);
                        } else {
                            return res.getDrawable(selected ? R.drawable.backspace_n : R.drawable.backspace_p);
                        }
                    }
                case 6:
                    if (converting) return null;
                    if (!longPressed && !compact) return null;
                    if (newStyle) {
                        return res.getDrawable(selected && longPressed ? R.drawable.new_rightall_n : R.drawable.new_rightall_p);
                    } else {
                        return res.getDrawable(selected && longPressed ? R.drawable.rightall_n : R.drawable.rightall_p);
                    }
                default:
                    return null;
            }
        }

        /**
         * Mirrors drawableFor; updatePreviewText passes compact false, so balloon text for cells
         * 1, 2 and 6 stays empty until the long press has fired.
         */
        private String labelFor(final int index, boolean compact) {
            final Resources res = getResources();

            switch (index) {
                case 0:
                    if (backspaceIsDelete) {
                        return res.getString(R.string.key_prev_bs);
                    } else {
                        return res.getString(R.string.key_prev_clr);
                    }
                case 1:
                    if (longPressed || compact) {
                        if (converting) {
                            return res.getString(R.string.key_prev_delete_all);
                        }
                        return res.getString(R.string.key_prev_delete_word);
                    }
                    // fall through
                case 2:
                    if (converting) return "";
                    if (!longPressed && !compact) return "";
                    return res.getString(R.string.key_prev_delete_all_left);
                case 3:
                    if (backspaceIsDelete) {
                        return res.getString(R.string.key_prev_del);
                    } else {
                        return res.getString(R.string.key_prev_bs);
                    }
                case 6:
                    if (converting) return "";
                    if (!longPressed && !compact) return "";
                    return res.getString(R.string.key_prev_delete_all_right);
                default:
                    return "";
            }
        }

        /**
         * True only in the before-convert and before-input states; onKeyDown offers this preview
         * in no other state.
         */
        public static boolean isEditingState(BaseAtokInputMethodService is)
        {
            return
                    (is.getCurrentKeyState() == AtokEngine.InputMode.BEFORE_CONVERT) ||
                            (is.getCurrentKeyState() == AtokEngine.InputMode.BEFORE_INPUT);
        }

        /**
         * Arms a one-shot timer of longPressDelay ms that marks the press as long and redraws; a
         * negative delay arms nothing.
         */
        private void scheduleLongPress(final KeyPreviewController controller) {
            if (longPressDelay < 0) {
                return;
            }
            longPressHandler = new Handler() {
                @Override
                public final void handleMessage(Message message) {
                    longPressed = true;
                    invalidate();
                }
            };
            longPressHandler.sendEmptyMessageDelayed(0, longPressDelay);
        }

        /**
         * Places the keyboard's key balloon over the selected cell, mapping back to keyboard
         * coordinates by subtracting origin. Column 0 cells (0, 3, 6) use y 0 before that
         * subtraction, others the top of their cell; Integer.MAX_VALUE blanks the balloon instead.
         */
        void updatePreviewText() {
            if (popup.isShowing() && selectedIndex >= 0) {
                final AtokKeyboardView v = keyboardState.keyboardView;
                v.setPreviewEnabled(true);

                int idx = selectedIndex;
                if (idx > keyCenters.length) {
                    v.showPreview(0, 0, "");
                    return;
                }

                Point point = keyCenters[idx];
                int z = keyHeight();
                boolean firstColumn = (idx % columns == 0);

                int positionX = point.x - origin.x;
                int positionY = firstColumn ? 0 : (point.y - (z / 2));
                positionY = positionY - origin.y;
                v.showPreview(
                        positionX,
                        positionY,
                        labelFor(idx, false));
            }
        }
    }

    /** パネル切替キー用プレビュー */
    private static final class PanelKeyPreview extends PreviewBase {

        /**
         * 0 while the finger is on a category cell; otherwise the grid index of the hovered
         * candidate cell, which cellIndex maps into the category's list.
         */
        private int subIndex;               // 選ばれている候補のインデックス
        /**
         * Row height from the last draw, used by updatePreviewText to put the balloon at the top
         * of row 3.
         */
        private int rowHeight;

        /**
         * For the three symbol categories each entry is a column, in the order its candidates
         * fill, three per column in rows 1 to 3; for the code, template and direct lists each
         * entry is a row, filled from column 1. kanaOrder starts at column 1, so the first emoji
         * candidate sits right above cell 1.
         */
        private final int[] kanaOrder        = {1, 0, 2, 3, 4, 5, 6};
        private final int[]        emoticonOrder  = {2, 1, 3, 0, 4, 5, 6};
        private final int[]       generalOrder  = {3, 2, 4, 1, 0, 5, 6};
        private final int[] codeOrder    = {3, 2, 1, 0};
        private final int[] templateOrder   = {2, 3, 1, 0};
        private final int[]      atokDirectOrder       = {1, 0, 2, 3};

        /**
         * Set once the finger moves to any index above 0 and cleared by setKey; it turns cell 0
         * into a close button whose release hides the keyboard window.
         */
        private boolean closePressed;   // 閉じるボタンが押されている状態か否か
        private final int emojiKey;
        private final int kaomojiKey;
        private final int symbolKey;
        private final int atokDirectKey;
        private final int templateKey;
        private final int codeKey;
        private final int keyCount;
        /**
         * 0, 1 or 2, chosen in setKey from the key's code (-78, -98, -95); modes 1 and 2 draw a
         * reduced panel with a label cell at 1 and only the direct list.
         */
        private int inputMode;
        /**
         * Twenty text view children, one per candidate slot, handed to the painter for emoji
         * candidates and for template entries containing private-use characters.
         */
        private final TextView[]           keyViews;

        private PanelKeyPreview(KeyPreviewController owner) {
            super(owner, false, true);
            closePressed = false;
            emojiKey = 1;
            kaomojiKey = 2;
            symbolKey = 3;
            rows  = 4;
            columns = 5;
            // The panel is 4 rows by 5 columns with column 0 on the left: cell 0 is the key, cells
            // 1-3 the symbol categories, and cells 5, 10 and 15 the toggles stacked above the key.
            atokDirectKey = 5;
            templateKey = 2 * 5;
            codeKey = 3 * 5;
            keyCount = 4 * 5;
            inputMode = 0;
            showDelay = 250;
            releaseDelay = 1100;

            keyViews = new TextView[keyCount];
            for (int j = 0; j < keyCount; j++) {
                TextView current = new AtokTextView(owner.service);
                keyViews[j] = current;
                addView(current);
            }
        }

        /**
         * Balloon text from selectedIndex and subIndex. In mode 0 cells 1, 2, 3, 10 and 15 give
         * the category name at subIndex 0 or the hovered candidate otherwise; cell 0 gives a
         * close, mode or change label; cell 5 its label or a second-field candidate. Emoji text
         * stays empty when the CompatUtils analytics flag is on and the service disallows emoji.
         */
        private String labelFor() {
            final int idx = selectedIndex;
            final int subIdx = subIndex;
            final Resources res = getResources();
            String outLabel = "";
            String label;

            if (idx == 0) {
                if (subIdx == 0) {
                    if (closePressed) {
                        label = res.getString(R.string.key_prev_close_panel);
                    } else if (inputMode == 1) {
                        label = res.getString(R.string.key_prev_kanaeisu);
                    } else if (inputMode == 2) {
                        label = res.getString(R.string.key_label_after_convert);
                    } else {
                        label = res.getString(R.string.key_prev_change_panel);
                    }
                } else {
                    label = "";
                }
            } else if (idx == atokDirectKey) {
                if (subIdx == 0) {
                    label = res.getString(R.string.keyboard_change_window_atokdirect);
                } else {
                    // Second fields are requested for four rows, and the hovered cell must map to
                    // a slot inside the returned list.
                    List candData = appService.getCandidateSecondFields(atokDirectOrder.length);
                    int candDataSize = candData.size();
                    int j = cellIndex(subIdx, atokDirectOrder);
                    if (j != -1 && candDataSize > j) {
                        label = (String) candData.get(j);
                    } else {
                        label = "";
                    }
                }
            } else {
                label = "";
            }

            if (inputMode != 1 && inputMode != 2) {
                if (idx == 1) {
                    String emojiLabel = subIdx == 0
                            ? KeyboardModeHelper.getChangeWindowLabel(appService)
                            : KeyboardModeHelper.shouldShowPictgraphToggle(appService)
                            ? candidateLabel(subIdx, KeyboardType.SYMBOL_PICTOGRAPH, kanaOrder)
                            : candidateLabel(subIdx, KeyboardType.SYMBOL_UNICODE, kanaOrder);
                    if (!CompatUtils.isAnalyticsEnabled() || appService.isEmojiAllowed()) {
                        outLabel = emojiLabel;
                    }
                } else if (idx == 2) {
                    outLabel = subIdx == 0
                            ? res.getString(R.string.keyboard_change_window_emotion)
                            : candidateLabel(subIdx, KeyboardType.SYMBOL_EMOTICON, emoticonOrder);
                } else if (idx == 3) {
                    outLabel = subIdx == 0
                            ? res.getString(R.string.keyboard_change_window_general)
                            : candidateLabel(subIdx, KeyboardType.SYMBOL_GENERAL, generalOrder);
                } else if (idx == templateKey) {
                    outLabel = subIdx == 0
                            ? res.getString(R.string.keyboard_change_window_template)
                            : candidateLabel(subIdx, KeyboardType.SENTENCE_INPUT, templateOrder);
                } else if (idx == codeKey) {
                    outLabel = subIdx == 0
                            ? res.getString(R.string.keyboard_change_window_code)
                            : candidateLabel(subIdx, KeyboardType.CODE_LIST, codeOrder);
                } else {
                    outLabel = label;
                }
                return outLabel;
            }
            return idx == 1 && subIdx == 0
                    ? res.getString(R.string.keyboard_change_window_kana_convert)
                    : label;
        }

        /**
         * Linear search for the first position of value, or -1.
         */
        private int indexOf(int value, int[] arr) {
            for (int i = 0, len = arr.length; i < len; ++i) {
                if (arr[i] == value) return i;
            }
            return -1;
        }

        /**
         * Empty when the hovered cell maps to no slot or to a slot at or past the cached list's
         * end.
         */
        private String candidateLabel(int i, KeyboardType type, int[] order) {
            InputHistory.IndexedList list = keyboardState.keyboardView.getKeyboardCacheEntry(type);
            int len = list.size();
            int idx = cellIndex(i, order);
            if (idx == -1 || len <= idx) return "";
            return list.get(idx).toString();
        }

        /**
         * popup のキーインデックスから、候補リスト上の位置を求める。
         * 見つからなければ -1 を返す。
         */
        private int cellIndex(int i, int[] order) {
            // For symbol categories the column picks the slot and the row (1-3) the offset:
            // emoticon cell 7 (row 1, col 2) is slot 0, giving 0 * 3 + 0 = 0; emoji cell 5 (col 0)
            // is slot 1, giving 1 * 3 + 0 = 3.
            if (order == kanaOrder
                    || order == emoticonOrder
                    || order == generalOrder) {
                int typeIndex = indexOf(i % columns, order);
                if (typeIndex < 0) return -1;
                return typeIndex * (rows - 1) + (i - columns) / columns;
            } else if (order == codeOrder
                    || order == atokDirectOrder) {
                // For row-ordered lists the row picks the slot and columns 1-4 the offset: code
                // cell 16 (row 3, col 1) gives 0 * 4 + 1 - 1 = 0.
                int typeIndex = indexOf(i / columns, order);
                if (typeIndex < 0) return -1;
                return typeIndex * (columns - 1) + i % columns - 1;
            } else if (order == templateOrder) {
                // Template entries are two cells wide, two per row from columns 1 and 3: in row 2,
                // first in templateOrder, cells 11 and 12 map to 0 and cells 13 and 14 to 1.
                int count = (columns - 1) / 2;
                int row   = i / columns;
                int typeIndex = indexOf(row, order);
                if (typeIndex < 0) return -1;
                return typeIndex * count + (i % columns - 1) / 2;
            }
            return -1;
        }

        /** 定型文: リリース時に選択項目をコミットする */
        private void commitCandidate(int i, KeyboardType type, int keyCode, int[] order) {
            // subIndex 0 means the category cell itself: releasing there sends the category's
            // switch code only if the keyboard's family or mode differs. Otherwise the template
            // list must be a pair list, and its stored value, not the shown label, is inserted.
            KeyboardType    currentType = keyboardState.keyboardMode;
            int          category   = currentType.family;
            int          layout   = currentType.mode;
            int          j     = i;
            if (j == 0) {
                // 種別ボタン押下 => 種別が違っていたらkeyCodeを押す
                if (category != type.family || layout != type.mode) {
                    appService.commitKey(keyCode, null);
                }
            } else {
                if (!(keyboardState.keyboardView.getKeyboardCacheEntry(type) instanceof InputHistory.PairHistoryList)) {
                    return;
                }
                InputHistory.PairHistoryList pairList = (InputHistory.PairHistoryList) keyboardState.keyboardView.getKeyboardCacheEntry(type);
                int len = pairList.size();
                j = cellIndex(j, order);
                if (j == -1 || len <= j) return;
                appService.onText(pairList.getValue(j), true, false);
            }
        }

        /** リリース時に選択項目をコミットする */
        private void commitList(int i, KeyboardType type, int keyCode, int[] order) {
            // Same as commitCandidate, but inserts the shown list entry itself through onText.
            KeyboardType    currentType = keyboardState.keyboardMode;
            int          category   = currentType.family;
            int          layout   = currentType.mode;
            int          j     = i;
            if (j == 0) {
                // 種別ボタン押下 => 種別が違っていたらkeyCodeを押す
                if (category != type.family || layout != type.mode) {
                    appService.commitKey(keyCode, null);
                }
            } else {
                InputHistory.IndexedList list = keyboardState.keyboardView.getKeyboardCacheEntry(type);
                int len = list.size();
                j = cellIndex(j, order);
                if (j == -1 || len <= j) return;
                appService.onText(list.get(j), true, false);
            }
        }

        /**
         * Bottom-row symbol categories.
         */
        private boolean isSymbolPanelKey(int i) {
            return i == 1 || i == 2 || i == 3;
        }

        /**
         * Column-0 toggle cells above the key.
         */
        private boolean isTogglePanelKey(int i) {
            return i == atokDirectKey || i == templateKey || i == codeKey;
        }

        /**
         * Draws directly; the text view children are passed to the painter, not drawn as children.
         */
        @Override
        public void dispatchDraw(Canvas canvas) {
            draw(canvas);
        }

        @Override
        public void draw(Canvas canvas) {
            // Nothing is drawn while the finger is outside the grid.
            if (this.selectedIndex == Integer.MAX_VALUE) return;

            final AtokKeyboardView v      = keyboardState.keyboardView;
            // Cells split the popup width evenly. With the layout flag the row height comes from
            // keyHeight and the bottom row starts one key above the view bottom plus top padding;
            // otherwise the view height is split in four and the remainder goes above, so height
            // 803 gives rows of 200 and a bottom row at 3 + 600 = 603.
            final int              keyWidth          = getWidth() / columns;
            int keyHeight;
            int startY;
            if (v.isSipLayoutActive()) {
                keyHeight = keyHeight();
                startY = v.getBottom() - keyHeight + v.getPaddingTop();
            } else {
                int height = v.getHeight();
                keyHeight = height / rows;
                startY = height % rows + (rows - 1) * keyHeight;
            }
            rowHeight = keyHeight;

            final int selected = selectedIndex;
            final int subIndex = this.subIndex;
            final KeyPainter painter = this.painter;
            final Resources res       = getResources();

            // First fields of up to four candidates, drawn as images in the direct list.
            final List candDrawable   = appService.getCandidateFirstFields(atokDirectOrder.length);
            final int  candDrawableSize     = candDrawable.size();

            final boolean newStyle = appService.getSettings().getCurrentTheme().isNewTheme();

            Drawable keyDrawable;
            Drawable emojiDrawable;
            Drawable kanjimojiDrawable;
            Drawable picKigouDrawable;
            Drawable atokDirectDrawable;

            if (newStyle) {
                if (closePressed) {
                    keyDrawable = res.getDrawable(selected == 0 ? R.drawable.new_key_close_sip_p : R.drawable.new_key_close_sip_n);
                } else if (inputMode == 1) {
                    keyDrawable = res.getDrawable(R.drawable.new_key_kanaseisu);
                } else if (inputMode == 2) {
                    keyDrawable = res.getDrawable(R.drawable.new_key_postconvert);
                } else {
                    keyDrawable = res.getDrawable(selected == 0 ? R.drawable.new_key_change_sip : R.drawable.new_key_change_sip_n);
                }

                emojiDrawable = res.getDrawable(selected == 1 ? R.drawable.new_emoji_p : R.drawable.new_emoji_n);

                kanjimojiDrawable = res.getDrawable(selected == 2 ? R.drawable.new_kaomoji_p : R.drawable.new_kaomoji_n);
                picKigouDrawable = res.getDrawable(selected == 3 ? R.drawable.new_kigou_p : R.drawable.new_kigou_n);

                atokDirectDrawable = res.getDrawable(selected == atokDirectKey ? R.drawable.new_atokdirect_p : R.drawable.new_atokdirect_n);
            } else {
                if (closePressed) {
                    keyDrawable = res.getDrawable(selected == 0 ? R.drawable.key_close_sip_p : R.drawable.key_close_sip_n);
                } else if (inputMode == 1) {
                    keyDrawable = res.getDrawable(R.drawable.key_kanaseisu);
                } else if (inputMode == 2) {
                    keyDrawable = res.getDrawable(R.drawable.key_postconvert);
                } else {
                    keyDrawable = res.getDrawable(selected == 0 ? R.drawable.key_change_sip : R.drawable.key_change_sip_n);
                }

                emojiDrawable = res.getDrawable(selected == 1 ? R.drawable.emoji_p : R.drawable.emoji_n);

                kanjimojiDrawable = res.getDrawable(selected == 2 ? R.drawable.kaomoji_p : R.drawable.kaomoji_n);
                picKigouDrawable = res.getDrawable(selected == 3 ? R.drawable.kigou_p : R.drawable.kigou_n);

                atokDirectDrawable = res.getDrawable(selected == atokDirectKey ? R.drawable.atokdirect_p : R.drawable.atokdirect_n);
            }

            if (inputMode != 1 && inputMode != 2) {
                // The bottom row is drawn while the selection is in it; cell 1 shows the unicode
                // label text, the emoji icon, or a disabled icon when symbol switching is off.
                if (selected >= 0 && selected < columns) {
                    painter.drawKeyBackground(canvas, 0, startY, keyWidth, keyHeight, "",
                            keyDrawable, selected == 0, false, false, null);
                    if (KeyboardModeHelper.isSymbolSwitchEnabled(appService)) {
                        if (KeyboardModeHelper.shouldShowUnicodeLabel(appService)) {
                            painter.drawKeyBackground(canvas, keyWidth, startY, keyWidth, keyHeight,
                                    res.getString(R.string.keyboard_change_window_unicode),
                                    null, selected == 1, false, false, null);
                        } else {
                            painter.drawKeyBackground(canvas, keyWidth, startY, keyWidth, keyHeight, "", emojiDrawable,
                                    selected == 1, false, false, null);
                        }
                    } else {
                        final Drawable disabledEmojiDrawable = res.getDrawable(newStyle ? R.drawable.new_emoji_n : R.drawable.emoji_n);
                        painter.drawKeyBackground(canvas, keyWidth, startY, keyWidth, keyHeight, "", disabledEmojiDrawable,
                                false, false, true, null);
                    }
                    painter.drawKeyBackground(canvas, keyWidth * 2, startY, keyWidth, keyHeight, "", kanjimojiDrawable, selected == 2, false, false, null);
                    painter.drawKeyBackground(canvas, keyWidth * 3, startY, keyWidth, keyHeight, "", picKigouDrawable, selected == 3, false, false, null);
                }
                // The toggle column above the key appears while the key or a toggle is selected.
                if (selected == 0 || isTogglePanelKey(selected)) {
                    painter.drawKeyBackground(canvas, 0, startY, keyWidth, keyHeight, "",
                            keyDrawable, selected == 0, false, false, null);
                    painter.drawKeyBackground(canvas, 0, startY - keyHeight, keyWidth, keyHeight, "",
                            atokDirectDrawable, selected == atokDirectKey, false, false, null);
                    painter.drawKeyBackground(canvas, 0, startY - keyHeight * 2, keyWidth, keyHeight,
                            res.getString(R.string.keyboard_change_window_template),
                            null, selected == templateKey, false, false, null);
                    painter.drawKeyBackground(canvas, 0, startY - keyHeight * 3, keyWidth, keyHeight,
                            res.getString(R.string.keyboard_change_window_code),
                            null, selected == codeKey, false, false, null);
                }
                // Toggles fill columns 1-4 of the rows in their order array and categories fill
                // rows 1-3 of their columns; selecting 0 or 4 reaches branches that draw nothing.
                // Entries are cut to 16 characters and limited by the cached list's size.
                if (!isSymbolPanelKey(selected) && selected != 4) {
                    if (selected == codeKey) {
                        InputHistory.IndexedList keyboardCacheEntry = v.getKeyboardCacheEntry(KeyboardType.CODE_LIST);
                        int[] order = codeOrder;
                        int cacheSize = keyboardCacheEntry != null ? keyboardCacheEntry.size() : 0;
                        // Four entries per row: entry 5 goes to column 2 of row codeOrder[1] = 2,
                        // highlighted when subIndex equals that cell's index.
                        for (int i = 0; i < rows * (columns - 1) && i < cacheSize; i++) {
                            CharSequence value = keyboardCacheEntry.get(i);
                            if (value != null && value.length() > 16) {
                                value = value.subSequence(0, 16);
                            }
                            int col = i % (columns - 1) + 1;
                            int row = order[i / (columns - 1)];
                            painter.drawKeyBackground(canvas, col * keyWidth, startY - row * keyHeight, keyWidth, keyHeight,
                                    value.toString(), null, subIndex == columns * row + col, true, false,
                                    selected == 1 ? keyViews[i] : null);
                        }
                    } else if (selected == templateKey) {
                        InputHistory.IndexedList keyboardCacheEntry = v.getKeyboardCacheEntry(KeyboardType.SENTENCE_INPUT);
                        int[] order = templateOrder;
                        int cacheSize = keyboardCacheEntry != null ? keyboardCacheEntry.size() : 0;
                        // Two double-width entries per row: entry 3 goes to column 3 of row
                        // templateOrder[1] = 3 and is highlighted when subIndex is either of its
                        // two cells.
                        for (int i = 0; i < rows * (columns - 1) / 2 && i < cacheSize; i++) {
                            CharSequence value = keyboardCacheEntry.get(i);
                            if (value != null && value.length() > 16) {
                                value = value.subSequence(0, 16);
                            }
                            int col = i % ((columns - 1) / 2) * 2 + 1;
                            int row = order[i / ((columns - 1) / 2)];
                            int index = columns * row + col;

                            painter.drawKeyBackground(canvas, col * keyWidth, startY - row * keyHeight, keyWidth * 2, keyHeight,
                                    value.toString(), null, index <= subIndex && subIndex < index + 2, true, false,
                                    CompatUtils.containsPrivateUseCharacter(value) ? keyViews[i] : null);
                        }
                    } else if (selected == atokDirectKey) {
                        int[] order = atokDirectOrder;
                        for (int i = 0; i < rows * (columns - 1) && i < candDrawableSize; i++) {
                            int col = i % (columns - 1) + 1;
                            int row = order[i / (columns - 1)];
                            painter.drawKeyBackground(canvas, col * keyWidth, startY - row * keyHeight, keyWidth, keyHeight, null,
                                    (Drawable) candDrawable.get(i), subIndex == columns * row + col, true, false, null);
                        }
                    }
                } else {
                    InputHistory.IndexedList keyboardCacheEntry;
                    int[] order;
                    if (selected == 1) {
                        if (!KeyboardModeHelper.isSymbolSwitchEnabled(appService)) {
                            keyboardCacheEntry = null;
                            order = null;
                        } else if (KeyboardModeHelper.shouldShowPictgraphToggle(appService)) {
                            keyboardCacheEntry = v.getKeyboardCacheEntry(KeyboardType.SYMBOL_PICTOGRAPH);
                            order = kanaOrder;
                        } else {
                            keyboardCacheEntry = v.getKeyboardCacheEntry(KeyboardType.SYMBOL_UNICODE);
                            order = kanaOrder;
                        }
                    } else if (selected == 2) {
                        keyboardCacheEntry = v.getKeyboardCacheEntry(KeyboardType.SYMBOL_EMOTICON);
                        order = emoticonOrder;
                    } else if (selected != 3) {
                        keyboardCacheEntry = null;
                        order = null;
                    } else {
                        keyboardCacheEntry = v.getKeyboardCacheEntry(KeyboardType.SYMBOL_GENERAL);
                        order = generalOrder;
                    }
                    int cacheSize = keyboardCacheEntry != null ? keyboardCacheEntry.size() : 0;
                    // Three entries per column: emoticon entry 4 goes to column emoticonOrder[1] =
                    // 1, row 2.
                    for (int i = 0; i < columns * (rows - 1) && i < cacheSize; i++) {
                        CharSequence value = keyboardCacheEntry.get(i);
                        if (value != null && value.length() > 16) {
                            value = value.subSequence(0, 16);
                        }
                        int col = order[i / (rows - 1)];
                        int row = i % (rows - 1) + 1;
                        int index = columns * row + col;
                        painter.drawKeyBackground(canvas, col * keyWidth, startY - row * keyHeight, keyWidth, keyHeight,
                                value.toString(), null, subIndex == index, true, false,
                                selected == 1 ? keyViews[i] : null);
                    }
                }
                return;
            }

            // かな英数 / 後変換
            if (inputMode == 1) {
                painter.drawKeyBackground(canvas, 0, startY, keyWidth, keyHeight, "",
                        keyDrawable, selected == 0, false, false, null);
            } else {
                painter.drawKeyBackground(canvas, 0, startY, keyWidth, keyHeight, "",
                        keyDrawable, selected == 0, false, false, null);
            }

            if (selected >= 0 && selected < columns) {
                painter.drawKeyBackground(canvas, keyWidth, startY, keyWidth, keyHeight,
                        res.getString(R.string.keyboard_change_window_kana),
                        null, selected == 1, false, false, null);
            }
            if (selected == 0 || isTogglePanelKey(selected)) {
                painter.drawKeyBackground(canvas, 0, startY - keyHeight, keyWidth, keyHeight, "",
                        atokDirectDrawable, selected == atokDirectKey, false, false, null);
                if (selected == atokDirectKey) {
                    int[] order = atokDirectOrder;
                    for (int i = 0; i < rows * (columns - 1) && i < candDrawableSize; i++) {
                        int col = i % (columns - 1) + 1;
                        int row = order[i / (columns - 1)];
                        painter.drawKeyBackground(canvas, col * keyWidth, startY - row * keyHeight, keyWidth, keyHeight, null,
                                (Drawable) candDrawable.get(i), subIndex == columns * row + col, true, false, null);
                    }
                }
            }
        }

        @Override
        int contentHeight() {
            // Rows stack up from the bottom of the keyboard view, since the popup has the view's
            // height.
            return keyboardState.keyboardView.getHeight();
        }

        @Override
        void dismiss() {
            // Returns to the category level so the next press starts without a hovered candidate.
            subIndex = 0;
            super.dismiss();
        }

        /**
         * Misses become Integer.MAX_VALUE, never -1, so onMove keeps tracking a finger that leaves
         * the grid.
         */
        @Override
        int findKeyIndex(int x, int y) {
            int supper = super.findKeyIndex(x, y);
            return supper == -1 ? Integer.MAX_VALUE : supper;
        }

        /**
         * Moves among the key, the categories and the toggles change the category and reset
         * subIndex; moves into other cells only change subIndex. Example: press, slide onto cell 2
         * to select the emoticon category, then up onto cell 7, setting subIndex 7, which
         * cellIndex maps to the first emoticon.
         */
        @Override
        void onMove(KeyPreviewController controller, int x, int y) {

            final int idx    = selectedIndex;
            final int subIdx = subIndex;

            if (idx == -1) {
                return;
            }

            int newIndex = findKeyIndex(x, y);

            if (newIndex < 0) {
                // 範囲外ならプレビューを閉じる
                owner.release();
                return;
            }

            boolean shouldUpdate = false;

            if (newIndex > 0) {
                this.closePressed = true;
                keyboardState.keyboardView.setEnabled(false);
            }

            // A bottom-row target counts as a category change only from the bottom row or from
            // outside the grid; from a toggle or candidate it is handled as a candidate hover.
            if ((newIndex < columns && newIndex >= 0)
                    && ((idx >= 0 && idx < columns)
                    || idx > keyCount)) {
                shouldUpdate = true;
            }

            if ((newIndex == 0 || isTogglePanelKey(newIndex))
                    && (idx == 0 || isTogglePanelKey(idx) || idx > keyCount) || shouldUpdate) {
                if (idx != newIndex) {
                    this.selectedIndex = newIndex;
                    this.subIndex        = 0;
                    popup.getContentView().invalidate();
                } else if (subIdx != 0) {
                    this.subIndex = 0;
                    popup.getContentView().invalidate();
                }
            } else {
                // Leaving the grid with a category selected sets selectedIndex to
                // Integer.MAX_VALUE, hiding the drawing and balloon until the finger enters a
                // category or toggle cell again.
                if (subIdx != newIndex) {
                    if (newIndex >= keyCount) {
                        selectedIndex = newIndex;
                    } else {
                        subIndex = newIndex;
                    }
                    popup.getContentView().invalidate();
                }
            }
            updatePreviewText();
            // The popup is shown only after the finger has moved off the key; a press that stays
            // on the key relies on the delayed show.
            if (selectedIndex > 0) {
                controller.show();
            }
        }

        /**
         * Handles the second touch in the open-after-tap window: landing on the key, a category or
         * a toggle selects it afresh; any other spot clears the selection so the controller leaves
         * the pending release alone.
         */
        @Override
        void onPreviewMove(int x, int y) {
            int newIndex = findKeyIndex(x, y);
            if (newIndex == 0 || isSymbolPanelKey(newIndex) || isTogglePanelKey(newIndex)) {
                selectedIndex = newIndex;
                subIndex  = 0;
                popup.getContentView().invalidate();
                updatePreviewText();
            } else {
                selectedIndex = -1;
                subIndex = 0;
            }
        }

        @Override
        void onRelease(KeyPreviewController controller) {

            final int index  = this.selectedIndex;
            // A negative selection returns without closing anything.
            if (index < 0 ) {
                return;
            }
            final int subIdx = this.subIndex;

            if (index == 0) {
                if (subIdx == 0) {
                    // On API 30 or newer handleClose(false) runs first, and hideWindow only if the
                    // input view is still shown.
                    if (closePressed) {
                        owner.release();
                        if (CompatUtils.isApi30OrNewer()) {
                            appService.handleClose(false);
                            if (appService.isInputViewShown()) {
                                appService.hideWindow();
                            }
                        } else {
                            appService.hideWindow();
                        }
                        return;
                    }
                    // A plain tap that left the popup visible keeps it open for releaseDelay
                    // instead of committing, so a cell can then be tapped; if the popup never
                    // appeared or a second touch re-selected the key, the mode's own key code is
                    // committed.
                    if (!controller.releaseHandler.hasMessages(0)
                            && !controller.popupActive
                            && popup.isShowing()) {
                        controller.scheduleRelease();
                        return;
                    }

                    final int mode = inputMode;
                    if (mode == 1) {
                        appService.commitKey(-98, null);
                    } else if (mode == 2) {
                        appService.commitKey(-95, null);
                    } else {
                        appService.commitKey(-78, null);
                    }
                }
            } else if (index == atokDirectKey) {
                // The toggle alone commits the previous key through the service; a hovered
                // candidate commits its slot when it lies inside the second-field list.
                if (subIdx == 0) {
                    appService.commitPreviousKey();
                } else {
                    int          len  = appService.getCandidateSecondFields(atokDirectOrder.length).size();
                    int          j    = cellIndex(subIdx, atokDirectOrder);
                    if (j != -1 && len > j) {
                        appService.commitCurrent(j);
                    }
                }
            }
            owner.release();
            final int mode = inputMode;
            if (mode != 1 && mode != 2) {
                if (index == 1) {
                    if (KeyboardModeHelper.isSymbolSwitchEnabled(appService)) {
                        if (KeyboardModeHelper.shouldShowPictgraphToggle(appService)) {
                            // Each category passes its own switch code and order array; subIndex 0
                            // switches to that category, any other subIndex inserts the hovered
                            // entry.
                            commitList(subIdx, KeyboardType.SYMBOL_PICTOGRAPH, -268385024, kanaOrder);
                        } else {
                            commitList(subIdx, KeyboardType.SYMBOL_UNICODE, -268405504, kanaOrder);
                        }
                    }
                } else if (index == 2) {
                    commitList(subIdx, KeyboardType.SYMBOL_EMOTICON, -268409600, emoticonOrder);
                } else if (index == 3) {
                    commitList(subIdx, KeyboardType.SYMBOL_GENERAL, -268413696, generalOrder);
                } else if (index == templateKey) {
                    commitCandidate(subIdx, KeyboardType.SENTENCE_INPUT, -268397312, templateOrder);
                } else if (index == codeKey) {
                    commitList(subIdx, KeyboardType.CODE_LIST, -268401408, codeOrder);
                }
                return;
            }
            // In modes 1 and 2, releasing on cell 1 at subIndex 0 asks the service for katakana
            // post-conversion; other cells commit nothing here.
            if (index == 1 && subIdx == 0) {
                appService.postConvertKatakana();
            }
        }

        /**
         * Codes other than -78, -98 and -95 leave inputMode from the previous press.
         */
        @Override
        public void setKey(AtokKey key) {
            super.setKey(key);
            int keyCode = key.getCode();
            if (keyCode == -78) {
                inputMode = 0;
            } else if (keyCode == -98) {
                inputMode = 1;
            } else if (keyCode == -95) {
                inputMode = 2;
            }
            subIndex = 0;
            closePressed = false;
        }

        /**
         * 必要な表示サイズを確保して表示する
         */
        @Override
        void showAt(int[] targetPosition) {
            // Without the -78 key the popup is not shown. It spans five cells and the full
            // keyboard height, so its top equals the requested y.
            BasePopup p = popup;

            if (keyboardState.getKey(-78) == null) return;

            int width = columns * keyWidth();
            int height = keyboardState.keyboardView.getHeight();

            p.setWidth(width);
            p.setHeight(height);

            int top = targetPosition[1] + keyboardState.keyboardView.getHeight() - height;
            p.showAtLocation(keyboardState.keyboardView, 0, targetPosition[0], top);
        }

        /**
         * Places the balloon over the hovered candidate, or the category cell when subIndex is 0,
         * at the top edge of row 3: with base 800 and rows of 200, the last centre is at y 100,
         * giving 100 - 100 = 0. Indices of keyCount or more blank it.
         */
        void updatePreviewText() {
            if (popup.isShowing() && selectedIndex >= 0) {
                final AtokKeyboardView v = keyboardState.keyboardView;
                v.setPreviewEnabled(true);

                int idx = selectedIndex;
                if (idx >= keyCount) {
                    v.showPreview(0, 0, "");
                    return;
                }
                Point point = subIndex == 0 ? keyCenters[idx] : keyCenters[subIndex];
                int positionX = point.x - origin.x;
                int height = keyCenters[keyCenters.length - 1].y - rowHeight / 2;
                v.showPreview(positionX, height, labelFor());
            }
        }
    }

    /** 元に戻すキー用プレビュー */
    private static final class UndoKeyPreview extends PreviewBase {
        /**
         * A 2x2 grid with column 0 on the right: cell 0 is the key and cell 1 to its left commits
         * -19; the upper row is not drawn.
         */
        private UndoKeyPreview(KeyPreviewController owner) {
            super(owner, true, false);
            this.rows   = 2;
            this.columns = 2;
            this.showDelay = 150;
        }

        /**
         * Cell 0 reuses the key's own icon; cell 1 uses the undo resource for the current theme
         * style.
         */
        private Drawable drawableFor(int b, boolean compact) {
            final Resources res = getResources();
            final boolean newStyle = appService.getSettings().getCurrentTheme().isNewTheme();

            switch (b) {
                case 0: return key.icon;
                case 1: return res.getDrawable(newStyle ? R.drawable.new_key_undo : R.drawable.key_undo);
            }
            return null;
        }

        /**
         * Cell 0 gives null when the key has no text; indices other than 0 and 1 give an empty
         * label.
         */
        private String labelFor(int index, boolean compact) {
            final Resources res = getResources();
            switch (index) {
                case 0: return key.text == null ? null : key.text.toString();
                case 1: return res.getString(R.string.key_prev_undo);
            }
            return "";
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            draw(canvas);
        }

        @Override
        public void draw(Canvas canvas) {
            if (isCompactMode()) {
                /* コンパクトモードではPreviewを表示しない */
                return;
            }
            // startY works out to the popup height minus one key, the top of the bottom row; cell
            // 0 is drawn at x one key width and cell 1 at x 0, the latter only while one of them
            // is selected.
            int keyHeight = popup.getHeight();

            int keyWidth  = keyWidth();
            int keyHeightActual = keyHeight();
            int row    = rows;
            int startX = 0;
            int startY = keyHeight - keyHeightActual * row + keyHeightActual;

            int sel    = selectedIndex;
            KeyPainter painter = this.painter;

            boolean selected = sel == 0 || sel == 1;
            // Shifts drawing one density-scaled pixel right and up; there is no crop offset
            // because this showAt never crops.
            int        extra         = (int) (getResources().getDisplayMetrics().density);
            canvas.translate(extra, -extra);

            painter.drawKeyFrame(canvas, keyWidth + startX, startY, keyWidth, keyHeightActual,
                    labelFor(0, true), drawableFor(0, true), sel == 0, selected);
            if (sel == 0 || sel == 1) {
                int tagLoc = keyWidth - keyWidth + startX;

                painter.drawKeyFrame(canvas, tagLoc, startY,
                        keyWidth, keyHeightActual,
                        labelFor(1, true), drawableFor(1, true),
                        sel == 1, selected);
            }
        }

        /**
         * Same sizing as the delete preview: rows of key height plus 1.5 density-scaled pixels.
         */
        @Override
        int contentHeight() {
            int extra = (int) (getResources().getDisplayMetrics().density * 1.5f);
            return keyHeight() * rows + extra;
        }

        /**
         * While on the key, x inside the left column is pushed right by a fifth of a key, so the
         * finger must cross the boundary by that much before cell 1 is chosen: with 100 px cells x
         * 85 becomes 105 and stays on 0, x 75 becomes 95 and selects 1.
         */
        @Override
        int findKeyIndex(int x, int y) {
            if (selectedIndex == 0 && x < keyWidth()) {
                x += keyWidth() / 5;
            }
            int height = contentHeight();
            int result = 1;
            // Points below the content are clamped to its last pixel row, so dragging down keeps
            // the bottom row.
            if (y > height) {
                y = contentHeight() - 1;
            }
            int supper = super.findKeyIndex(x, y);
            // Misses from one key height down inside the popup and left of its right edge, such as
            // a finger beyond its left edge, stay 1. Otherwise a point with x from one key width
            // to the popup width and above this view's bottom gives 2, anything else
            // Integer.MAX_VALUE.
            if (supper == -1) {
                int srp1   = keyHeight();
                int offsetX = keyWidth();

                if (srp1 > y || y >= popup.getHeight() || x >= popup.getWidth()) {
                    result = offsetX <= x && x < popup.getWidth() && y < getHeight() ? 2 : Integer.MAX_VALUE;
                }
            } else {
                result = supper;
            }
            return result;
        }

        /**
         * Any index of 1 or more, including 2 and Integer.MAX_VALUE, shows the popup; only cells 0
         * and 1 commit on release.
         */
        @Override
        void onMove(KeyPreviewController controller, int x, int y) {
            int idx    = selectedIndex;

            if (idx == -1) return;

            int newIndex = findKeyIndex(x, y);

            if (newIndex < 0) {
                // 範囲外ならプレビューを閉じる
                owner.release();
            } else {
                if (newIndex != idx) {
                    selectedIndex = newIndex;
                    popup.getContentView().invalidate();
                    keyboardState.keyboardView.setEnabled(false);
                }
                updatePreviewText();
                if (newIndex >= 1) {
                    controller.show();
                }
            }
        }

        @Override
        void onRelease(KeyPreviewController controller) {
            final int sel = selectedIndex;

            switch (sel) {
                case 0:
                    appService.commitKey(key.getCode(), null);
                    break;
                case 1:
                    appService.commitKey(-19, null);
                    break;
            }
            owner.release();
        }

        /**
         * Sizes the popup to 2x2 cells plus 1.5 density-scaled pixels and offsets it half a
         * density-scaled pixel left and down, with no cropping at the top.
         */
        @Override
        void showAt(int[] targetLocation) {
            BasePopup p   = popup;
            int           kw  = keyWidth();
            int           kh = keyHeight();
            float         scale     = getResources().getDisplayMetrics().density;
            int           padX     = Math.round(scale * 1.5f);
            int           offsetY = Math.round(scale * 0.5f);

            p.setWidth(kw * columns + padX);
            p.setHeight(kh * rows + padX);

            p.showAtLocation(keyboardState.keyboardView,
                    0,
                    targetLocation[0] - offsetY,
                    targetLocation[1] + offsetY);
        }

        /**
         * Same placement as the delete preview with two columns: even indices (column 0) use y 0
         * and odd ones the top of their cell, both minus origin.y.
         */
        void updatePreviewText() {
            if (popup.isShowing() && selectedIndex >= 0) {
                final AtokKeyboardView v = keyboardState.keyboardView;
                v.setPreviewEnabled(true);

                int idx = selectedIndex;
                if (idx > keyCenters.length) {
                    v.showPreview(0, 0, "");
                    return;
                }
                Point point = keyCenters[idx];
                int z = keyHeight();
                boolean firstColumn = idx % 2 == 0;

                int positionX = point.x - origin.x;
                int positionY = firstColumn ? 0 : point.y - (z / 2);
                positionY = positionY - origin.y;

                v.showPreview(positionX, positionY, labelFor(idx, false));
            }
        }
    }
}
