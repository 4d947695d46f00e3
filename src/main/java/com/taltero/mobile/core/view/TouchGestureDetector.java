/*
 * Turns raw touch events into down, show-press, long-press, scroll, fling and single-tap callbacks
 * on a gesture listener. Show-press and long-press are scheduled as handler messages when the
 * finger goes down. A scroll starts once the finger leaves the slop area and then reports
 * step-by-step deltas. configure can widen the slop, lock the test per axis, or let the anchor
 * follow the finger before scrolling begins. The down event is kept until the next down so that
 * every callback can receive it.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.taltero.mobile.core.keyboard.PointerCompat;

/**
 * A simplified {@link GestureDetector} with a configurable touch slop.
 */
public final class TouchGestureDetector {

    /**
     * Show-press fires a tap timeout after the down, and long-press fires one long-press timeout
     * after that. Long-press is reported only when enabled, and it then suppresses all move and up
     * handling until the next down.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Messages.SHOW_PRESS:
                listener.onShowPress(downEvent);
                break;
            case Messages.LONG_PRESS:
                if (longPressEnabled) {
                    longPressed = true;
                    listener.onLongPress(downEvent);
                }
                break;
            }
        }
    };

    private final static int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private final static int tapTimeout = ViewConfiguration.getTapTimeout();

    private final GestureDetector.OnGestureListener listener;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private float lastFocusX, lastFocusY;
    /**
     * Slop values are squared so they can be compared with squared distances without taking a
     * square root.
     */
    private final int touchSlopSquare;
    private int slopSquare; // changeable
    private boolean axisLock; // changeable
    private boolean updateAnchor; // changeable
    private boolean scrolling;
    private boolean longPressed;
    private boolean longPressEnabled;
    private MotionEvent downEvent;
    private VelocityTracker velocityTracker;

    public TouchGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        this.listener = listener;

        ViewConfiguration config = ViewConfiguration.get(context);
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        int slop = config.getScaledTouchSlop();
        touchSlopSquare = slop * slop;
        slopSquare = touchSlopSquare;
    }

    private void cancel() {
        removeMessages();
        recycleVelocityTracker();
        scrolling = longPressed = false;
    }

    private void removeMessages() {
        handler.removeMessages(Messages.SHOW_PRESS);
        handler.removeMessages(Messages.LONG_PRESS);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public float getTouchSlop() {
        return (float) Math.sqrt(slopSquare);
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float focusY = event.getY(), focusX = event.getX();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        boolean handled = false;
        switch (action & MotionEvent.ACTION_MASK) {
        // Earlier timers are cleared and the previous down event is recycled before the new one is
        // copied; both timers count from the event's down time.
        case MotionEvent.ACTION_DOWN:
            removeMessages();
            if (downEvent != null) {
                downEvent.recycle();
            }
            final long tapTime = (downEvent = MotionEvent.obtain(event)).getDownTime() + tapTimeout;
            handler.sendEmptyMessageAtTime(Messages.SHOW_PRESS, tapTime);
            handler.sendEmptyMessageAtTime(Messages.LONG_PRESS, tapTime + longPressTimeout);
            lastFocusX = focusX;
            lastFocusY = focusY;
            scrolling = longPressed = false;
            handled = listener.onDown(event);
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves after a long press, or with more than one pointer, are ignored.
            if (longPressed || PointerCompat.getPointerCount(event) > 1) {
                break;
            }
            // Deltas are the last position minus the current one, so moving the finger left or up
            // gives positive values.
            final float scrollX = lastFocusX - focusX, scrollY = lastFocusY - focusY;
            if (scrolling) {
                // Once scrolling, a move is reported only after at least 1 px of change since the
                // last report.
                if (Math.abs(scrollX) >= 1 || Math.abs(scrollY) >= 1) {
                    lastFocusX = focusX;
                    lastFocusY = focusY;
                    handled = listener.onScroll(downEvent, event, scrollX, scrollY);
                }
            } else {
                final float scrollX2 = focusX - downEvent.getX(), scrollY2 = focusY - downEvent.getY();
                // Without the lock, the straight-line distance from the down point must exceed the
                // slop; with it, one axis alone must. Example: with slop 8 (64 squared), dx 6 and
                // dy 6 give 72 and start a scroll unlocked, but 36 and 36 do not when locked.
                if (axisLock ? scrollX2 * scrollX2 > slopSquare || scrollY2 * scrollY2 > slopSquare :
                    (scrollX2 * scrollX2 + scrollY2 * scrollY2) > slopSquare) {
                    lastFocusX = focusX;
                    lastFocusY = focusY;
                    scrolling = true;
                    removeMessages();
                    handled = listener.onScroll(downEvent, event, scrollX, scrollY);
                } else if (updateAnchor) {
                    lastFocusX = focusX;
                    lastFocusY = focusY;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!longPressed) {
                if (scrolling) {
                    // Velocity is computed in pixels per second, capped at the maximum; a fling is
                    // reported when either axis exceeds the minimum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final float velocityX = velocityTracker.getXVelocity(), velocityY = velocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > minFlingVelocity || Math.abs(velocityX) > minFlingVelocity) {
                        handled = listener.onFling(downEvent, event, velocityX, velocityY);
                    }
                } else {
                    // A release before the tap timeout delivers the pending show-press first, so
                    // the listener always sees it before the tap.
                    if (handler.hasMessages(Messages.SHOW_PRESS)) {
                        listener.onShowPress(downEvent);
                    }
                    handled = listener.onSingleTapUp(event);
                }
            }
        //fall-through
        case MotionEvent.ACTION_CANCEL:
            // Up falls through to here, so both ending paths clear the timers, recycle the tracker
            // and reset the flags.
            cancel();
            break;
        }
        return handled;
    }

    public void setLongPressEnabled(boolean value) {
        longPressEnabled = value;
    }

    /**
     * The slop never drops below the system value. Example: with a system slop of 8, configure(20,
     * ...) gives 400 (slop 20), while configure(5, ...) stays at 64.
     */
    public void configure(float slopFactor, boolean axisLock, boolean updateAnchor) {
        slopSquare = Math.max(touchSlopSquare, (int) (slopFactor * slopFactor));
        this.axisLock = axisLock;
        this.updateAnchor = updateAnchor;
    }

    private static interface Messages {
        int SHOW_PRESS = 2;
        int LONG_PRESS = 1;
    }
}
