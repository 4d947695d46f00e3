/*
 * Supplies the sync hooks of JustAccountSignInActivity: the stored account email as the default
 * user id, a non-empty check on both fields, and the sign-in itself. performSignIn shows progress,
 * runs SyncRunner.syncNode on a new thread, and then returns to the UI thread. On success it
 * enables and schedules sync and finishes with RESULT_OK; on failure it shows an error dialog.
 */
package com.taltero.mobile.core.sync;

import android.app.Activity;

import com.taltero.mobile.core.common.JustAccountSignInActivity;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncRunner;
import com.justsystems.atokmobile.pv.service.R;

/**
 * Signs the sync account in; on success sync is turned on and scheduled.
 */
public final class SyncSignInActivity extends JustAccountSignInActivity {

    @Override
    protected String getSavedUserId() {
        return SyncPrefs.getAccount().email;
    }

    @Override
    protected boolean validateCredentials(String userId, String password) {
        // Rejects the input when either field is empty; the user id's format is not checked.
        return userId.length() > 0 && password.length() > 0;
    }

    @Override
    protected void performSignIn(final String userId, final String password) {
        showProgress(getString(R.string.dialog_message_synchronizing));
        // The sync call runs off the UI thread, but the thread is not tied to the activity
        // lifecycle, hence the destroyed check below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SyncError result = SyncRunner.syncNode(userId, password);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity was destroyed while the call ran, all UI work is
                        // skipped. In that case sync is also not enabled or scheduled, even after
                        // a successful result.
                        if (isActivityDestroyed()) {
                            return;
                        }
                        dismissProgress();
                        // Enabling sync, scheduling the next run and returning RESULT_OK happen
                        // only on success, and in that order.
                        if (result.isSuccess()) {
                            SyncPrefs.enableSync();
                            SyncScheduler.scheduleNextSync(SyncSignInActivity.this);
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            // Variant 0 asks getMessageData for the full message set used for
                            // manual sync.
                            SyncErrorDisplay.createErrorDialog(SyncSignInActivity.this, result.getMessageData(0)).show();
                        }
                    }
                });
            }
        }).start();
    }
}
