/*
 * launch ignores both of its arguments and returns at once.
 */
package analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's launcher of the app set to start with the input method, an
 * outside service: it starts and sends nothing.
 */
public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    public static void launch(Context context, String target) {
    }
}
