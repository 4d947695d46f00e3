/*
 * Turns two-finger pinch gestures on the keyboard into span steps for a PinchHandler. Touch events
 * passed to onTouchEvent go to a ScaleGestureDetector. Its begin, scale and end callbacks each
 * convert the current finger span into 10-pixel steps and forward it to the handler's
 * onPinchStart, onPinchDelta and onPinchEnd. A null handler is tolerated and leaves the detector's
 * default behavior.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.taltero.mobile.core.keyboard.AtokKeyboardView;

public class ScaleGestureHandler {

    ScaleGestureDetector detector = null;
    AtokKeyboardView.PinchHandler listener = null;

    public ScaleGestureHandler(Context context, AtokKeyboardView.PinchHandler _listener) {
        // scaleListener is declared below, but instance field initializers run before the
        // constructor body, so it is already set here.
        detector = new ScaleGestureDetector(context, scaleListener);
        listener = _listener;
    }

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (listener != null) {
                        // The step passed is the absolute current span, not a change since the
                        // last event. Returning true tells the detector the event was handled, so
                        // its scale factor restarts from this event; returning false lets it keep
                        // accumulating.
                        int scaleStep = getScaleStep(detector);
                        if(listener.onPinchDelta(scaleStep))
                            return true;
                    }
                    return super.onScale(detector);
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    if (listener != null) {

                        int scaleStep = getScaleStep(detector);

                        if (listener.onPinchStart(scaleStep))
                            return true;
                    }
                    // SimpleOnScaleGestureListener.onScaleBegin returns true, so the gesture
                    // proceeds even when the handler declines or is null.
                    return super.onScaleBegin(detector);
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    if (listener != null) {
                        int scaleStep = getScaleStep(detector);

                        listener.onPinchEnd(scaleStep);
                    }
                    super.onScaleEnd(detector);
                }
            };

    /**
     * Hands the keyboard's touches to the pinch detector.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * getCurrentSpan is the distance between the pointers in pixels; dividing by 10 and casting
     * truncates, so a span of 257.8 gives step 25 and any span under 10 gives 0.
     */
    int getScaleStep(ScaleGestureDetector detector) {

        /** ここでピンチの段階を取れる。10px単位に換算する。 */
        return (int)(detector.getCurrentSpan() / 10);
    }

}
