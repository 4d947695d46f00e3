/*
 * Transparent startup activity that migrates the user dictionary, removes the old one and may
 * offer sync guidance. buildGuidanceLauncher reads preferences to decide whether to launch and
 * passes three flags as extras. onCreate either shows a non-cancelable updating message and waits
 * for onDialogShown, which runs checkAndShowGuidance 500 ms later, or calls checkAndShowGuidance
 * directly. That method does the dictionary work, clears the matching preferences, then either
 * finishes and hands over to PassportCounterGuidanceDialog or shows SyncApGuidanceFragment. The
 * fragment's buttons come back through onSetUpSyncRequested and onSyncLaterRequested.
 */
package com.taltero.mobile.core.startpage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.taltero.mobile.core.apptheme.AppTheme;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.dictionary.UserDictionary;
import com.taltero.mobile.core.dictionary.UserDictionaryManager;
import com.taltero.mobile.core.service.ActivityNotificationHelper;
import com.taltero.mobile.core.service.ActivityNotificationHelper.ActivityLauncher;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.sync.SyncScheduler;
import com.taltero.mobile.core.sync.SyncSettingsActivity;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;
import com.justsystems.atokmobile.pv.service.R;
import config.DictionaryConfig;
import config.PropertiesDictionaryConfig;
import dialog.DialogFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public final class SyncApGuidanceDialog extends EdgeToEdgeActivity implements SyncApGuidanceFragment.SyncApGuidanceListener, MessageDialogFragment.OnDialogShownListener {
    /**
     * Set to true in onCreate and onResume and to false in onPause. The guidance fragment is only
     * committed while this is true.
     */
    private boolean resumed = false;

    /**
     * Uses the same tag as the updating message shown in onCreate; if that fragment is absent,
     * this does nothing.
     */
    private void dismissUpdateNotificationDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("UpdateNotificationDialogFragment");
        if (fragment instanceof DialogFragment) {
            ((DialogFragment)fragment).dismiss();
        }
    }

    /**
     * Returns null when there is nothing to do. Example: import is on by default, but 0
     * registrations and 0 words turn it off and save that choice; if show_guidance is also false,
     * no launcher is built. The delete flag is only passed along and never decides whether to
     * launch.
     */
    public static ActivityLauncher buildGuidanceLauncher(Context context) {
        String name = context.getString(R.string.prefname_eternal);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(name, 0);
        boolean flag = prefs.getBoolean(context.getString(R.string.pref_registword_auto_import), true);
        if (flag) {
            UserDictionary dict = UserDictionary.open(context);
            if (dict instanceof UserDictionaryManager) {
                int regCount = ((UserDictionaryManager)dict).getRegistrationCount();
                int awCount = dict.getWordCount();
                dict.close();
                // Nothing to import, so the import step is skipped from now on
                if (regCount <= 0 && awCount <= 0) {
                    flag = false;
                    prefs.edit().putBoolean(context.getString(R.string.pref_registword_auto_import), flag).commit();
                }
            }
        }

        boolean deleteFlag = prefs.getBoolean(context.getString(R.string.pref_registword_auto_delete), true);

        boolean guidanceFlag = prefs.getBoolean(context.getString(R.string.pref_syncap_show_guidance), true);

        if (flag || guidanceFlag) {
            Intent intent = new Intent(context, SyncApGuidanceDialog.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("needs_transform_dic", flag);
            intent.putExtra("needs_delete_old_dic", deleteFlag);
            intent.putExtra("needs_check_show_guidance", guidanceFlag);
            return new ActivityLauncher(context, intent);
        }
        return null;
    }

    private void disableShowGuidancePref(final SharedPreferences prefs) {
        prefs.edit().putBoolean(getString(R.string.pref_syncap_show_guidance), false).commit();
    }

    /**
     * Hands the possibly null launcher straight to ActivityLauncher.launchIfPresent.
     */
    public static boolean shouldShowGuidance(Context context) {
        // Building the launcher may save the import preference, so this call has side effects even
        // when it returns false.
        ActivityLauncher activityLauncher = buildGuidanceLauncher(context);
        return ActivityLauncher.launchIfPresent(activityLauncher);
    }

    @Override
    public void onSetUpSyncRequested() {
        // Auto sync is turned on and the next run scheduled before the settings screen opens; this
        // activity then finishes.
        SyncPrefs.enableAutoSync();

        SyncScheduler.scheduleNextSync(getApplicationContext());

        startActivity(new Intent(this, SyncSettingsActivity.class));
        finish();
    }

    @Override
    public void onSyncLaterRequested() {
        // The dismiss listener fires whether the user taps Close or cancels, so both paths
        // continue to the passport guidance check and finish.
        DialogFactory.create(this).setTitle(R.string.dialog_title_syncap_later).setMessage(R.string.dialog_message_syncap_later).setPositiveButton(R.string.close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PassportCounterGuidanceDialog.shouldShowGuidance(getApplicationContext(), null);
                        finish();
                    }
                })
                .setCancelable(true)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title is cleared and the theme chosen before super.onCreate, which is where the
        // theme must be in place to style the activity.
        setTitle("");

        AppTheme theme = AppTheme.forApplication(this);
        setTheme(theme.getStyleFor(4));

        super.onCreate(savedInstanceState);

        resumed = true;

        // Zero resource ids turn off the enter transition animation.
        overridePendingTransition(0, 0);

        Intent intent = getIntent();

        // The guidance check runs once the "updating" dialog has been shown
        if (intent.getBooleanExtra("needs_transform_dic", true)) {
            // Not cancelable, so the user cannot close it while the work is pending. A missing
            // extra defaults to true and takes this path.
            MessageDialogFragment.newInstance("", getString(R.string.dialog_message_dictionary_updating), false).show(getSupportFragmentManager(), "UpdateNotificationDialogFragment");
        } else {
            checkAndShowGuidance();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityNotificationHelper.cancelNotificationIfShown(this);
        resumed = true;
    }

    /**
     * Every extra defaults to true, so an intent without extras runs every step. Each finished
     * step clears its preference, so buildGuidanceLauncher will not ask for it again.
     */
    private void checkAndShowGuidance() {
        Intent intent = getIntent();

        boolean transformDic = intent.getBooleanExtra("needs_transform_dic", true);
        boolean deleteOldDic = intent.getBooleanExtra("needs_delete_old_dic", true);
        boolean checkShowGuidance = intent.getBooleanExtra("needs_check_show_guidance", true);

        SharedPreferences prefs = getSharedPreferences(getString(R.string.prefname_eternal), 0);

        if (transformDic) {
            UserDictionary dict = UserDictionary.open(this);
            // The dictionary is reloaded and closed before the import preference is cleared; if
            // reload throws, the preference stays true.
            dict.reload();
            dict.close();

            prefs.edit().putBoolean(getString(R.string.pref_registword_auto_import), false).commit();
        }

        if (deleteOldDic) {
            // The old dictionary is restored only while the input method service has a live
            // instance. Otherwise the delete preference stays true and the step is retried on a
            // later launch.
            if (BaseAtokInputMethodService.getInstance() != null) {
                UserDictionary dict = UserDictionary.open(this);
                dict.restore(this);
                dict.close();

                prefs.edit().putBoolean(getString(R.string.pref_registword_auto_delete), false).commit();
            }
        }

        // With guidance not requested, the updating message is closed and control passes straight
        // to the passport guidance check.
        if (!checkShowGuidance) {
            dismissUpdateNotificationDialog();
            PassportCounterGuidanceDialog.shouldShowGuidance(getApplicationContext(), null);
            finish();
            return;
        }

        // Auto sync is turned off and sync dates cleared whether or not the guidance is shown
        // later.
        SyncPrefs.disableAutoSync();
        SyncPrefs.clearSyncDates();

        String storageDirPath = getFilesDir().getAbsolutePath() + File.separator;

        // The engine configuration in a raw resource supplies the relative sync file path, which
        // is resolved under the app files directory.
        InputStream in = getResources().openRawResource(R.raw.atokengine);
        DictionaryConfig dictConfig = null;
        try {
            dictConfig = PropertiesDictionaryConfig.create(in);
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }

        File file = new File(storageDirPath + dictConfig.getSyncFilePath());

        dismissUpdateNotificationDialog();

        // With sync off and no sync file, there is nothing to offer. The guidance preference is
        // cleared so it does not come back, and the passport check takes over.
        if (!SyncPrefs.isSyncEnabled() && !file.exists()) {
            disableShowGuidancePref(prefs);
            PassportCounterGuidanceDialog.shouldShowGuidance(getApplicationContext(), null);
            finish();
            return;
        }

        // The tag check stops a second copy of the fragment. If the activity is paused, nothing is
        // shown here and the activity does not finish either.
        if (!(getSupportFragmentManager().findFragmentByTag("SyncApGuidanceDialogFragment") != null) && resumed) {
            disableShowGuidancePref(prefs);
            SyncApGuidanceFragment.newInstance().show(getSupportFragmentManager(), "SyncApGuidanceDialogFragment");
        }
    }

    @Override
    public void onDialogShown() {
        // new Handler binds to the calling thread's looper. The 500 ms delay leaves the updating
        // message on screen before checkAndShowGuidance runs its dictionary work on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndShowGuidance();
            }
        }, 500);
    }

}
