/*
 * Clears the licence completion flag, then starts ActivateLicenseActivity in NORMAL mode with an
 * empty error message. NEW_TASK lets a non-activity context start it, and CLEAR_TOP drops whatever
 * sits above an existing instance of it.
 */
package com.taltero.mobile.core.lma;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the activation wizard from a screen outside an activity's task (e.g. with the application
 * context), like LicenseManager.startActivateLicense.
 */
public abstract class SerialInputLauncher {

    public static void openSerialInputPage(Context context) {
        LicenseManager.setCompleteFlag(context, false);
        Intent intent = new Intent(context, ActivateLicenseActivity.class);
        intent.putExtra("mode", ActivateLicenseActivity.StartMode.NORMAL);
        intent.putExtra("error_message", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
