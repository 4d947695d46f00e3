/*
 * Runs periodic automatic sync inside a bound service. A Handler created in onCreate posts
 * syncRunnable after a computed delay. syncIfNeeded checks the account, the auto-sync setting and
 * connectivity, and startSync runs SyncRunner.runSync on a single-thread executor. The volatile
 * syncing flag is set before submission and cleared in the worker's finally block, which stops
 * overlapping runs. After each run the prefs are updated, the result is delivered through
 * CallbackHolder, and scheduleNextSync re-arms the loop until onDestroy shuts the executor down.
 */
package com.taltero.mobile.core.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.taltero.mobile.core.common.CommonConstants;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.MessageData;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncRunner;

import network.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AtokSyncService extends Service {

    /**
     * Holds WeakReference entries that notifyReceivers and clearReceivers walk by index.
     */
    private final LinkedList receivers = new LinkedList();

    private final LocalBinder binder = new LocalBinder();

    private volatile boolean syncing;
    private Handler handler;
    private ExecutorService executor;

    static CommonConstants getSettings() {
        return null;
    }

    /**
     * Keeps the callback only weakly, so a running sync does not keep it alive. The handler is
     * fixed at construction: with a null handler nothing is delivered, and a callback collected
     * before the posted task runs is skipped.
     */
    static final class CallbackHolder {

        private final WeakReference callbackRef;
        private final Handler handler;

        CallbackHolder(SyncCallback callback) {
            this.callbackRef = new WeakReference(callback);
            this.handler = callback.getHandler();
        }

        void deliver(final SyncError result) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SyncCallback callback = (SyncCallback) callbackRef.get();
                        if (callback != null) {
                            callback.onComplete(result);
                        }
                    }
                });
            }
        }
    }

    private void notifyReceivers() {
        int n = receivers.size();
        for (int i = 0; i < n; ++i) {
            WeakReference ref = (WeakReference) receivers.get(i);
            // The referent is read without a null check, so a collected entry passes null.
            android.support.v4.media.a_2.a(ref.get());
        }
    }

    private void clearReceivers() {
        int n = receivers.size();
        for (int i = 0; i < n; ++i) {
            WeakReference ref = (WeakReference) receivers.get(i);
            android.support.v4.media.a_2.a(ref.get());
        }
    }

    public final class LocalBinder extends Binder {

    }

    /**
     * Uses the same success rule as AtokSyncIntentService: plain success, (2, 2) or (2, 650).
     */
    private static boolean isSuccess(SyncError result) {
        if (result.isSuccess()) {
            return true;
        } else if (result.matches(2, 2)) {
            return true;
        } else if (result.matches(2, 650)) {
            return true;
        }
        return false;
    }

    private SyncCallback syncCallback = new SyncCallback() {
        @Override
        public void onComplete(SyncError result) {
            // Errors use message variant 3 and notify only when the text is non-empty. This path
            // reads message without a null check, unlike the receivers.
            if (result.isError()) {
                MessageData messageData = result.getMessageData(3);
                if (messageData.message.length() > 0) {
                    SyncErrorDisplay.showErrorNotification(getApplicationContext(), messageData);
                }

                getSettings();
            }
            getSettings();
            // Re-arms the timer after every result, whether it succeeded or failed.
            scheduleNextSync();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            syncIfNeeded();
        }
    };

    /**
     * Setting the retry flag makes the next delay use the 30-minute retry interval. Stamping the
     * completion date measures that delay from now rather than from the last real sync.
     */
    private void markSyncSkipped() {
        SyncPrefs.setRetryRequested(true);
        SyncPrefs.setLastSyncCompleteDate(System.currentTimeMillis());
        scheduleNextSync();
    }

    private void syncIfNeeded() {
        Context context = getApplicationContext();

        // When a sync is already running this does nothing and schedules nothing; the worker's
        // finally block re-arms the timer instead.
        if (!syncing && SyncPrefs.hasAccount() && SyncPrefs.isSyncAutoEnabled()) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                markSyncSkipped();
            } else if (SyncPrefs.isWifiSyncAllowed() && !NetworkUtils.isWifiConnected(context)) {
                markSyncSkipped();
            } else {
                startSync(syncCallback);
            }
        }
    }

    public void scheduleNextSync() {
        // Removing first keeps at most one syncRunnable pending, even though both the callback and
        // the worker's posted task call this method.
        handler.removeCallbacks(syncRunnable);

        if (!executor.isShutdown() && !syncing && SyncPrefs.hasAccount() && SyncPrefs.isSyncAutoEnabled()) {
            boolean isRetryRequested = SyncPrefs.isRetryRequested();
            long interval;
            // 1800000 ms is 30 minutes; otherwise the interval is in seconds and is converted to
            // milliseconds. For example, 3600 s gives 3600000 ms, and a last completion 10 minutes
            // ago gives a delay of 3000000 ms.
            if (isRetryRequested) {
                interval = 1800000;
            } else {
                interval = SyncPrefs.getSyncInterval() * 1000;
            }
            long lastSync = SyncPrefs.getLastSyncCompleteDate();
            long delay = 0;
            // A value of -1 means no recorded completion, so the sync runs at once. A delay below
            // zero means the sync is overdue and becomes 0. A delay above the interval means the
            // stored time lies in the future, and it is also reset to 0.
            if (lastSync != -1) {
                delay = lastSync + interval - System.currentTimeMillis();
                if (delay < 0) {
                    delay = 0;
                }
                if (delay > interval) {
                    delay = 0;
                }
            }
            handler.postDelayed(syncRunnable, delay);
        }
    }

    void startSync(SyncCallback callback) {
        // The flag is set and the pending timer removed before submitting, so a timed run cannot
        // start a second sync in the meantime.
        syncing = true;
        handler.removeCallbacks(syncRunnable);
        clearReceivers();
        final CallbackHolder callbackHolder = new CallbackHolder(callback);
        executor.submit(new Callable() {
            public SyncError call() {
                SyncError result = null;
                try {
                    result = SyncRunner.runSync();
                } catch (Exception e) {
                    Logger.logErrorWithCause(AtokSyncService.class.getSimpleName(), "synchronize() was failed.", e);
                } finally {
                    // The flag is cleared before delivery, so scheduleNextSync called from the
                    // callback sees syncing as false and can arm the timer.
                    syncing = false;

                    if (result == null) {
                        // A throwing or null-returning runner still produces a result, so
                        // isSuccess and delivery never get null.
                        result = SyncError.create(4);
                    }
                    long now = System.currentTimeMillis();
                    SyncPrefs.setLastSyncCompleteDate(now);
                    if (isSuccess(result)) {
                        SyncPrefs.setLastSyncDate(now);
                    }
                    SyncPrefs.setRetryRequested(false);

                    callbackHolder.deliver(result);

                    // The receivers are notified and the timer re-armed on the handler's thread
                    // rather than on the executor thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyReceivers();
                            scheduleNextSync();
                        }
                    });
                }
                return result;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        executor = Executors.newSingleThreadExecutor();
        // The same conditions are checked again inside scheduleNextSync; this guard just skips the
        // call when sync is off.
        if (SyncPrefs.hasAccount() && SyncPrefs.isSyncAutoEnabled()) {
            scheduleNextSync();
        }
    }

    @Override
    public void onDestroy() {
        // The pending timer is removed and the executor shut down. shutdownNow attempts to
        // interrupt a running sync, and after that the isShutdown check stops any further
        // scheduling.
        handler.removeCallbacks(syncRunnable);
        try {
            executor.shutdownNow();
        } catch (Exception e) {
            Logger.logErrorWithCause(AtokSyncService.class.getSimpleName(), "ExecutorService#shutdownNow() was failed.", e);
        }
        super.onDestroy();
    }
}
