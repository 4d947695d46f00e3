/*
 * Decides whether to show the passport counter guidance and hosts it as a dialog fragment.
 * createGuidanceIntent returns null unless guidance is enabled, not yet shown, a passport license
 * exists, use is allowed, and the current editor is not this app's own. The activity marks the
 * guidance as shown when it creates the dialog, so later calls return null. The positive choice
 * opens the counter settings, and both choices finish the activity.
 */
package com.taltero.mobile.core.startpage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.apptheme.AppTheme;
import com.taltero.mobile.core.common.AllowUsePrefs;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.counter.PassportCounterSettingsActivity;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.service.ActivityNotificationHelper;
import passport.PassportCounterPrefs;

public final class PassportCounterGuidanceDialog extends EdgeToEdgeActivity
        implements CounterGuidanceDialog.CounterGuidanceListener {

    public static ActivityNotificationHelper.ActivityLauncher createGuidanceIntent(Context context,
                                                                                   EditorInfo editorInfo) {

        if (!PassportCounterPrefs.isGuidanceEnabled(context)) {
            return null;
        }

        if (PassportCounterPrefs.isGuidanceShown(context)) {
            return null;
        }

        LicenseManager licenseManager = LicenseManager.getInstance(context);
        if (licenseManager.getPassportLicense() == null) {
            return null;
        }

        if (!AllowUsePrefs.isAllowUse(context)) {
            return null;
        }

        // A null editorInfo skips the package check. Otherwise a case-insensitive match with this
        // app's package suppresses the guidance inside the app's own screens.
        if (editorInfo != null) {
            if (context.getApplicationInfo().packageName.equalsIgnoreCase(editorInfo.packageName)) {
                return null;
            }
        }

        Intent intent = new Intent(context, PassportCounterGuidanceDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_reason_required_activity", 7);
        return new ActivityNotificationHelper.ActivityLauncher(context, intent);
    }

    public static boolean shouldShowGuidance(Context context, EditorInfo editorInfo) {
        return ActivityNotificationHelper.ActivityLauncher.launchIfPresent(
            createGuidanceIntent(context, editorInfo));
    }

    @Override
    public void onPositiveClicked() {
        PassportCounterSettingsActivity.start(this);
        finish();
    }

    @Override
    public void onNegativeClicked() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle("");
        // The theme must be set before super.onCreate so that it applies to the window being
        // created.
        setTheme(AppTheme.forApplication(this).getStyleFor(4));
        super.onCreate(savedInstanceState);

        // Zero resources turn off the open animation, so only the dialog appears to pop up.
        overridePendingTransition(0, 0);

        // After recreation the fragment manager restores the existing dialog by tag, so this
        // creates and records the dialog only on the first launch.
        if (getSupportFragmentManager().findFragmentByTag("PassportCounterGuidanceDialogFragment") == null) {
            PassportCounterPrefs.setGuidanceShown(this, true);
            CounterGuidanceDialog.newInstance()
                    .show(getSupportFragmentManager(), "PassportCounterGuidanceDialogFragment");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removes any notification that was announcing this guidance once the screen is visible.
        ActivityNotificationHelper.cancelNotificationIfShown(this);
    }
}
