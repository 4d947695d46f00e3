/*
 * Reads and writes one boolean in the private lma preferences that records whether the
 * end-of-service notice is still due.
 */
package app.license;

import android.content.Context;

/**
 * Keeps whether the keyboard is to show the end-of-service notice (the "notify_end_service_on_sip"
 * flag in the lma preferences). The notice is due once: the first licence check sets the flag,
 * and the notice clears it when it is shown.
 */
public abstract class EndServiceNotifier {
    private static final String KEY = "notify_end_service_on_sip";

    public static void notifyIfDue(Context context) {
        // Only a missing key is set to true, so once the notice has stored false, later checks
        // leave it false.
        if (!context.getSharedPreferences("lma", Context.MODE_PRIVATE).contains(KEY)) {
            saveNotifyOnSip(context, true);
        }
    }

    public static void saveNotifyOnSip(Context context, boolean notify) {
        // apply makes the value visible to readers of these preferences at once and writes it to
        // disk later.
        context.getSharedPreferences("lma", Context.MODE_PRIVATE).edit()
                .putBoolean(KEY, notify).apply();
    }
}
