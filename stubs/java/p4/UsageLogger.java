package p4;

import android.content.Context;

/**
 * Stand-in for the usage logger of the analytics service, an outside service: it records and sends
 * nothing.
 */
public final class UsageLogger {
    private UsageLogger() {
    }

    public static void logEvent(Context context) {
    }
}
