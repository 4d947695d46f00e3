/*
 * Serves as the JobScheduler entry point for automatic sync. It asks SyncStarter whether a sync
 * may start and ends the job from the status callback. onStartJob returns true, so the job stays
 * open until onStatus calls jobFinished, and the reschedule flag decides whether the scheduler
 * retries. On READY it hands the work to AtokSyncIntentService in auto-sync mode and finishes at
 * once. The result receiver only shows a notification for failed results that carry a non-empty
 * message.
 */
package com.taltero.mobile.core.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.MessageData;

public class AtokSyncInvokeJobService extends JobService {

    private static final String TAG = AtokSyncInvokeJobService.class.getCanonicalName();
    static ComponentName getComponent(Context context) {
        return new ComponentName(context, AtokSyncInvokeJobService.class);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final SyncStarter starter = new SyncStarter(getApplicationContext(), new SyncStarter.StartCallback() {
            @Override
            public void onStatus(SyncStarter.StartStatus status) {
                Logger.logDebug(getTag(), status.getMessage());
                // Reschedule starts as true, and only NO_NETWORK, NO_WIFI, EXECUTING_EXPRESS and
                // SHOWING_DICTIONARY_UTILITY leave it set. Those transient conditions are
                // therefore retried by the job scheduler.
                boolean reschedule = true;
                switch (status) {
                    // These statuses cancel the scheduled sync entirely, so no further job runs
                    // until something schedules one again.
                    case ILLEGAL:
                    case NOT_CURRENT_IM:
                        SyncScheduler.cancelSync(getApplicationContext());
                        reschedule = false;
                        break;
                    case READY:
                        // new Handler() binds to the looper of the thread that calls onStatus, so
                        // onResult is delivered on that thread.
                        AtokSyncIntentService.SyncResultReceiver receiver = new AtokSyncIntentService.SyncResultReceiver(new Handler(),
                                new AtokSyncIntentService.SyncResultReceiver.ResultCallback() {
                                    @Override
                                    public void onResult(AtokSyncIntentService.SyncResult result, MessageData messageData) {
                                        switch (result) {
                                            case ALREADY_UPDATE:
                                            case SUCCESS:
                                                break;
                                            default:
                                                // Success and already-up-to-date stay silent; an
                                                // error without message text is dropped without a
                                                // notification.
                                                if (messageData != null && messageData.message != null && messageData.message.length() > 0) {
                                                    SyncErrorDisplay.showErrorNotification(getApplicationContext(), messageData);
                                                }
                                        }
                                    }
                                });
                        // The job finishes right after enqueueing and does not wait for the sync
                        // to complete.
                        AtokSyncIntentService.start(getApplicationContext(), receiver, true);
                        reschedule = false;
                        break;
                    // The sync is not due yet or one is already running, so the job ends without a
                    // retry.
                    case INTERVAL_NOT_ELAPSED:
                    case EXECUTING_ANOTHER:
                        reschedule = false;
                        break;
                    case NO_NETWORK:
                    case NO_WIFI:
                    case EXECUTING_EXPRESS:
                    case SHOWING_DICTIONARY_UTILITY:
                        break;
                    // A status this switch does not know is logged and ends the job without a
                    // retry.
                    default:
                        Logger.logInfo(getTag(), "unexpected condition. newly defined?");
                        reschedule = false;
                        break;
                }
                jobFinished(params, reschedule);
            }
        });
        starter.checkAndStart();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    static String getTag() {
        return TAG;
    }
}
