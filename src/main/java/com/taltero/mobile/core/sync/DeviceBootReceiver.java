/*
 * Re-arms automatic sync when its broadcast arrives, without ever starting a sync directly, even
 * on READY. It runs the SyncStarter check and, for every status except ILLEGAL and NOT_CURRENT_IM,
 * schedules the next sync through SyncScheduler. That scheduling is skipped when
 * CompatUtils.isAutoCorrectEnabled() returns true.
 */
package com.taltero.mobile.core.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltero.mobile.core.common.CompatUtils;

public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SyncStarter.StartCallback callback = new SyncStarter.StartCallback() {
            @Override
            public void onStatus(SyncStarter.StartStatus status) {
                switch (status) {
                    case ILLEGAL:
                    case NOT_CURRENT_IM:
                        break;
                    default:
                        // Scheduling happens only while this check returns false; otherwise the
                        // broadcast leaves sync unscheduled.
                        if (!CompatUtils.isAutoCorrectEnabled()) {
                            SyncScheduler.scheduleNextSync(context);
                        }
                }
            }
        };
        SyncStarter starter = new SyncStarter(context, callback);
        starter.checkAndStart();
    }
}
