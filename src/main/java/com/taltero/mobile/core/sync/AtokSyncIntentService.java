/*
 * Runs one synchronization as queued background work, records its outcome in SyncPrefs and reports
 * a coarse result back to whoever asked for it. start() packs an optional ResultReceiver and the
 * auto-sync flag into an intent and enqueues it. onHandleWork then calls synchronize2(), which
 * always returns a non-null SyncError and updates the timestamps, retry flag and job state. It
 * passes that error to sendResult and afterwards starts a cloud upload when CloudConfig allows it.
 * On the caller's side, SyncResultReceiver unpacks the bundle and forwards the result type and
 * message to its callback.
 */
package com.taltero.mobile.core.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.core.app.JobIntentService;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError.MessageData;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncRunner;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.cloud.CloudUploader;
import syncstate.SyncJobState;

public final class AtokSyncIntentService extends JobIntentService {

    private static final String TAG = AtokSyncIntentService.class.getSimpleName();

    /**
     * Keys shared by start(), sendResult() and SyncResultReceiver; the sender and the reader must
     * use the same strings or the values arrive as null.
     */
    private static final String KEY_RECEIVER = "key_receiver";
    private static final String KEY_RESULT = "key_result";
    private static final String KEY_MESSAGE = "key_message";
    private static final String KEY_AUTO_SYNC = "key_auto_sync";

    /**
     * JobIntentService expects every enqueueWork call for this service class to use this same id.
     */
    private static final int JOB_ID = 1000;

    /**
     * Coarse outcome sent to callers; sendResult maps each SyncError onto exactly one of these.
     */
    enum SyncResult {
        SUCCESS,
        ALREADY_UPDATE,
        ERROR
    }

    static class SyncResultReceiver extends ResultReceiver {

        interface ResultCallback {
            void onResult(SyncResult result, MessageData messageData);
        }

        private SyncResultReceiver.ResultCallback callback;

        SyncResultReceiver(Handler handler, SyncResultReceiver.ResultCallback callback) {
            super(handler);
            this.callback = callback;
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {

            // The result was stored with putSerializable, so it is read back generically and cast.
            // The callback fires only when both callback and result are present; messageData may
            // still be null.
            SyncResult result = (SyncResult) resultData.get(KEY_RESULT);
            MessageData messageData = resultData.getParcelable(KEY_MESSAGE);
            if (callback != null && result != null) {
                callback.onResult(result, messageData);
            }
        }
    }

    /**
     * The receiver is optional; when it is null no extra is added, and sendResult later finds
     * nothing and reports nothing.
     */
    public static void start(Context context, ResultReceiver receiver, boolean autoSync) {

        Intent intent = new Intent(context, AtokSyncIntentService.class);
        if (receiver != null) {
            intent.putExtra(KEY_RECEIVER, receiver);
        }
        intent.putExtra(KEY_AUTO_SYNC, autoSync);
        enqueueWork(context, AtokSyncIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SyncError result = synchronize2();
        isSuccess(result);
        sendResult(intent, result);
        // The upload runs only after the result has been sent, so the receiver learns the outcome
        // without waiting for the upload.
        if (CloudConfig.isEnabled(true)) {
            new CloudUploader().upload(null, this);
        }

        stopSelf();
    }

    private void sendResult(Intent intent, SyncError result) {

        ResultReceiver receiver = intent.getParcelableExtra(KEY_RECEIVER);
        if (receiver != null) {
            // ERROR is the default. The (2, 2) test comes first, so that case reports
            // ALREADY_UPDATE even though isSuccess would also accept it; (2, 650) falls through to
            // SUCCESS.
            SyncResult resultType = SyncResult.ERROR;
            if (result.matches(2, 2)) {
                resultType = SyncResult.ALREADY_UPDATE;
            } else if (isSuccess(result)) {
                resultType = SyncResult.SUCCESS;
            }

            MessageData messageData;
            // Auto-sync runs ask the error for message variant 3, and manual runs ask for variant
            // 0.
            if (intent.getBooleanExtra(KEY_AUTO_SYNC, false)) {
                messageData = result.getMessageData(3);
            } else {
                messageData = result.getMessageData(0);
            }
            Bundle resultData = new Bundle();
            resultData.putSerializable(KEY_RESULT, resultType);
            resultData.putParcelable(KEY_MESSAGE, messageData);
            // The result code is not read by SyncResultReceiver; only the bundle carries
            // information.
            receiver.send(0, resultData);
        }
    }

    /**
     * Treats plain success and the (2, 2) and (2, 650) cases as success; this decides whether the
     * last-success date is stamped and which job state is chosen.
     */
    private boolean isSuccess(SyncError result) {
        if (result.isSuccess()) {
            return true;
        } else if (result.matches(2, 2)) {
            return true;
        } else if (result.matches(2, 650)) {
            return true;
        }
        return false;
    }

    private SyncError synchronize2() {
        SyncError result = null;
        try {
            result = SyncRunner.runSyncAdvancedPlus();
        } catch (Exception e) {
            Logger.logErrorWithCause(TAG, "synchronize() was failed.", e);
        } finally {
            // These steps run in finally, so the prefs are updated even when the runner throws. A
            // missing result becomes create(4), so the code below and the caller never see null.
            if (result == null) {
                result = SyncError.create(4);
            }
            // The completion date is stamped on every attempt, but the last-sync date only on
            // success. For example, a thrown exception updates only the completion date and clears
            // the retry flag.
            long now = System.currentTimeMillis();
            SyncPrefs.setLastSyncCompleteDate(now);
            if (isSuccess(result)) {
                SyncPrefs.setLastSyncDate(now);
            }
            SyncPrefs.setRetryRequested(false);

            // Job state changes only when the secondary mode is enabled. It returns to NORMAL
            // after success or when the state was USE_INTERVAL_SINCE_LAST_SUCCESS; otherwise it
            // becomes SYNC_ON_INPUT_VIEW.
            if (CompatUtils.isSecondaryEnabled()) {
                if (isSuccess(result) || SyncPrefs.getJobState() == SyncJobState.USE_INTERVAL_SINCE_LAST_SUCCESS) {
                    SyncPrefs.setJobState(SyncJobState.NORMAL);
                } else {
                    SyncPrefs.setJobState(SyncJobState.SYNC_ON_INPUT_VIEW);
                }
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(TAG, "onDestroy called");
    }
}
