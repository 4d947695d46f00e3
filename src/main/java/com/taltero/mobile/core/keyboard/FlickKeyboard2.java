/*
 * Routes touch gestures to two optional scrollable keys, a primary ScrollableKey and a secondary
 * PictoCategoryKey, each paired with a FlingScrollHandler built in the constructor. onScroll moves
 * the key under the gesture's start point directly, while onFling passes velocity to that key's
 * handler. The secondary key is tested first, so it wins where both keys contain the start point.
 * onRelease and resetState clear the handlers, the pressed keys and the swiped flag before
 * deferring to KeyTouchHandler, and onKey maps two codes to cursor moves.
 */
package com.taltero.mobile.core.keyboard;

import android.inputmethodservice.Keyboard;
import android.view.MotionEvent;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.FlingScrollHandler;

public abstract class FlickKeyboard2 extends KeyTouchHandler {
    private final FlingScrollHandler primaryFlickView;
    private final ScrollableKey primaryFlickKey;
    private final FlingScrollHandler secondaryFlickView;
    private final PictoCategoryKey secondaryFlickKey;
    /**
     * When true, the distance thresholds in isPrimaryFlick and isSecondaryFlick are skipped;
     * resetState sets it back to false.
     */
    private boolean swiped;

    public FlickKeyboard2(BaseAtokInputMethodService baseAtokInputMethodService, AtokKeyboardBase atokKeyboardBase, ScrollableKey scrollableKey, PictoCategoryKey pictoCategoryKey) {
        super(baseAtokInputMethodService, atokKeyboardBase);
        this.primaryFlickKey = scrollableKey;
        this.secondaryFlickKey = pictoCategoryKey;
        // A handler exists only for a key that was supplied; onRelease null-checks the handlers,
        // and onFling reaches them only after the matching is*Flick test has confirmed the key is
        // non-null.
        this.primaryFlickView = scrollableKey == null ? null : new FlingScrollHandler(scrollableKey);
        this.secondaryFlickView = pictoCategoryKey != null ? new FlingScrollHandler(pictoCategoryKey) : null;
    }

    /**
     * True when the gesture starts inside the primary key and, unless swiped, has travelled at
     * least half a row height along the key's axis: vertically for column 0, horizontally
     * otherwise. With a row height of 80, a 39 px drag returns false and a 40 px drag returns
     * true.
     */
    private boolean isPrimaryFlick(MotionEvent motionEvent, MotionEvent endMotionEvent) {
        if (this.primaryFlickKey != null && this.primaryFlickKey.isInside((int) motionEvent.getX(), (int) motionEvent.getY())) {
            if (!this.swiped) {
                if (this.primaryFlickKey.columnIndex == 0) {
                    if (Math.abs(motionEvent.getY() - endMotionEvent.getY()) < this.primaryFlickKey.getRowHeight() / 2.0f) {
                        return false;
                    }
                } else if (Math.abs(motionEvent.getX() - endMotionEvent.getX()) < this.primaryFlickKey.getRowHeight() / 2.0f) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean isSecondaryFlick(MotionEvent motionEvent, MotionEvent endMotionEvent) {
        // Only horizontal travel counts here; with a first key width of 60 the drag must cover at
        // least 30 px unless swiped is set.
        return this.secondaryFlickKey != null && this.secondaryFlickKey.isInside((int) motionEvent.getX(), (int) motionEvent.getY()) && (this.swiped || !(((float) Math.abs(motionEvent.getX() - endMotionEvent.getX())) < this.secondaryFlickKey.getFirstKeyWidth() / 2.0f));
    }

    @Override
    public void onRelease(AtokKey atokKey, int i, int i2) {
        // Drops any fling state left in either handler before the release reaches KeyTouchHandler.
        if (this.primaryFlickView != null) {
            this.primaryFlickView.reset();
        }
        if (this.secondaryFlickView != null) {
            this.secondaryFlickView.reset();
        }
        super.onRelease(atokKey, i, i2);
    }

    @Override
    public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float dx, float dy) {
        if (isSecondaryFlick(startEvent, endEvent)) {
            // The secondary key scrolls horizontally only, so the vertical delta is dropped and
            // the event is always consumed.
            this.secondaryFlickKey.scrollByDelta(dx, 0.0f);
            return true;
        } else if (isPrimaryFlick(startEvent, endEvent)) {
            // Whether the event is consumed is left to the primary key's own scrollByDelta result.
            return this.primaryFlickKey.scrollByDelta(dx, dy);
        } else {
            return false;
        }
    }

    @Override
    public void resetState() {
        if (this.primaryFlickKey != null) {
            this.primaryFlickKey.releasePressedKeys();
        }
        if (this.secondaryFlickKey != null) {
            this.secondaryFlickKey.clearPressed();
        }
        // Cleared so that the next gesture must again cross the distance thresholds.
        this.swiped = false;
        super.resetState();
    }

    @Override
    public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
        // -5 is Keyboard.KEYCODE_DELETE; a fling that starts on that key returns false, so it is
        // not treated as a scroll.
        Keyboard.Key deleteKey = this.keyboardState.getKey(-5);
        if (deleteKey != null && deleteKey.isInside((int) startEvent.getX(), (int) startEvent.getY())) {
            return false;
        }
        if (isSecondaryFlick(startEvent, endEvent)) {
            this.secondaryFlickView.addVelocity(velocityX, 0.0f);
            return true;
        } else if (isPrimaryFlick(startEvent, endEvent)) {
            // Column 0 flings vertically and other columns horizontally, matching the axis tested
            // in isPrimaryFlick.
            if (this.primaryFlickKey.columnIndex == 0) {
                this.primaryFlickView.addVelocity(0.0f, velocityY);
            } else {
                this.primaryFlickView.addVelocity(velocityX, 0.0f);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onKey(AtokKey atokKey) {
        int code = atokKey.getCode();
        // Codes -44 and -45 move the cursor in the keyboard view; every other code goes to the
        // superclass.
        if (code == -44) {
            this.keyboardState.keyboardView.moveCursorLeft();
        } else if (code == -45) {
            this.keyboardState.keyboardView.moveCursorRight();
        } else {
            super.onKey(atokKey);
        }
    }
}
