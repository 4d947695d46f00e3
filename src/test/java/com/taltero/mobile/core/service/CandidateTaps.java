/*
 * indexOf and pointOf feed tapCandidate, which replays a down and an up touch at the computed
 * point while advancing the main looper between them.
 */
package com.taltero.mobile.core.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

/** Finds a candidate in a strip or popup, and taps it where the view draws it, for the input method's tests. */
final class CandidateTaps {
    private CandidateTaps() {
    }

    static int indexOf(AbsCandidateView view, String text) {
        for (int i = 0; i < view.model.size(); i++) {
            if (text.equals(view.model.getCandidate(i))) {
                return i;
            }
        }
        // -1 when no candidate matches; pointOf's assertion then fails instead of tapping a wrong
        // spot.
        return -1;
    }

    /** Where the view draws the candidate: its column and row. */
    static int[] pointOf(AbsCandidateView view, int index) {
        assertTrue(index >= 0);
        final int[] widths = view.computeColumnWidths();
        final int rows = view.getRowCount();
        // Candidates fill columns top to bottom: index / rows is the column and index % rows the
        // row. With 2 rows and widths {40, 60}, index 3 lands in column 1, row 1, at x = 60/2 + 40
        // = 70 minus the scroll and y = h/2 + h/4.
        int x = widths[index / rows] / 2 - view.getScrollX();
        for (int col = 0; col < index / rows; col++) {
            x += widths[col];
        }
        return new int[] {x, (index % rows) * view.getHeight() / rows + view.getHeight() / (2 * rows)};
    }

    static void tapCandidate(AbsCandidateView view, String text) {
        final int[] point = pointOf(view, indexOf(view, text));
        final long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        // Only 10 ms of looper time pass between down and up, well under the platform's long-press
        // timeout, so the gesture reads as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                point[0], point[1], 0));
        // Two seconds of looper time let the tap's handlers and any delayed follow-up run before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
