/*
 * Animates a decaying fling on a ScrollbarStyle target. addVelocity adds to the stored per-axis
 * velocity and schedules a tick 30 ms later. Each tick scrolls against the velocity's sign by
 * velocity times 0.03, scales it by 0.925, and reschedules while either axis is still moving.
 */
package com.taltero.mobile.core.view;

import android.os.Handler;
import android.os.Message;

public final class FlingScrollHandler extends Handler {

    private final ScrollbarStyle scrollTarget;
    private float velocityX;
    private float velocityY;

    public FlingScrollHandler(ScrollbarStyle scrollTarget) {
        this.scrollTarget = scrollTarget;
    }

    public void addVelocity(float velocityX, float velocityY) {
        this.velocityX += velocityX;
        this.velocityY += velocityY;
        sendMessageDelayed(new Message(), 30);
    }

    /**
     * Zeroing both axes makes the next pending tick find both under the threshold, so the chain
     * ends without scrolling.
     */
    public void reset() {
        velocityX = velocityY = 0f;
    }

    @Override
    public final void handleMessage(Message msg) {
        // An axis under 50 in magnitude is zeroed and stops. Example: starting at 1000 the axis
        // scrolls 30, then 27.75, and so on, and drops under 50 after 39 ticks.
        if (Math.abs(velocityX) < 50f) {
            velocityX = 0f;
        } else {
            scrollTarget.scrollByDelta(-velocityX * 0.030000001f, 0f);
            velocityX *= 0.925f;
        }
        if (Math.abs(velocityY) < 50f) {
            velocityY = 0f;
        } else {
            scrollTarget.scrollByDelta(0f, -velocityY * 0.030000001f);
            velocityY *= 0.925f;
        }
        if (velocityX != 0f || velocityY != 0f) {
            sendMessageDelayed(new Message(), 30);
        }
    }
}
