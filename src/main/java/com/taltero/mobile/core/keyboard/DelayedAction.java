/*
 * Sends the text of a key cycle through the listener and then, after a delay in milliseconds,
 * calls onTimeout, which sends key code -51. The delay runs as a message on an Android Handler,
 * and the handler field is non-null only while a timeout is pending. dispatch chooses between a
 * final send now and a tentative send followed by start. Calling start again restarts the wait,
 * and cancel drops a pending timeout.
 */
package com.taltero.mobile.core.keyboard;

import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.IntCycle;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public class DelayedAction {

    private final KeyTouchHandler listener;
    /**
     * Zero makes start call onTimeout at once, with no message; a negative value makes start
     * schedule nothing at all.
     */
    private final long delay;
    /**
     * handleMessage checks this field before firing, so a timeout dropped by cancel does not run
     * even if its message was already being delivered.
     */
    private Handler timeoutHandler;

    public DelayedAction(KeyTouchHandler listener, long delay) {
        this.listener = listener;
        this.delay = delay;
    }

    static Handler getTimeoutHandler(DelayedAction delayedAction) {
        return delayedAction.timeoutHandler;
    }

    static void setTimeoutHandler(DelayedAction delayedAction, Handler timeoutHandler) {
        delayedAction.timeoutHandler = timeoutHandler;
    }

    private boolean hasNoDelay() {
        return delay == 0L;
    }

    /**
     * Returns true only when a pending timeout was dropped, so callers can tell whether anything
     * was waiting.
     */
    final boolean cancel() {
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(0);
            timeoutHandler = null;
            return true;
        }

        return false;
    }

    protected void onTimeout() {
        listener.sendKey(-51);
    }

    /**
     * When z is true the input is finished now; otherwise the timer is started. The old-digits
     * setting takes its own path, which always sends the text with false.
     */
    void dispatch(IntCycle intCycle, boolean z) {
        if (BaseAtokInputMethodService.getInstance().getSettings().isOldDigitsWorkaround()) {
            listener.sendText(intCycle, false);
            if (z) {
                listener.sendKey(-51);
                return;
            } else {
                start();
                return;
            }
        }

        // With delay 0 and z false, the text goes out once with true and no timer starts; with
        // delay 300 it goes out with false and -51 follows about 300 ms later.
        if (z || hasNoDelay()) {
            listener.sendText(intCycle, true);
        } else {
            listener.sendText(intCycle, false);
            start();
        }
    }

    final void start() {
        // Clears any earlier pending message so that only the newest wait can fire.
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(0);
        }

        if (delay == 0L) {
            onTimeout();
        } else if (delay > 0L) {
            // The no-argument Handler binds to the calling thread's Looper, so start must run on a
            // thread that has one, such as the UI thread.
            timeoutHandler = new Handler() {
                @Override
                public final void handleMessage(Message msg) {
                    if (getTimeoutHandler(DelayedAction.this) != null) {
                        onTimeout();
                        // Clearing the field after firing makes a later cancel return false.
                        setTimeoutHandler(DelayedAction.this, null);
                    }
                }
            };

            Message message = new Message();
            message.what = 0;
            timeoutHandler.sendMessageDelayed(message, delay);
        }
    }
    
}
