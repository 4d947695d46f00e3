/*
 * Runs a fixed sequence of checks before a sync and reports the first failing one, or READY, to a
 * StartCallback as a StartStatus. The checks cover account and auto-sync settings, the default
 * input method, running services, the sync interval, and network and Wi-Fi availability. When
 * KeywordExpressService is running, the answer is deferred. The starter binds to that service, and
 * feedConnection reports EXECUTING_EXPRESS or READY once it connects.
 */
package com.taltero.mobile.core.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;

import network.NetworkUtils;
import syncstate.SyncJobState;

import java.lang.ref.WeakReference;

/**
 * Decides whether a sync may start now.
 */
class SyncStarter {

    /**
     * Each constant carries a log-style message returned by getMessage.
     */
    enum StartStatus {
        ILLEGAL("sync service job removing: no authentication or auto sync disabled"),
        NOT_CURRENT_IM("sync service job removing: current im is not ATOK"),
        EXECUTING_ANOTHER("sync service postponed: another sync service executing"),
        EXECUTING_EXPRESS("sync service retry requested: feed service executing"),
        SHOWING_DICTIONARY_UTILITY("sync service retry requested: dictionary utility showing"),
        NO_NETWORK("sync service retry requested: due to no network"),
        NO_WIFI("sync service retry requested: due to no wifi"),
        INTERVAL_NOT_ELAPSED("interval not elapsed"),
        READY("start sync service");

        private String message;

        StartStatus(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    interface StartCallback {
        void onStatus(StartStatus startStatus);
    }

    /**
     * The reference is weak, so holding a starter does not keep the context alive. A cleared
     * reference is reported as ILLEGAL.
     */
    private WeakReference contextRef;
    private StartCallback callback;

    SyncStarter(Context context, StartCallback callback) {
        this.contextRef = new WeakReference(context);
        this.callback = callback;
    }

    /**
     * A one-shot connection: it reads the feed service's receiving state, reports it, then unbinds
     * itself. The unbind goes through the service's application context, matching the application
     * context used to bind in checkAndStart.
     */
    private ServiceConnection feedConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.logDebug("feedServiceConnection", "onServiceConnected");
            // The cast requires the binder to be a KeywordExpressService.LocalBinder, so the
            // service must run in this process.
            KeywordExpressService keywordService = ((KeywordExpressService.LocalBinder) binder).getService();
            if (keywordService.isReceiving()) {
                Logger.logDebug("feedServiceConnection", "feed service is receiving");
                callback.onStatus(StartStatus.EXECUTING_EXPRESS);
            } else {
                Logger.logDebug("feedServiceConnection", "feed service is not working");
                callback.onStatus(StartStatus.READY);
            }
            keywordService.getApplicationContext().unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logDebug("feedServiceConnection", "service connection successfully disconnected");
        }
    };

    /**
     * Checks stop at the first failure, and each synchronous path calls onStatus exactly once.
     * Only the feed-service path reports later, from feedConnection.
     */
    void checkAndStart() {
        Context context = (Context) contextRef.get();
        if (context == null) {
            callback.onStatus(StartStatus.ILLEGAL);
            return;
        }
        boolean needSync = SyncPrefs.hasAccount() && SyncPrefs.isSyncAutoEnabled();
        if (!needSync) {
            callback.onStatus(StartStatus.ILLEGAL);
            return;
        }
        if (!CompatUtils.isDefaultInputMethod(context)) {
            callback.onStatus(StartStatus.NOT_CURRENT_IM);
            return;
        }
        // A true result from BaseAtok.isReady() is reported as SHOWING_DICTIONARY_UTILITY.
        if (BaseAtok.isReady()) {
            callback.onStatus(StartStatus.SHOWING_DICTIONARY_UTILITY);
            return;
        }
        if (CompatUtils.isServiceRunning(context, AtokSyncIntentService.class.getCanonicalName())) {
            callback.onStatus(StartStatus.EXECUTING_ANOTHER);
            return;
        }
        // The interval is measured from the last sync date only when input-view sync is enabled
        // and the job state is USE_INTERVAL_SINCE_LAST_SUCCESS. Otherwise it is measured from the
        // last completed sync.
        boolean useLastSync = CompatUtils.isSecondaryEnabled() &&
                SyncPrefs.getJobState() == SyncJobState.USE_INTERVAL_SINCE_LAST_SUCCESS;
        boolean elapsed = SyncScheduler.isIntervalElapsed(useLastSync);
        if (!elapsed) {
            callback.onStatus(StartStatus.INTERVAL_NOT_ELAPSED);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            callback.onStatus(StartStatus.NO_NETWORK);
        } else if (SyncPrefs.isWifiSyncAllowed() && !NetworkUtils.isWifiConnected(context)) {
            callback.onStatus(StartStatus.NO_WIFI);
        } else {
            if (CompatUtils.isServiceRunning(context, KeywordExpressService.class.getCanonicalName())) {
                // No status is reported here; feedConnection delivers it after the bind connects.
                context.getApplicationContext().bindService(
                        new Intent(context.getApplicationContext(), KeywordExpressService.class),
                        feedConnection, 1);
            } else {
                callback.onStatus(StartStatus.READY);
            }
        }
    }
}
