package analytics;

import android.content.Context;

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
}
