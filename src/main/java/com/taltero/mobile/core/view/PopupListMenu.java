/*
 * Builds a single-line text list from a string array inside a scroll view, with separators between
 * items, and sizes the popup to fit the input area. The popup is shown above the input view and
 * then scrolled to the initial item. Touch and D-pad input share one selection index into
 * itemViews. Releasing a touch or the D-pad center key reports the selected item's id to the
 * callback and dismisses the menu.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.emoji.AtokTextView;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;

import java.util.ArrayList;

/**
 * A generic list menu.
 */
public class PopupListMenu extends BasePopup implements View.OnTouchListener {

    /**
     * Holds only the item text views, not the separators, so indices here differ from child
     * indices in the list layout.
     */
    protected final ArrayList itemViews = new ArrayList();
    private final int initialPosition;
    private final ItemClickListener callback;
    private final View menuHeader;
    private final ScrollView scrollView;
    protected final TextView sampleText;
    /**
     * -1 means nothing is selected; otherwise it indexes itemViews.
     */
    private int selectedIndex = -1;
    private float downRawY;
    private final Context context;

    public interface ItemClickListener {
        void onItemSelected(int itemId);
    }

    public PopupListMenu(View view, String[] items, int[] itemIds, ItemClickListener callback,
            int initialPosition, int styleRes) {
        super(view.getContext(), styleRes);
        context = view.getContext();
        final Resources res = context.getResources();
        setBackgroundDrawable(res.getDrawable(android.R.drawable.alert_light_frame));
        this.initialPosition = initialPosition;
        this.callback = callback;
        // The passed view must contain MenuHeader, MenuScroll, SampleText and PopupMenu, with
        // MenuList inside the scroll view; a missing header fails right here.
        menuHeader = view.findViewById(R.id.MenuHeader);
        menuHeader.setOnTouchListener(this);
        scrollView = (ScrollView) view.findViewById(R.id.MenuScroll);
        sampleText = (TextView) view.findViewById(R.id.SampleText);
        populateItems(sampleText, items, itemIds);
        Rect padding = new Rect();
        // The layout is measured with AT_MOST limits equal to the input area minus the
        // background's padding, and the padding is then added back. The resulting height is capped
        // at the display height minus the top margin.
        Rect inputRect = BaseAtokInputMethodService.getInstance().getViewController().getInputRect(true);
        getBackground().getPadding(padding);
        final int width = inputRect.width() - padding.left - padding.right,
            height = inputRect.height() - padding.top - padding.bottom;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final int menuWidth = view.getMeasuredWidth() + padding.left + padding.right,
            menuHeight = view.getMeasuredHeight() + padding.top + padding.bottom,
            topMargin = res.getDimensionPixelSize(R.dimen.poplist_margin_y);
        final int menuHeight2 = Math.min(menuHeight, metrics.heightPixels - topMargin);
        ((LinearLayout) view.findViewById(R.id.PopupMenu)).removeView(scrollView);
        // The scroll view was detached from PopupMenu just above, after measuring.
        // scrollToInitialPosition re-attaches it once the popup is shown, so the list stays empty
        // until showAtView has run.
        setWidth(View.MeasureSpec.makeMeasureSpec(menuWidth, View.MeasureSpec.UNSPECIFIED));
        setHeight(View.MeasureSpec.makeMeasureSpec(menuHeight2, View.MeasureSpec.UNSPECIFIED));
        setContentView(view);
        setFocusable(true);
    }

    private void populateItems(TextView sampleText, String[] items, int[] itemIds) {
        // The sample text view supplies the paint and padding that every item copies. In debug
        // mode the list background comes from the candidate view's style colors: a flat color in
        // the simple design, a top-to-bottom gradient otherwise.
        final Resources res = context.getResources();
        final LinearLayout menuList = (LinearLayout) scrollView.findViewById(R.id.MenuList);
        if (BaseAtokInputMethodService.isDebugMode()) {
            KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getSettings();
            if (settings.isDesignSimple()) {
                menuList.setBackgroundDrawable(new ColorDrawable(settings.getCandidateView().styleInts[0]));
            } else {
                menuList.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    settings.getCandidateView().styleInts));
            }
        }
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        final Drawable divider = res.getDrawable(android.R.drawable.divider_horizontal_bright);
        TextPaint textPaint = sampleText.getPaint();
        final int paddingLeft = sampleText.getPaddingLeft(), paddingTop = sampleText.getPaddingTop(),
            paddingRight = sampleText.getPaddingRight(), paddingBottom = sampleText.getPaddingBottom(),
            dividerMargin = res.getDimensionPixelSize(R.dimen.poplist_separator),
            textColor = res.getColor(android.R.color.secondary_text_light);
        for (int i = 0; i < items.length; ++i) {
            TextView itemView = new AtokTextView(context);
            // Without an id array each item's id is its index. Otherwise itemIds must be at least
            // as long as items, or indexing throws.
            itemView.setId(itemIds == null ? i : itemIds[i]);
            itemView.setLayoutParams(params);
            itemView.getPaint().set(textPaint);
            itemView.setTextColor(textColor);
            itemView.setOnTouchListener(this);
            itemView.setBackgroundDrawable(res.getDrawable(android.R.drawable.menuitem_background));
            itemView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            itemView.setSingleLine();
            itemView.setText(items[i]);
            menuList.addView(itemView);
            itemViews.add(itemView);
            // Add separator
            if (i < items.length - 1) {
                // Separators go only between items. Three items give five children (item,
                // separator, item, separator, item) but only three itemViews.
                ImageView separator = new ImageView(context);
                separator.setLayoutParams(params);
                separator.setPadding(0, dividerMargin, 0, 0);
                separator.setBackgroundDrawable(divider);
                menuList.addView(separator);
            }
        }
        scrollView.setOnTouchListener(this);
    }

    /**
     * Returns false with nothing selected. An item whose id is -1 still dismisses the menu but
     * skips the callback.
     */
    private boolean clickSelected() {
        if (selectedIndex < 0) {
            return false;
        }
        int id = getSelectedView().getId();
        if (id != -1) {
            callback.onItemSelected(id);
        }
        dismiss();
        return true;
    }

    /**
     * Finds the last item whose bottom is within the scroll offset plus the viewport height. It
     * falls back to 0 when none fits entirely and returns -1 for an empty list.
     */
    private int findLastVisibleIndex() {
        final int lastPos = scrollView.getScrollY() + scrollView.getHeight();
        final int count = itemViews.size();
        for (int i = count - 1; i >= 0; --i) {
            if (((View) itemViews.get(i)).getBottom() <= lastPos) {
                return i;
            }
        }
        return count == 0 ? -1 : 0;
    }

    private int indexOfView(View view) {
        final int size = itemViews.size();
        for (int i = 0; i < size; ++i) {
            if (view == itemViews.get(i)) {
                return i;
            }
        }
        return -1;
    }

    private View getSelectedView() {
        if (selectedIndex < 0) {
            return null;
        } else {
            return (View) itemViews.get(selectedIndex);
        }
    }

    /**
     * Finds the first item whose top is at or below the scroll offset. It falls back to the last
     * index when none qualifies, which is -1 for an empty list.
     */
    private int findFirstVisibleIndex() {
        final int firstPos = scrollView.getScrollY();
        final int size = itemViews.size();
        for (int i = 0; i < size; ++i) {
            if (((View) itemViews.get(i)).getTop() >= firstPos) {
                return i;
            }
        }
        return size - 1;
    }

    /**
     * An index of -1, as indexOfView returns for a TextView that is not an item, clears the
     * selection and presses nothing.
     */
    private void select(int index) {
        if (selectedIndex >= 0) {
            deselect();
        }
        selectedIndex = index;
        View view = getSelectedView();
        if (view != null) {
            view.setPressed(true);
        }
    }

    /**
     * Re-attaching the scroll view must come before any scrolling. The scroll is posted so it runs
     * after layout has given the target item its top. A position of 0 or out of range leaves the
     * list at its top.
     */
    private void scrollToInitialPosition() {
        final ScrollView scroll = scrollView;
        ((ViewGroup) getContentView().findViewById(R.id.PopupMenu)).addView(scroll);
        if (initialPosition > 0 && initialPosition < itemViews.size()) {
            final View target = (View) itemViews.get(initialPosition);
            getContentView().post(new Runnable() {
                public void run() {
                    scroll.scrollTo(0, target.getTop());
                }
            });
        }
    }

    private void deselect() {
        View view = getSelectedView();
        if (view != null) {
            view.setPressed(false);
            selectedIndex = -1;
        }
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        final int index = selectedIndex;
        int to = 0;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            // With no selection, Up starts from the last fully visible item; otherwise it moves up
            // one, stopping at 0.
            if (index < 0) {
                to = findLastVisibleIndex();
            } else {
                to = index - 1;
                if (to < 0) {
                    to = 0;
                }
            }
            break;

        case KeyEvent.KEYCODE_DPAD_DOWN:
            // Down starts from the first visible item or moves down one, clamped to the last
            // index. Example: with 5 items and index 4 selected, 5 is clamped back to 4. An empty
            // list yields -1, which selects nothing.
            to = index < 0 ? findFirstVisibleIndex() : index + 1;
            if (to >= itemViews.size()) {
                to = itemViews.size() - 1;
            }
            break;

        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Center key-down is consumed so the click happens on key-up in handleKeyUp.
            return true;

        default:
            return super.handleKeyDown(keyCode, event);
        }
        select(to);
        View view = getSelectedView();
        if (view != null) {
            // Keeps the new selection visible. An item at or above the top edge is aligned to the
            // top; one reaching the bottom edge is aligned to the bottom.
            final int offset = scrollView.getScrollY(), lastOffset = offset + scrollView.getHeight();
            if (offset >= view.getTop()) {
                scrollView.scrollTo(0, view.getTop());
            } else if (lastOffset <= view.getBottom()) {
                scrollView.scrollTo(0, view.getBottom() - scrollView.getHeight());
            }
        }
        scrollView.fling(0);
        return true;
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // The result of the click is returned directly, so a center key-up with no selection
            // reports false without reaching the base handler.
            return clickSelected();
        }
        return super.handleKeyUp(keyCode, event);
    }

    @Override
    protected void showAtView(AtokInputView inputView) {
        Logger.logVerbose(this, "showDefault");
        showAboveInput(inputView);
        // Posting the scroll defers it until the popup has been shown and laid out.
        getContentView().post(new Runnable() {
            public void run() {
                scrollToInitialPosition();
            }
        });
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        // Pressing an item selects it and records the raw Y so later moves can be measured.
        // Touches on the scroll view itself are not consumed here, so it can still scroll.
        case MotionEvent.ACTION_DOWN:
            if (v instanceof TextView) {
                select(indexOfView(v));
                downRawY = event.getRawY();
                return true;
            }
            if (menuHeader == v) {
                // Consuming the header's down makes its up arrive, which dismisses the menu.
                return true; // Consume event
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // Dragging farther vertically than the selected item's height cancels the pending
            // click. Example: with a 48 px item, a down at raw Y 500 and a move to 560 deselects.
            if (selectedIndex >= 0) {
                // Compute allowable finger slop
                if (Math.abs(downRawY - event.getRawY()) > getSelectedView().getHeight()) {
                    deselect();
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            // A release commits any still-selected item, whichever view reports it. Only a header
            // release with no selection dismisses the menu without a callback.
            if (clickSelected()) {
                return true;
            }
            if (menuHeader == v) {
                dismiss();
                return true;
            }
            deselect();
            break;

        default:
            // Other actions, such as cancel, on an item clear the selection so no click follows.
            if (v instanceof TextView) {
                deselect();
            }
        }
        return false;
    }
}
