/*
 * Tells the user once that the app is installed on external storage. A launcher is created only
 * while a stored preference (true by default) is still set and the application flags mark
 * external-storage installation; otherwise the result is null and nothing launches. The activity
 * relabels its dialog buttons, and on exit it clears the preference, so later checks return null.
 */
package com.taltero.mobile.core.startpage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.Button;

import com.taltero.mobile.core.common.AbsCallAppInfoActivity;
import com.taltero.mobile.core.service.ActivityNotificationHelper;
import com.justsystems.atokmobile.pv.service.R;

public final class NotifyInstalledLocationDialog extends AbsCallAppInfoActivity {

    public static ActivityNotificationHelper.ActivityLauncher createInstallLocationIntent(Context context) {
        boolean checkInstallLocation = context.getSharedPreferences(
                context.getString(R.string.prefname_eternal), MODE_PRIVATE).getBoolean(
                context.getString(R.string.pref_check_install_location),true);
        // Masks the flags so that only the external-storage bit decides the result.
        boolean externalApp = (context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_EXTERNAL_STORAGE) ==
                ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        if (checkInstallLocation && externalApp) {
            Intent intent = new Intent(context, NotifyInstalledLocationDialog.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra_reason_required_activity", 3);
            return new ActivityNotificationHelper.ActivityLauncher(context, intent);
        }
        return null;
    }

    public static boolean shouldShowInstallLocationDialog(Context context) {
        // Returns whatever launchIfPresent reports for a launcher or for null.
        return ActivityNotificationHelper.ActivityLauncher.launchIfPresent(createInstallLocationIntent(context));
    }

    @Override
    protected void onPrepareExit() {
        // Writes false only when the flag is still true, using commit so it is stored
        // synchronously before the activity exits.
        String key = getString(R.string.pref_check_install_location);
        SharedPreferences pref = getSharedPreferences(getString(
            R.string.prefname_eternal), MODE_PRIVATE);
        boolean hasKey = pref.getBoolean(key, true);
        if (hasKey) {
            pref.edit().putBoolean(key, false).commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.installed_location;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first so the layout holding both buttons exists before they are
        // relabeled.
        super.onCreate(savedInstanceState);
        Button btnYes = findViewById(R.id.dlgButtonPos);
        btnYes.setText(R.string.open);
        Button btnNo = findViewById(R.id.dlgButtonNeg);
        btnNo.setText(R.string.cancel);
    }
}
