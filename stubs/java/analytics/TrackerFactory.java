/*
 * getInstance ignores its context and always returns one static instance, whose start does
 * nothing. create returns a new KeyboardCallback on each call, with empty attach and detach
 * handlers.
 */
package analytics;

import android.content.Context;

import com.taltero.mobile.core.common.KeyboardCallback;
import com.taltero.mobile.core.keyboard.KeyboardType;

/**
 * Stand-in for the analytics service's tracker, an outside service: starting it records and sends
 * nothing.
 */
public class TrackerFactory {
    private static final TrackerFactory INSTANCE = new TrackerFactory();

    public static TrackerFactory getInstance(Context context) {
        return INSTANCE;
    }

    public void start() {
    }

    /**
     * A tracker of the keyboards shown; it records nothing.
     */
    public static KeyboardCallback create(Context context) {
        return new KeyboardCallback() {
            @Override
            public void onKeyboardAttached(KeyboardType type) {
            }

            @Override
            public void onKeyboardDetached() {
            }
        };
    }
}
