/*
 * Shows input candidates or predictions as columns of stacked items, with three view states:
 * collapsed (0), open (1) and expanded (2). Column widths are measured lazily in
 * computeColumnWidths, only up to about one screen, until scrolling or a state change forces a
 * full measure. In candidate mode, computeRowStarts groups those columns into screen-wide pages,
 * and the page key handlers jump the highlight between page starts. Vertical flings and modified
 * page keys move between states through enterOpenState, enterExpandedState and exitState, which
 * also drive the view controller's keyboard suppression and fullscreen mode. Taps, long presses
 * and Enter or center keys hand the chosen index to the service.
 */
package com.taltero.mobile.core.service;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.view.BasePopup;
import com.taltero.mobile.core.view.InputViewManager;
import com.taltero.mobile.core.view.PopupListener;
import com.taltero.mobile.core.view.TransitionView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class CandidateView extends AbsCandidateView implements PopupListener {
    /**
     * Created per tap by scheduleDeferredReset; non-null only while a deferred pick is waiting to
     * run.
     */
    private Handler delayHandler;
    /**
     * When set, the next computeColumnWidths measures every item instead of stopping after about
     * one screen width.
     */
    private boolean needsRemeasure;
    private SuggestionPopup popup;
    private boolean transitioning;
    /**
     * Overlay color drawn over the whole view while a popup is shown; taken from the popup in
     * getAnchorView.
     */
    private int backgroundColor;
    /**
     * Remembers whether fullscreen was on when the open state was entered, so exitState can turn
     * it back on.
     */
    private boolean wasExtractViewShown;
    /**
     * Scroll position at touch-down, used by onFling to tell whether the gesture started at either
     * scroll edge.
     */
    private int touchDownScrollX;
    private int currentColumn;
    /**
     * 0 is collapsed, 1 is open and 2 is expanded, matching isCollapsed, isOpening and isExpanded.
     */
    private int viewState;
    /**
     * Index of the first item on each page of columns that fits the view width; null until
     * computed or after the input changes.
     */
    private ArrayList rowStarts;
    /**
     * Keyboard height captured when entering the expanded state; it sets the extra rows and the
     * extra height in that state.
     */
    private int expandedBaseHeight;
    /**
     * Set when leaving the expanded state with animation on; onLayout does nothing until
     * flushPendingRelayout clears it.
     */
    private boolean pendingRelayout;
    private final Path arrowPath;
    private Paint arrowPaint;
    private final float scaleFactor;
    private Paint linePaint;
    /**
     * Number of items measured by the last computeColumnWidths run; -1 means none yet.
     */
    private int layoutedCount;
    private final float minFlingVelocity;
    private final int separatorOffset;
    private final int horizontalScrollExtent;
    private final int scrollTolerance;

    public CandidateView(final BaseAtokInputMethodService service) {
        super(service);
        this.scaleFactor = 2.5f;
        this.viewState = 0;
        this.arrowPaint = new Paint();
        this.linePaint = new Paint();
        this.arrowPath = new Path();
        // -1 marks the list as not yet measured, so getLayoutedItemCount falls back to the full
        // model size.
        this.layoutedCount = -1;
        this.touchHelper.setLongPressEnabled(true);
        final float density = this.getResources().getDisplayMetrics().density;
        // Density-scaled pixel sizes: at density 2.0, 74dp gives 148 px and the 5dp tolerance
        // gives 10 px.
        this.horizontalScrollExtent = (int)(74.0f * density);
        this.separatorOffset = (int)(3.0f * density);
        // Six times the platform minimum, so only a fast horizontal fling triggers the animated
        // jump to a scroll edge.
        this.minFlingVelocity = ViewConfiguration.get(service).getScaledMinimumFlingVelocity() * 6;
        this.scrollTolerance = (int)(5.0f * density);
        this.updateTextPaint();
    }

    /**
     * Walks the full columns left to right and starts a new page each time the next column would
     * overflow the view width. Example with rowCount 2 and widths 40, 50, 60 in a 100 px view: 40
     * and 90 fit, 150 does not, so 0 is recorded and a page starts at item 4; the final page is
     * added after the loop, giving [0, 4].
     */
    private void computeRowStarts() {
        this.rowStarts = new ArrayList();
        final int rowCount = this.getRowCount();
        if (rowCount == 0) {
            return;
        }
        final int[] widths = this.computeColumnWidths();
        // Integer division, so a trailing partial column is not placed on any page.
        final int columnCount = this.model.size() / rowCount;
        final int width = this.getWidth();
        int pageWidth = 0;
        int pageStart = 0;
        for (int i = 0; i < columnCount; ++i) {
            final int columnWidth = widths[i];
            if (pageWidth + columnWidth > width) {
                this.rowStarts.add(pageStart);
                pageWidth = widths[i];
                pageStart = i * rowCount;
            }
            else {
                pageWidth += columnWidth;
            }
        }
        if (pageWidth > 0) {
            this.rowStarts.add(pageStart);
        }
    }

    /**
     * Picks the last page whose start is at or before the highlight; with starts [0, 6, 12] and
     * highlight 8 the column is 1. A highlight of 0 or less always maps to the first page.
     */
    private void updateCurrentColumn() {
        final int highlightIndex = this.highlightIndex;
        if (highlightIndex <= 0) {
            this.currentColumn = 0;
            return;
        }
        final ArrayList rowStarts = this.rowStarts;
        final int size = rowStarts.size();
        int column = 0;
        for (int i = 0; i < size; ++i) {
            final int start = (int)rowStarts.get(i);
            if (this.highlightIndex < start) {
                break;
            }
            column = i;
        }
        this.currentColumn = column;
    }

    /**
     * Draws the swipe hints for the current state. Horizontal positions add getScrollX so the
     * arrows stay centered in the visible area while the content is scrolled, and each dp size is
     * rounded with +0.5.
     */
    private void drawArrows(final Canvas canvas) {
        final float density = this.getResources().getDisplayMetrics().density;
        final int height = this.getHeight();
        final int n = height / 2;
        final int width = this.getWidth();
        switch (this.viewState) {
            default: {
                break;
            }
            // Open state: one 24x12dp down arrow 5dp from the top, hinting that a downward swipe
            // collapses the view.
            case 1: {
                final int n2 = (int)(24.0f * density + 0.5f);
                final int n3 = (int)(5.0f * density + 0.5f);
                final int n4 = (width - n2) / 2 + this.getScrollX();
                this.drawDownArrow(canvas, n4, n3, n4 + n2, n3 + (int)(12.0f * density + 0.5f));
                break;
            }
            // Collapsed state: a small up arrow at the top, and a down arrow at the bottom only
            // when the expanded state can be entered, which enterExpandedState refuses while ATOK
            // is active.
            case 0: {
                final int n5 = (int)(10.0f * density + 0.5f);
                final int n6 = (int)(5.0f * density + 0.5f);
                final int n7 = (int)(1.0f * density + 0.5f);
                final int n8 = (width - n5) / 2 + this.getScrollX();
                final int n9 = n8 + n5;
                this.drawUpArrow(canvas, n8, n7, n9, n7 + n6);
                // Edge markers sit at the content's start and end in content coordinates, not
                // offset by the scroll, so each is visible only when that end is on screen.
                if (this.contentWidth > this.getWidth()) {
                    final int n10 = (int)(4.0f * density + 0.5f);
                    final int n11 = (int)(5.3333335f * density + 0.5f);
                    this.drawLeftEdgeMarker(canvas, n10, n, n11, height);
                    this.drawRightEdgeMarker(canvas, this.contentWidth - n10, n, n11, height);
                }
                if (!this.service.isAtokActive()) {
                    this.drawDownArrow(canvas, n8, height - n6 - n7, n9, height - n7);
                    break;
                }
                break;
            }
            // Expanded state: a 24x12dp up arrow placed 5dp above the bottom edge.
            case 2: {
                final int n12 = (int)(24.0f * density + 0.5f);
                final int n13 = (int)(12.0f * density + 0.5f);
                final int n14 = (width - n12) / 2 + this.getScrollX();
                final int n15 = height - n13 - (int)(5.0f * density + 0.5f);
                this.drawUpArrow(canvas, n14, n15, n14 + n12, n15 + n13);
                if (this.contentWidth > this.getWidth()) {
                    final int n16 = (int)(4.0f * density + 0.5f);
                    final int n17 = (int)(5.3333335f * density + 0.5f);
                    this.drawLeftEdgeMarker(canvas, n16, n, n17, height);
                    this.drawRightEdgeMarker(canvas, this.contentWidth - n16, n, n17, height);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Fills a triangle with its flat top edge at y n2 from x n to x n3 and its apex at the
     * horizontal midpoint on y n4. The shared path is reset first so shapes from earlier calls are
     * not redrawn.
     */
    private void drawDownArrow(final Canvas canvas, final int n, final int n2, final int n3, final int n4) {
        final Path arrowPath = this.arrowPath;
        arrowPath.reset();
        final float n5 = (float)n2;
        arrowPath.moveTo((float)n, n5);
        arrowPath.lineTo((float)n3, n5);
        arrowPath.lineTo((float)(n + (n3 - n) / 2), (float)n4);
        arrowPath.close();
        canvas.drawPath(arrowPath, this.arrowPaint);
    }

    /**
     * Draws four line segments: a vertical line at x n from the top to n2 - n3, a notch out to x n
     * + n3 at y n2, back to x n, and down to the bottom n4. quickReject skips all drawing when
     * that strip is outside the clip.
     */
    private void drawLeftEdgeMarker(final Canvas canvas, final int n, final int n2, final int n3, final int n4) {
        if (canvas.quickReject((float)n, 0.0f, (float)(n + n3), (float)n4, Canvas.EdgeType.BW)) {
            return;
        }
        canvas.drawLines(new float[] { (float)n, 0.0f, (float)n, (float)(n2 - n3), (float)n, (float)(n2 - n3), (float)(n + n3), (float)n2, (float)(n + n3), (float)n2, (float)n, (float)(n2 + n3), (float)n, (float)(n2 + n3), (float)n, (float)n4 }, this.linePaint);
    }

    /**
     * Mirror of the left marker: the notch at y n2 points left to x n - n3.
     */
    private void drawRightEdgeMarker(final Canvas canvas, final int n, final int n2, final int n3, final int n4) {
        if (canvas.quickReject((float)(n - n3), 0.0f, (float)n, (float)n4, Canvas.EdgeType.BW)) {
            return;
        }
        canvas.drawLines(new float[] { (float)n, 0.0f, (float)n, (float)(n2 - n3), (float)n, (float)(n2 - n3), (float)(n - n3), (float)n2, (float)(n - n3), (float)n2, (float)n, (float)(n2 + n3), (float)n, (float)(n2 + n3), (float)n, (float)n4 }, this.linePaint);
    }

    /**
     * Same triangle as drawDownArrow but with the base on y n4 and the apex at y n2.
     */
    private void drawUpArrow(final Canvas canvas, final int n, final int n2, final int n3, final int n4) {
        final Path arrowPath = this.arrowPath;
        arrowPath.reset();
        final float n5 = (float)n4;
        arrowPath.moveTo((float)n, n5);
        arrowPath.lineTo((float)(n + (n3 - n) / 2), (float)n2);
        arrowPath.lineTo((float)n3, n5);
        arrowPath.close();
        canvas.drawPath(arrowPath, this.arrowPaint);
    }

    /**
     * The keyboard height is read before the keyboard is suppressed, since getRowCount and
     * measureContent turn it into extra rows and height.
     */
    private void enterExpandedState(float p) {
        if (this.service.isAtokActive() || this.viewState == 2) {
            return;
        }
        this.viewState = 2;
        final InputViewManager viewController = this.service.getViewController();
        this.expandedBaseHeight = viewController.getKeyboardHeight();
        viewController.setSuppressedAnimated(true, this.service.getSettings().isSipAnimation());
        viewController.setDragDistance(p);
        this.refresh();
    }

    /**
     * Fullscreen is switched off while open and restored by exitState from the remembered flag.
     */
    private void enterOpenState(float p) {
        if (this.viewState == 1) {
            return;
        }
        this.wasExtractViewShown = this.service.isExtractViewShown();
        if (this.wasExtractViewShown) {
            this.service.setFullscreenMode(false);
        }
        this.viewState = 1;
        final InputViewManager viewController = this.service.getViewController();
        viewController.setHideAnimationType(true);
        viewController.setSuppressedAnimated(true, this.service.getSettings().isSipAnimation());
        viewController.setDragDistance(p);
        this.refresh();
    }

    /**
     * Returns to the collapsed state. The old state is read before viewState is set to 0, so
     * leaving the expanded state with animation on defers the relayout through pendingRelayout
     * instead of refreshing at once.
     */
    private void exitState(float p) {
        if (this.viewState == 0) {
            return;
        }
        if (this.wasExtractViewShown) {
            this.service.setFullscreenMode(true);
        }
        final boolean pendingRelayout = this.service.getSettings().isSipAnimation() && this.viewState == 2;
        this.viewState = 0;
        this.pendingRelayout = pendingRelayout;
        if (pendingRelayout) {
            this.requestLayout();
        }
        else {
            this.refresh();
        }
        this.service.getViewController().setSuppressedAnimated(false, pendingRelayout);
        this.service.getViewController().setDragDistance(p);
    }

    /**
     * Turns a relative step into the offset passed to service.moveSelection, wrapping column jumps
     * across both ends. A zero step, or any step on an empty list, becomes 1 or -1 in candidate
     * mode and returns false in prediction mode. Without a highlight, a forward move starts at -1
     * with a step of 1, and a backward move starts at 0. Returns true whenever the service was
     * called.
     */
    private boolean moveSelection(final int n) {
        int selectionDown = n;
        if (this.model.isEmpty() || selectionDown == 0) {
            if (this.model.getMode() == CandidateList.CandidateMode.PREDICTION) {
                return false;
            }
            if (selectionDown >= 0) {
                selectionDown = 1;
            }
            else {
                selectionDown = -1;
            }
        }
        this.invalidateColumnWidths();
        // With no highlight, a forward move always becomes a single step, even if a whole column
        // was requested.
        if (this.highlightIndex < 0) {
            if (selectionDown >= 0) {
                this.highlightIndex = -1;
                selectionDown = 1;
            } else {
                this.highlightIndex = 0;
            }
        }
        final int rowCount = this.getRowCount();
        // Column jump: n4 is the size rounded down to whole columns, and n5 is the leftover plus
        // one extra slot outside prediction mode. In prediction mode with 7 items and 3 rows, n4 =
        // 6 and n5 = 1. Left from index 0 gives -1, and left from 1 gives -1 - 3 = -4. Right from
        // index 4 gives 3 + 1 = 4, and right from 6 gives 1.
        if (rowCount == Math.abs(selectionDown)) {
            final int size = this.model.size();
            final int n3 = ((this.model.getMode() != CandidateList.CandidateMode.PREDICTION) ? 1 : 0) + size;
            final int n4 = size / rowCount * rowCount;
            final int n5 = n3 - n4;
            if (selectionDown < 0) {
                if (this.highlightIndex < rowCount) {
                    if (this.highlightIndex + n4 < size) {
                        selectionDown = -n5;
                    } else {
                        selectionDown = -n5 + selectionDown;
                    }
                }
            }
            else if (this.highlightIndex >= size - rowCount) {
                if (this.highlightIndex < n4) {
                    selectionDown += n5;
                } else {
                    selectionDown = n5;
                }
            }
        }
        this.service.moveSelection(selectionDown);
        return true;
    }

    /**
     * Moves the highlight to the first item of the next page: next start minus current start minus
     * the offset within the page, which equals next start minus highlight. With starts [0, 6, 12]
     * and highlight 8 the step is 12 - 6 - 2 = 4. On the last page it returns to item 0 when there
     * is more than one page. Always returns true, so the key is consumed.
     */
    private boolean moveToNextPage() {
        if (this.model.isEmpty() || this.rowStarts == null) {
            return true;
        }
        final int size = this.rowStarts.size();
        if (this.currentColumn == size - 1) {
            if (size > 1) {
                this.moveSelection(-this.highlightIndex);
            }
            return true;
        }
        final int intValue = (int)this.rowStarts.get(this.currentColumn);
        final int intValue2 = (int)this.rowStarts.get(this.currentColumn + 1);
        final int n = this.highlightIndex - intValue;
        final int n2 = intValue2 - intValue - n;
        this.moveSelection(n2);
        Logger.logWarning("move to next candidate: " + this.currentColumn + " amount: " + n2 + " p2: " + intValue2 + " offset: " + n);
        this.invalidate();
        return true;
    }

    /**
     * Moves the highlight to the first item of the previous page; with starts [0, 6, 12] and
     * highlight 8 the step is -(6 - 0 + 2) = -8. On the first page, widths are remeasured first,
     * then the step lands on the last page's start when there is more than one page. Always
     * returns true.
     */
    private boolean moveToPrevPage() {
        if (this.model.isEmpty() || this.rowStarts == null) {
            return true;
        }
        if (this.currentColumn == 0) {
            this.invalidateColumnWidths();
            final int size = this.rowStarts.size();
            if (size > 1) {
                this.moveSelection((int)this.rowStarts.get(size - 1) - this.highlightIndex);
            }
            return true;
        }
        final int intValue = (int)this.rowStarts.get(this.currentColumn - 1);
        final int intValue2 = (int)this.rowStarts.get(this.currentColumn);
        final int n = this.highlightIndex - intValue2;
        final int n2 = -(intValue2 - intValue + n);
        this.moveSelection(n2);
        Logger.logWarning("move to prev candidate: " + this.currentColumn + " amount: " + n2 + " p2: " + intValue2 + " offset: " + n);
        this.invalidate();
        return true;
    }

    /**
     * Drops the page layout only when the highlight is 0 and the new composition differs from the
     * model's, ignoring case, so the next updateRowStarts rebuilds it from the first page.
     */
    private void resetIfInputChanged(final String s, final String[] array, final int[] array2, final int n) {
        if (this.model != null && n == 0 && s != null && !s.equalsIgnoreCase(this.model.getComposition())) {
            this.rowStarts = null;
            this.currentColumn = 0;
        }
    }

    /**
     * Picks the tapped suggestion about 10 ms later on the calling thread's looper. selectedIndex
     * is read when the message runs, not when the tap happens. If two taps arrive within the
     * delay, the first message to run clears delayHandler and the later one then finds null and
     * does nothing.
     */
    private void scheduleDeferredReset() {
        this.delayHandler = new Handler() {
            @Override
            public final void handleMessage(final Message message) {
                if (CandidateView.this.delayHandler != null) {
                    CandidateView.this.delayHandler.removeMessages(1);
                    CandidateView.this.delayHandler = null;
                    final BaseAtokInputMethodService service = CandidateView.this.service;
                    final int selectedIndex = CandidateView.this.selectedIndex;
                    service.pickSuggestion(selectedIndex);
                    if (CandidateView.this.viewState != 0) {
                        CandidateView.this.exitState(0.0f);
                    }
                    CandidateView.this.selectedIndex = -1;
                    CandidateView.this.invalidate();
                    CandidateView.this.requestLayout();
                }
            }
        };
        final Message message = new Message();
        message.what = 1;
        this.delayHandler.sendMessageDelayed(message, 10L);
    }

    /**
     * Slides the content to one scroll end: true targets the right end (scroll range minus width),
     * false targets 0. Nothing happens in the open state or when the content fits. transitioning
     * dims the view in onDraw until the listener scrolls to the target; onLayout also clears it.
     */
    private final void animateScroll(final boolean b) {
        if (this.viewState == 1 || this.contentWidth <= this.getWidth()) {
            return;
        }
        this.invalidateColumnWidths();
        final TransitionView transitionView = new TransitionView(this.getContext());
        int computeHorizontalScrollRange = 0;
        final int n = b ? 0 : 1;
        if (b) {
            computeHorizontalScrollRange = this.computeHorizontalScrollRange() - this.getWidth();
        }
        final int n2 = computeHorizontalScrollRange;
        final int n3 = n2;
        transitionView.startSlide(this, this.service.getViewController(), new Point(-n3, 0), n, new TransitionView.TransitionListener() {
            @Override
            public void onTransitionEnd(final TransitionView transitionView) {
                CandidateView.this.transitioning = false;
                CandidateView.this.scrollTo(n3, 0);
                CandidateView.this.invalidate();
            }
        });
        this.transitioning = true;
        this.invalidate();
    }

    /**
     * Sum of all column widths, which is the x of the right edge of the last column; onDraw draws
     * the separator just past it.
     */
    private int getLastColumnRight() {
        final int[] computeColumnWidths = this.computeColumnWidths();
        int n = 0;
        for (int i = 0; i < computeColumnWidths.length; ++i) {
            n += computeColumnWidths[i];
        }
        return n;
    }

    /**
     * Builds the long-press popup from the selected index and its display text, so selectedIndex
     * must be valid when this is called.
     */
    protected SuggestionPopup createPopup(final BaseAtokInputMethodService inputMethodService) {
        return new SuggestionPopup(inputMethodService, this.model, this.model.getDisplayCandidate(this.selectedIndex), this.selectedIndex);
    }

    protected int getItemExtraWidth(int n) {
        return 0;
    }

    public boolean isExpanded() {
        return this.viewState == 2;
    }

    public final boolean isLayoutPending() {
        return this.pendingRelayout;
    }

    public final boolean isOpening() {
        return this.viewState == 1;
    }

    public boolean isCollapsed() {
        return this.viewState == 0;
    }

    public void moveNext() {
        if (this.model.getMode() == CandidateList.CandidateMode.PREDICTION) {
            this.moveSelection(1);
        }
    }

    public void movePrevious() {
        if (this.model.getMode() == CandidateList.CandidateMode.PREDICTION) {
            this.moveSelection(-1);
        }
    }

    @Override
    public void onPopupDismissed(final BasePopup basePopup) {
        if (this.backgroundColor != 0) {
            this.invalidate();
        }
        this.backgroundColor = BasePopup.dimColor;
    }

    public void clearPredictFocus() {
        this.highlightIndex = -1;
        this.invalidate();
    }

    /**
     * When b is true the current model is kept and only the highlight and layout are refreshed.
     * Otherwise the page layout may be dropped, the model is refilled, and the measured count is
     * reset so widths are measured again.
     */
    void updateCandidatesWithInput(final String s, final String[] array, final int[] array2, final int highlightIndex, final boolean b) {
        this.updatePopupVisibility(array);
        this.highlightIndex = highlightIndex;
        if (!b) {
            this.resetIfInputChanged(s, array, array2, highlightIndex);
            this.model.resetWithCandidates(s, array, array2);
            this.layoutedCount = -1;
        }
        this.refreshLayout(!b);
    }

    @Override
    public View getAnchorView(final BasePopup basePopup) {
        // A non-zero popup background becomes the overlay drawn over this view in onDraw while the
        // popup is shown.
        this.backgroundColor = basePopup.getBackgroundColor();
        if (this.backgroundColor != 0) {
            this.invalidate();
        }
        return this;
    }

    /**
     * Replaces the prediction list unless needsRemeasure is true. New predictions always drop the
     * page layout.
     */
    void setCandidates(final String[] array, final int highlightIndex, final boolean needsRemeasure) {
        this.updatePopupVisibility(array);
        this.highlightIndex = highlightIndex;
        if (!needsRemeasure) {
            this.model.setPredictions(array);
            this.rowStarts = null;
            this.layoutedCount = -1;
        }
        this.refreshLayout(!needsRemeasure);
    }

    /**
     * Returns the cached widths when present. Otherwise it builds one entry per column, ceil(size
     * / rowCount), each starting at minColumnWidth and raised to its widest item. Unless a full
     * measure is forced by scrolling past the tolerance or by needsRemeasure, it stops once the
     * summed widths pass the visible width plus the tolerance. Columns after that point keep
     * minColumnWidth and layoutedCount stays below the model size, which later triggers
     * remeasuring.
     */
    @Override
    protected int[] computeColumnWidths() {
        if (this.columnWidths != null) {
            return this.columnWidths;
        }
        final int size = this.model.size();
        if (size == 0) {
            return new int[0];
        }
        final int rowCount = this.getRowCount();
        final int[] array = new int[(size - 1) / rowCount + 1];
        Arrays.fill(array, this.minColumnWidth);
        // Padding added to every item; items in the first column also get firstItemPadding a
        // second time.
        final int n = this.firstItemPadding + this.horizontalPadding;
        // Unit 0 is pixels, so the measuring view uses the same text size as the paint.
        this.measureView.setTextSize(0, this.textPaint.getTextSize());
        this.firstColumnPadded = false;
        int n2;
        int scrollTolerance;
        // The open state can lay out across the full screen width, so its budget uses the display
        // width rather than the view width.
        if (this.viewState == 1) {
            n2 = this.getResources().getDisplayMetrics().widthPixels;
            scrollTolerance = this.scrollTolerance;
        }
        else {
            n2 = this.getWidth();
            scrollTolerance = this.scrollTolerance;
        }
        final int n3 = n2 + scrollTolerance;
        final boolean b = this.getScrollX() > this.scrollTolerance || this.needsRemeasure;
        this.needsRemeasure = false;
        this.layoutedCount = ((size < 0) ? -1 : 0);
        int n4 = 0;
        int n5 = 0;
        for (int i = 0; i < size; ++i) {
            final String displayCandidate = this.model.getDisplayCandidate(i);
            int n6 = 0;
            if (displayCandidate != null) {
                this.measureView.setText((CharSequence)displayCandidate);
                this.measureView.measure(0, 0);
                n6 = n + this.measureView.getMeasuredWidth() + this.getItemExtraWidth(i);
                if (n4 == 0) {
                    n6 += this.firstItemPadding;
                }
            }
            ++this.layoutedCount;
            if (n6 > array[n4]) {
                array[n4] = n6;
            }
            // Runs once per full column, at its last row; with rowCount 2 that is items 1, 3, 5. A
            // trailing partial column never adds to the budget.
            if (i % rowCount == rowCount - 1) {
                // A narrow first column, under three item paddings, is widened by two thirds of
                // firstItemPadding and the fact is recorded in firstColumnPadded.
                if (n4 == 0 && array[n4] < n * 3) {
                    array[n4] += this.firstItemPadding * 2 / 3;
                    this.firstColumnPadded = true;
                }
                if (!b) {
                    n5 += array[n4];
                    if (n5 > n3) {
                        break;
                    }
                }
                ++n4;
            }
        }
        return this.columnWidths = array;
    }

    /**
     * Runs the layout deferred by exitState. Until it is called, onLayout skips all layout work.
     */
    public final void flushPendingRelayout() {
        if (this.pendingRelayout) {
            this.pendingRelayout = false;
            this.refreshLayout(true);
        }
    }

    @Override
    protected boolean isScrollable() {
        return !this.service.hasPopupShown();
    }

    /**
     * Drops the cached widths only when some items were left unmeasured. needsRemeasure then makes
     * the next measure cover every item.
     */
    protected void invalidateColumnWidths() {
        if (this.layoutedCount < this.model.size()) {
            this.columnWidths = null;
            this.needsRemeasure = true;
            this.refresh();
        }
    }

    /**
     * Page starts apply only in candidate mode. They are recomputed when forced or missing, and
     * the current page is then derived from the highlight.
     */
    void updateRowStarts(final boolean b) {
        if (this.model.getMode() != CandidateList.CandidateMode.CANDIDATE) {
            return;
        }
        if (b || this.rowStarts == null) {
            this.computeRowStarts();
        }
        this.updateCurrentColumn();
    }

    @Override
    protected float getFontHeight() {
        return this.style.normalFontHeight;
    }

    @Override
    protected int getHorizontalScrollExtent() {
        return this.horizontalScrollExtent;
    }

    @Override
    protected int getLayoutedItemCount() {
        int size = this.layoutedCount;
        if (size <= 0) {
            size = this.model.size();
        }
        return size;
    }

    public BasePopup getPopup() {
        return this.popup;
    }

    public int getPredictFocus() {
        return this.highlightIndex;
    }

    /**
     * Orientation 1 is portrait. The expanded state adds as many rows as fit in the captured
     * keyboard height: with 600 px, 100 px rows and 2 configured rows, it returns 8.
     */
    @Override
    public final int getRowCount() {
        final boolean b = this.service.getResources().getConfiguration().orientation == 1;
        switch (this.viewState) {
            default: {
                return this.service.getSettings().getCandidateRows(b);
            }
            case 1: {
                return this.getMaxRowCount();
            }
            case 2: {
                return this.expandedBaseHeight / this.getPreferredRowHeight() + this.service.getSettings().getCandidateRows(b);
            }
        }
    }

    /**
     * A non-empty list hides the keyboard. An empty list shows it, forces the collapsed state
     * directly without exitState, and lifts suppression.
     */
    protected void updatePopupVisibility(final String[] array) {
        final InputViewManager viewController = this.service.getViewController();
        if (array != null && array.length != 0) {
            viewController.setKeyboardVisible(false);
        }
        else {
            viewController.setKeyboardVisible(true);
            this.viewState = 0;
            viewController.setSuppressed(false);
        }
    }

    @Override
    protected int computeMinColumnWidth(final int n, final int n2) {
        return (int)(this.style.normalFontHeight * 2.5f);
    }

    @Override
    protected void selectPoint(final int selectedIndex, final int n) {
        if (!this.service.hasPopupShown()) {
            this.flingHelper.reset();
            this.selectedIndex = this.pointToItem(selectedIndex, n);
            this.touchDownScrollX = this.getScrollX();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (this.contentWidth > this.getWidth()) {
            // The +0.5 centers a one-pixel line on the pixel.
            final float n = (float)(this.getLastColumnRight() + this.separatorOffset) + 0.5f;
            this.textPaint.setColor(this.service.getSettings().getCurrentTheme().separatorColor);
            canvas.drawLine(n, 0.0f, n, (float)(this.getHeight() + 1), this.textPaint);
        }
        this.drawArrows(canvas);
        if (this.service.hasPopupShown()) {
            canvas.drawColor(this.backgroundColor);
        }
        else if (this.transitioning) {
            canvas.drawColor(BasePopup.dimColor);
        }
    }

    @Override
    public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float n, final float n2) {
        // A fling counts as horizontal when its x speed times 1.3 exceeds its y speed. A fast
        // fling that starts at either scroll edge animates to the other end; any other horizontal
        // fling scrolls normally when the content is wider than the layout.
        if (Math.abs(n) * 1.3f > Math.abs(n2)) {
            if (this.touchDownScrollX == 0) {
                if (n > this.minFlingVelocity) {
                    this.animateScroll(true);
                    return true;
                }
            }
            else if (this.touchDownScrollX == this.computeHorizontalScrollRange() - this.getWidth() && n < -this.minFlingVelocity) {
                this.animateScroll(false);
                return true;
            }
            if (this.computeHorizontalScrollRange() > this.getLayoutRect().width()) {
                this.flingHelper.addVelocity(n, 0.0f);
                return true;
            }
        }
        else {
            // Positive when the finger moved up. Up toggles expanded to collapsed or collapsed to
            // open; down toggles open to collapsed or collapsed to expanded. Open and expanded are
            // never entered from each other directly.
            final float n3 = motionEvent.getY() - motionEvent2.getY();
            if (n3 > this.touchHelper.getTouchSlop()) {
                if (this.viewState == 2) {
                    this.exitState(n2);
                }
                else if (this.viewState == 0) {
                    this.enterOpenState(n2);
                }
                return true;
            }
            if (n3 < -this.touchHelper.getTouchSlop()) {
                if (this.viewState == 1) {
                    this.exitState(n2);
                }
                else if (this.viewState == 0) {
                    this.enterExpandedState(n2);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(final int n, final KeyEvent keyEvent) {
        if (this.model.isEmpty()) {
            return false;
        }
        Logger.logNotice(this, "onKeyDown : code=" + n);
        final CandidateList.CandidateMode mode = this.model.getMode();
        switch (n) {
            default: {
                return false;
            }
            case 19: {
                if (mode != CandidateList.CandidateMode.PREDICTION || this.highlightIndex < 0) {
                    return false;
                }
                this.moveSelection(-1);
                return true;
            }
            case 20: {
                if (mode != CandidateList.CandidateMode.PREDICTION || this.highlightIndex < 0) {
                    return false;
                }
                this.moveSelection(1);
                return true;
            }
            case 21: {
                if (mode != CandidateList.CandidateMode.PREDICTION || this.highlightIndex < 0) {
                    return false;
                }
                this.moveSelection(-this.getRowCount());
                return true;
            }
            case 22: {
                if (mode != CandidateList.CandidateMode.PREDICTION || this.highlightIndex < 0) {
                    return false;
                }
                this.moveSelection(this.getRowCount());
                return true;
            }
            case 61: {
                if (mode == CandidateList.CandidateMode.PREDICTION) {
                    // Alt reverses the Tab direction.
                    return this.moveSelection(this.service.hasAltModifier() ? -1 : 1);
                }
                return false;
            }
            case 66:
            case 160: {
                // With a highlight, Enter falls through to the center-key case; the pick itself
                // happens in onKeyUp.
                if (this.highlightIndex < 0) {
                    return false;
                }
            }
            // Consumes the press whenever onKeyUp will act on it: in any non-collapsed state, in
            // direct mode, or when an item is highlighted.
            case 23: {
                if (this.viewState != 0) {
                    return true;
                }
                if (this.service.isDirectMode()) {
                    return true;
                }
                return this.highlightIndex >= 0;
            }
            case 4: {
                if (this.viewState != 0) {
                    this.exitState(0.0f);
                    return true;
                }
                return false;
            }
            case 92: {
                // With a modifier, page up toggles expanded to collapsed or collapsed to open,
                // like an upward swipe; without one, candidate mode turns to the previous page.
                if (this.service.isModifierPressed()) {
                    if (this.viewState == 2) {
                        this.exitState(0.0f);
                    }
                    else if (this.viewState == 0) {
                        this.enterOpenState(0.0f);
                    }
                    return true;
                }
                if (mode == CandidateList.CandidateMode.CANDIDATE) {
                    return this.moveToPrevPage();
                }
                return false;
            }
            case 93: {
                // With a modifier, page down toggles open to collapsed or collapsed to expanded;
                // without one, candidate mode turns to the next page.
                if (this.service.isModifierPressed()) {
                    if (this.viewState == 1) {
                        this.exitState(0.0f);
                    }
                    else if (this.viewState == 0) {
                        this.enterExpandedState(0.0f);
                    }
                    return true;
                }
                if (mode == CandidateList.CandidateMode.CANDIDATE) {
                    return this.moveToNextPage();
                }
                return false;
            }
            case 111: {
                // Collapses and hides the view (8 is GONE), yet returns false so the Escape key
                // still reaches other handlers.
                if (this.viewState != 0) {
                    this.exitState(0.0f);
                }
                this.setVisibility(8);
                return false;
            }
            case 67: {
                // Without a modifier, Delete is swallowed in a non-collapsed state and the
                // collapse happens on key up. With a highlighted prediction it restarts the
                // predictions instead.
                if (!this.service.isModifierPressed()) {
                    if (this.viewState != 0) {
                        return true;
                    }
                    if (mode == CandidateList.CandidateMode.PREDICTION && this.highlightIndex >= 0) {
                        try {
                            if (false) {
                                throw (IOException) null;
                            }
                            this.service.initPredictions();
                        } catch (IOException e) {
                            // failures are ignored
                        }
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Override
    public boolean onKeyUp(final int n, final KeyEvent keyEvent) {
        if (this.model.isEmpty()) {
            return false;
        }
        final CandidateList.CandidateMode mode = this.model.getMode();
        switch (n) {
            default: {
                return false;
            }
            case 160:
            // In candidate mode Enter commits key -20. Otherwise it falls through to the
            // center-key handling below.
            case 66: {
                if (mode == CandidateList.CandidateMode.CANDIDATE) {
                    this.service.commitKey(-20, null);
                    return true;
                }
            }
            case 23: {
                // In a non-collapsed state, the view collapses before any pick; with no highlight
                // nothing is picked. In direct mode the collapsed state picks even when the
                // highlight is -1.
                if (this.viewState != 0) {
                    this.exitState(0.0f);
                    if (this.highlightIndex >= 0) {
                        this.service.pickSuggestion(this.highlightIndex);
                    }
                }
                else {
                    if (!this.service.isDirectMode() && this.highlightIndex < 0) {
                        return false;
                    }
                    this.service.pickSuggestion(this.highlightIndex);
                }
                return true;
            }
            case 67: {
                // Completes the Delete press that onKeyDown consumed in a non-collapsed state.
                if (!this.service.isModifierPressed() && this.viewState != 0) {
                    this.exitState(0.0f);
                    return true;
                }
                return false;
            }
        }
    }

    @Override
    protected void onLayout(final boolean needsRemeasure, final int n, final int n2, final int n3, final int n4) {
        // Layout is skipped while a deferred relayout is pending. It is forced when the content is
        // scrolled past the tolerance and not every item has been measured; finishing layout also
        // ends any dim overlay from a transition.
        if (this.pendingRelayout) {
            return;
        }
        super.onLayout(needsRemeasure || (this.model.size() != this.layoutedCount && this.getScrollX() > this.scrollTolerance), n, n2, n3, n4);
        this.transitioning = false;
    }

    @Override
    public void onLongPress(final MotionEvent motionEvent) {
        // Opens the detail popup for the pressed item and clears the selection, so the later tap
        // does not also pick it.
        if (this.selectedIndex >= 0) {
            this.service.popupSuggestion(this.createPopup(this.service), this.selectedIndex);
            this.selectedIndex = -1;
            this.invalidate();
        }
    }

    @Override
    protected void onScrollChanged(final int n, final int n2, final int n3, final int n4) {
        super.onScrollChanged(n, n2, n3, n4);
        // Scrolling past the tolerance with unmeasured items clears the widths. Because the scroll
        // now exceeds the tolerance, the rebuild measures every item.
        if (n > this.scrollTolerance && this.layoutedCount != this.model.size()) {
            this.columnWidths = null;
            this.updateLayout(true, false);
        }
    }

    @Override
    public void onShowPress(final MotionEvent motionEvent) {
        this.showSelection = true;
        this.invalidate();
    }

    @Override
    protected void measureContent(final int n, final int n2) {
        final InputViewManager viewController = this.service.getViewController();
        final Rect inputRect = viewController.getInputRect(false);
        if (inputRect.height() > 0) {
            this.applyMeasureSpecs(MeasureSpec.makeMeasureSpec(inputRect.width(), Integer.MIN_VALUE), MeasureSpec.makeMeasureSpec(inputRect.height(), Integer.MIN_VALUE));
        }
        else {
            this.applyMeasureSpecs(n, n2);
        }
        final int resolveSize = resolveSize(50, n);
        final int rowCount = this.getRowCount();
        int preferredRowHeight = 0;
        switch (this.viewState) {
            default: {
                preferredRowHeight = rowCount * this.getPreferredRowHeight();
                break;
            }
            case 1: {
                preferredRowHeight = this.getLayoutRect().height();
                break;
            }
            case 2: {
                final boolean b = this.service.getResources().getConfiguration().orientation == 1;
                preferredRowHeight = this.expandedBaseHeight + this.getPreferredRowHeight() * this.service.getSettings().getCandidateRows(b);
                break;
            }
        }
        this.setMeasuredDimension(resolveSize, resolveSize(preferredRowHeight, n2));
    }

    @Override
    protected void onTapped() {
        if (this.service.hasPopupShown()) {
            this.service.dismissPopups();
        }
        else if (this.selectedIndex >= 0) {
            this.scheduleDeferredReset();
            return;
        }
        this.selectedIndex = -1;
        this.invalidate();
        this.requestLayout();
    }

    public void setPopup(final SuggestionPopup popup) {
        this.popup = popup;
    }

    @Override
    protected void updateLayout(final boolean b, final boolean b2) {
        super.updateLayout(b, b2);
        this.updateRowStarts(b);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // Arrows use the theme's hint color at alpha 50 of 255.
        this.arrowPaint.setColor(this.service.getSettings().getCurrentTheme().hintTextColor);
        this.arrowPaint.setAlpha(50);
        this.linePaint.setAntiAlias(false);
        // Opaque black at alpha 77, drawn as an unsmoothed stroke about density / 1.5 px wide,
        // rounded, so density 3.0 gives 2 px.
        this.linePaint.setColor(-16777216);
        this.linePaint.setAlpha(77);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(Math.round(this.getResources().getDisplayMetrics().density / 1.5f));
        // A refresh is needed only while the keyboard is hidden, when this view is the one on
        // screen.
        if (!this.service.getViewController().isKeyboardVisible()) {
            this.refresh();
        }
    }

}
