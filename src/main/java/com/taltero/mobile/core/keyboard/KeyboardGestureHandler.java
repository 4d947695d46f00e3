/*
 * Turns raw touch events from the keyboard view into key callbacks on a KeyTouchHandler.
 * dispatchTouch hit-tests the key, stores it in keyTracker, and feeds the event to a
 * GestureDetector whose onDown, onLongPress, onScroll and onFling callbacks act on that tracked
 * key; it then handles move, up and cancel itself. Repeatable keys auto-repeat through
 * RepeatTimer, which calls scheduleRepeat, which schedules the timer again for as long as the key
 * stays hit; every dispatchTouch cancels it first. downKey, previousKey, scrolling, enabled and
 * lastRepeatTime carry state between events. setListener must be called before touches arrive.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

final class KeyboardGestureHandler implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {

    /**
     * Holds the hit key and pointer id of the one tracked touch; it is reset on up, in reset and
     * through clearKeyTracker.
     */
    private final TouchEventInfo keyTracker = new TouchEventInfo();
    private final GestureDetector gestureDetector;
    private final Handler previewHandler;

    private AtokKeyboardView keyboardView;
    private KeyTouchHandler listener;

    /**
     * Non-null only while the detector is running inside dispatchTouch, so that onDown can pass
     * the pool on to onPress.
     */
    private TouchEventInfo.TouchEventPool touchInfo;

    /**
     * Time of the last repeat send; a repeat goes out only once the interval since this time has
     * passed.
     */
    private long lastRepeatTime = 0L;
    private final RepeatTimer repeatTimer = new RepeatTimer();
    /**
     * The key the gesture started on; it is cleared when the finger leaves it or the touch ends,
     * which stops both auto-repeat and the extra send on release.
     */
    private AtokKey downKey;
    /**
     * The key hit by the previous event; comparing it with the new hit shows when the finger has
     * crossed onto another key.
     */
    private AtokKey previousKey;
    /**
     * True once onScroll or onFling has been consumed by the listener; it blocks repeats and sends
     * on release until the next down.
     */
    private boolean scrolling;

    private boolean enabled;

    KeyboardGestureHandler(Context paramContext) {
        // Message 1 shows the preview for whatever key is hit when the message fires, not when it
        // was sent, or hides it if the view is disabled.
        previewHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                KeyboardGestureHandler.getKeyboardView(KeyboardGestureHandler.this).setKeyPreview(
                        KeyboardGestureHandler.isEnabled(KeyboardGestureHandler.this)
                                ? KeyboardGestureHandler.getKeyTrackerOf(KeyboardGestureHandler.this).getHitKey()
                                : null);
            }
        };

        gestureDetector = new GestureDetector(paramContext, this);
        gestureDetector.setIsLongpressEnabled(true);
        gestureDetector.setOnDoubleTapListener(this);
    }

    static boolean isEnabled(KeyboardGestureHandler gestureHandler) {
        return gestureHandler.enabled;
    }

    static TouchEventInfo getKeyTrackerOf(KeyboardGestureHandler gestureHandler) {
        return gestureHandler.keyTracker;
    }

    static AtokKeyboardView getKeyboardView(KeyboardGestureHandler gestureHandler) {
        return gestureHandler.keyboardView;
    }

    /**
     * The space code 32 does not repeat in direct mode when the convert-key-repeat setting is off;
     * any other repeatable key does.
     */
    private boolean canRepeat(AtokKey key) {
        final BaseAtokInputMethodService imService = BaseAtokInputMethodService.getInstance();
        return (key.repeatable && !(key.getCode() == 32 && imService.isDirectMode()
                && BaseAtokInputMethodService.getInstance().getSettings().isConvertKeyRepeatDisabled()));
    }

    /**
     * Staying on downKey keeps repeat going. Moving to another key calls onMove and clears
     * downKey, so later repeats and the check in handleUp no longer match.
     */
    private void handleMove(MotionEvent motionEvent, int pointerIdx, int x, int y) {
        listener.onTouchMove(x, y);
        final AtokKey k = keyTracker.getHitKey();
        if ((k == downKey) && (k != null)) {
            scheduleRepeat();
        } else if (k != previousKey) {
            listener.onMove(k, previousKey);
            downKey = null;
        }
    }

    /* Repeat timer method */

    static void repeatKey(KeyboardGestureHandler gestureHandler) {
        gestureHandler.scheduleRepeat();
    }

    /**
     * The interval is 150 ms, or 50 ms for negative key codes. The timer is always scheduled
     * again, even when nothing was sent, so it keeps ticking until dispatchTouch cancels it.
     */
    private void scheduleRepeat() {
        final AtokKey atokKey = keyTracker.getHitKey();
        if (atokKey != null && !scrolling && canRepeat(atokKey)) {
            long time = 150L;

            int keyCode = atokKey.getCode();
            if (keyCode < 0) {
                time = 50L;
            }

            if (System.currentTimeMillis() - lastRepeatTime > time) {
                listener.onCancel(atokKey, true);
                lastRepeatTime = System.currentTimeMillis();
            }

            repeatTimer.schedule(time);
        }
    }

    /**
     * Uses the key of the previous event and falls back to the hit key. Non-repeatable keys are
     * sent here on release. Repeatable keys were already sent on down, so they are sent again only
     * if the finger is still on downKey, the interval has passed and the code is not 32. onRelease
     * runs even when no key was hit.
     */
    private void handleUp(MotionEvent motionEvent, int pointerIdx, int x, int y) {
        final AtokKey atokKey = keyTracker.getHitKey();
        if ((atokKey != null) && enabled) {
            if (!scrolling) {
                AtokKey keyResult = previousKey;
                if (keyResult == null) {
                    keyResult = atokKey;
                }

                if (keyResult.repeatable) {
                    int keyCode = keyResult.getCode();
                    long time = 150L;
                    if (keyCode < 0) {
                        time = 50L;
                    }

                    if ((keyResult == downKey) && System.currentTimeMillis() - lastRepeatTime > time
                            && keyResult.getCode() != 32) {
                        listener.onCancel(keyResult, true);
                    }
                } else {
                    listener.onCancel(keyResult, false);
                }
            }
        }

        listener.onRelease(atokKey, x, y);
        downKey = null;
    }

    void clearKeyTracker() {
        keyTracker.reset();
    }

    TouchEventInfo getKeyTracker() {
        return keyTracker;
    }

    /**
     * Allows a new touch when none is tracked, or when the current key is missing or dimmed.
     */
    boolean canHandleTouch() {
        if (!keyTracker.hasPointer()) {
            return true;
        }

        AtokKey atokKey = listener.currentKey;
        if (atokKey == null) {
            atokKey = keyTracker.getHitKey();
        }

        return atokKey == null || atokKey.dimmed;
    }

    public void reset() {
        previousKey = null;
        downKey = null;

        keyTracker.reset();
        scrolling = false;
        enabled = false;
        lastRepeatTime = 0L;

        if (listener != null) {
            listener.resetState();
        }
    }

    public void dispatchTouch(AtokKeyboardView keyboardView, MotionEvent motionEvent,
            int pointerIdx, int pointerId, int x, int y, TouchEventInfo.TouchEventPool touchEventPool) {
        // Any new event stops a pending repeat; a move that stays on the down key starts it again
        // through handleMove.
        repeatTimer.cancel();

        if (!BaseAtokInputMethodService.getInstance().isInputViewShown()) {
            return;
        }

        int actionMasked = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        boolean isNowDown = actionMasked == MotionEvent.ACTION_DOWN
                || actionMasked == MotionEvent.ACTION_POINTER_DOWN;

        // Moves and ups are ignored when no pointer is tracked, for example after reset or after a
        // second finger was rejected.
        if (!isNowDown && !keyTracker.hasPointer()) {
            return;
        }

        AtokKey atokKey = keyboardView.getAtokKeyboard().findKeyAt(x, y);
        // A touch that goes down above the top row is matched against row 0 instead.
        if (atokKey == null && y < 0 && isNowDown) {
            atokKey = keyboardView.getAtokKeyboard().findKeyAt(x, 0);
        }

        // A second finger is ignored unless it lands on a dimmed key.
        if (isNowDown && PointerCompat.hasMultiplePointers(motionEvent)) {
            if (!listener.isDimmedKey(atokKey)) {
                return;
            }
        }

        keyTracker.setTouchDown(atokKey, x, y);
        if (isNowDown) {
            keyTracker.setPointerId(pointerId);
        }

        touchInfo = touchEventPool;

        if (MotionEvent.ACTION_POINTER_DOWN != actionMasked) {
            gestureDetector.onTouchEvent(motionEvent);
        } else {
            // hand a pointer down to the detector as a plain down, keeping the pointer index
            int motionAction = motionEvent.getAction();
            motionEvent.setAction(motionAction & ~MotionEvent.ACTION_MASK);
            gestureDetector.onTouchEvent(motionEvent);
            // restore action
            motionEvent.setAction(motionAction);
        }

        touchInfo = null;
        // This is read after the detector has run, so detector callbacks for this event see the
        // enabled value from the previous event.
        enabled = keyboardView.isEnabled();
        this.keyboardView = keyboardView;
        boolean isSpecialKeyboard = keyboardView.isSpecialKeyboardType();

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                scrolling = false;
                // On the special keyboard the preview waits 100 ms, so a scroll that starts in
                // that time can cancel it in onScroll.
                if (isSpecialKeyboard) {
                    previewHandler.removeMessages(1);
                    previewHandler.sendEmptyMessageDelayed(1, 100L);
                } else {
                    keyboardView.setKeyPreview(enabled
                            ? atokKey : null);
                }
                previousKey = atokKey;
                break;
            case MotionEvent.ACTION_MOVE:
                // On the special keyboard, moves during a scroll skip key handling but still
                // update previousKey.
                if (!(isSpecialKeyboard && scrolling)) {
                    handleMove(motionEvent, pointerIdx, x, y);

                    // The preview changes only when the key changes and no delayed preview is
                    // waiting; it is hidden while scrolling or for a non-dimmed key during
                    // multi-touch.
                    if (previousKey != atokKey && !previewHandler.hasMessages(1)) {
                        keyboardView.setKeyPreview(enabled && !scrolling
                                && !(PointerCompat.hasMultiplePointers(motionEvent)
                                && !listener.isDimmedKey(atokKey))
                                ? atokKey
                                : null);
                    }
                }
                previousKey = atokKey;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                previewHandler.removeMessages(1);
                // When the finger is lifted on a different key, move handling runs first so onMove
                // and the downKey reset come before handleUp.
                if (atokKey != previousKey) {
                    handleMove(motionEvent, pointerIdx, x, y);
                }
                handleUp(motionEvent, pointerIdx, x, y);
                keyboardView.setKeyPreview(null);
                keyTracker.reset();
                previousKey = atokKey;
                break;
            // Any other action, such as ACTION_CANCEL, drops the listener's state without sending
            // a key.
            default:
                listener.resetState();
                downKey = null;
                keyboardView.setKeyPreview(null);
                previousKey = atokKey;
                break;
        }
    }

    public void setListener(KeyTouchHandler listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        AtokKey atokKey = keyTracker.getHitKey();
        // Returning true consumes the double tap; that happens only for an enabled key that sends
        // key events and that the listener calls repeatable.
        return !enabled || atokKey == null || !atokKey.sendKeyEvent
                ? false
                : listener.isRepeatableKey(atokKey);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Reads the pointer index from the action bits; for a forwarded pointer down these still
        // hold the second finger's index.
        int pos = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int x = (int) PointerCompat.getPointerX(motionEvent, pos);
        int y = (int) PointerCompat.getPointerY(motionEvent, pos);

        AtokKey atokKey = keyTracker.getHitKey();
        listener.onPress(atokKey, x, y, touchInfo);

        if (atokKey != null) {
            // A repeatable key is sent at once, and lastRepeatTime moves 350 ms ahead. Example: a
            // down at t=1000 gives 1350, and the timer fires at 1500; for a positive code
            // 1500-1350=150 is not over 150, so the first repeat comes at 1650, while a negative
            // code (50 ms) repeats at 1500.
            lastRepeatTime = System.currentTimeMillis();
            if (atokKey.repeatable) {
                listener.onCancel(atokKey, false);
                lastRepeatTime += 350L;
                repeatTimer.schedule(500L);
            }
        }

        downKey = atokKey;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        if (!enabled) {
            return false;
        }

        // Returns true whenever enabled, even when the listener did not take the fling.
        if (listener.onFling(motionEvent, motionEvent2, v, v2)) {
            scrolling = true;
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        AtokKey atokKey = keyTracker.getHitKey();
        if (enabled && atokKey != null && atokKey.sendKeyEvent) {
            if (!PointerCompat.hasMultiplePointers(motionEvent) || listener.isDimmedKey(atokKey)) {
                listener.onLongPress(atokKey);
            }
        }

        KeyboardType mode = keyboardView.getAtokKeyboard().keyboardMode;
        // On the symbol keyboards, a long press on empty space (no key hit) is still passed to the
        // listener with a null key.
        if ((mode == KeyboardType.SYMBOL_PICTOGRAPH || mode == KeyboardType.SYMBOL_EMOTICON
                || mode == KeyboardType.SYMBOL_GENERAL || mode == KeyboardType.SYMBOL_UNICODE)
                && enabled && atokKey == null) {
            if (!PointerCompat.hasMultiplePointers(motionEvent) || listener.isDimmedKey(atokKey)) {
                listener.onLongPress(atokKey);
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        if (!enabled) {
            return false;
        }

        boolean scrollingBefore = scrolling;
        // Once set, scrolling stays true for the rest of the gesture, even if later scroll events
        // are not consumed.
        if (listener.onScroll(motionEvent, motionEvent2, v, v2) || scrolling) {
            scrolling = true;
        } else {
            scrolling = false;
        }

        // Only on the first switch into scrolling on the special keyboard are the pressed keys
        // released, redrawn and the preview dropped.
        if (!scrollingBefore && scrolling && keyboardView.isSpecialKeyboardType()) {
            Keyboard.Key key = keyTracker.getHitKey();
            if (key != null) {
                key.pressed = false;
                listener.keyboardState.invalidateKey(key);
            }

            if (previousKey != null) {
                previousKey.pressed = false;
                listener.keyboardState.invalidateKey(previousKey);
            }

            previewHandler.removeMessages(1);
            keyboardView.setKeyPreview(null);
        }

        // Always returns false, so the detector never treats the scroll as consumed.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Each message calls scheduleRepeat, which may schedule the next one. new Message() has what
     * 0, which is what cancel removes.
     */
    public class RepeatTimer {
        private final Handler handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                KeyboardGestureHandler.repeatKey(KeyboardGestureHandler.this);
            }
        };

        final void cancel() {
            handler.removeMessages(0);
        }

        final void schedule(long delay) {
            handler.sendMessageDelayed(new Message(), delay);
        }

    }

}
