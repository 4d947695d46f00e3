/*
 * Triggers automatic sync from a broadcast, using the same SyncStarter check as the job service
 * but re-arming through SyncScheduler instead of job rescheduling. READY starts an auto-sync run,
 * and READY, EXECUTING_ANOTHER and INTERVAL_NOT_ELAPSED schedule the next regular sync.
 * Connectivity- and activity-related statuses set a fallback alarm. ILLEGAL and NOT_CURRENT_IM
 * schedule nothing, so the chain of broadcasts stops there.
 */
package com.taltero.mobile.core.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.MessageData;

public class AtokSyncInvokeReceiver extends BroadcastReceiver {

    private static final String TAG = AtokSyncInvokeReceiver.class.getSimpleName();

    static String getTag() {
        return TAG;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // The callback captures the final context, because it is used again after onReceive
        // returns, inside the result callback.
        final SyncStarter.StartCallback callback = new SyncStarter.StartCallback() {
            @Override
            public void onStatus(SyncStarter.StartStatus status) {
                Logger.logDebug(getTag(), status.getMessage());
                switch (status) {
                    // Nothing is scheduled here, so automatic sync stops until another trigger
                    // re-arms it.
                    case ILLEGAL:
                    case NOT_CURRENT_IM:
                        break;
                    case READY:
                        AtokSyncIntentService.SyncResultReceiver receiver = new AtokSyncIntentService.SyncResultReceiver(new Handler(),
                                new AtokSyncIntentService.SyncResultReceiver.ResultCallback() {
                                    @Override
                                    public void onResult(AtokSyncIntentService.SyncResult result, MessageData messageData) {
                                        switch (result) {
                                            case ALREADY_UPDATE:
                                            case SUCCESS:
                                                break;
                                            default:
                                                // A notification appears only for failed runs whose
                                                // message is non-empty.
                                                if (messageData != null && messageData.message != null && messageData.message.length() > 0) {
                                                    SyncErrorDisplay.showErrorNotification(context, messageData);
                                                }
                                        }
                                    }
                                });
                        AtokSyncIntentService.start(context, receiver, true);
                        // The next sync is scheduled as soon as the run is enqueued, not after it
                        // completes.
                        SyncScheduler.scheduleNextSync(context);
                        break;
                    case EXECUTING_ANOTHER:
                        SyncScheduler.scheduleNextSync(context);
                        break;
                    case INTERVAL_NOT_ELAPSED:
                        SyncScheduler.scheduleNextSync(context);
                        break;
                    // These conditions may clear up soon, so a fallback alarm is set instead of
                    // waiting for the full interval.
                    case NO_NETWORK:
                    case NO_WIFI:
                    case EXECUTING_EXPRESS:
                    case SHOWING_DICTIONARY_UTILITY:
                        SyncScheduler.scheduleFallbackAlarm(context);
                        break;
                    // An unknown status is only logged, and nothing is scheduled.
                    default:
                        Logger.logInfo(getTag(), "unexpected condition. newly defined?");
                }
            }
        };
        SyncStarter starter = new SyncStarter(context, callback);
        starter.checkAndStart();
    }
}
