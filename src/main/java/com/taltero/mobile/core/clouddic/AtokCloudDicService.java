/*
 * Bound or started service that sends the prefix dictionary's state to the cloud. A start command
 * and startSync both queue sync on the one background executor, so syncs never overlap. sync gets
 * a token from CloudTokenManager and builds a JSON body of the enabled flag and the prefix list.
 * It posts that body, with the token as an X-Token header, to the primary service's /dic/nantoka
 * path and turns the response code into a DicSyncResult. acquireGenre and releaseGenre keep a
 * single-holder lock on a genre; disconnect releases it and can clear the session.
 */
package com.taltero.mobile.core.clouddic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.cloud.CloudPreferences;
import com.taltero.mobile.core.cloud.CloudTokenManager;
import com.taltero.mobile.core.clouddic.sync.DicSyncResult;
import com.taltero.mobile.core.nantokadic.NantokaDicPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.cloud.auth.HttpRequestHelper;
import http.ApiRequest;
import net.ServerResponse;

/**
 * Keeps the cloud dictionaries of the account in sync: a sync sends the prefix dictionary's
 * settings to the cloud dictionary server. A genre (one cloud dictionary) is edited by one holder
 * at a time, who acquires its token first. A start command syncs in the background.
 */
public final class AtokCloudDicService extends Service {

    /**
     * Lets a component bound in the same process call the service directly.
     */
    public final class LocalBinder extends Binder {
        public AtokCloudDicService getService() {
            return AtokCloudDicService.this;
        }
    }

    /**
     * Hears the end of a sync, on the handler it gives.
     */
    public interface DicSyncCallback {
        Handler getHandler();

        void onSyncFinished(DicSyncResult syncResult);
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Single thread: started and requested syncs run one at a time in submission order, and sync
     * itself may block on the network.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The genre now held, or null when none is held.
     */
    private Integer heldGenre;
    /**
     * Counts acquisitions over the service's life, so each token differs, even for the same genre.
     */
    private int genreCount;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The intent is not read. Each start command queues one sync and then stops the service
        // under its own startId, so a later start keeps the service running.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                sync();
                stopSelf(startId);
            }
        });
        // Not restarted if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Syncs already queued still run; new submissions are refused after this.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * The genre's token, or null while another holder has it.
     */
    public synchronized String acquireGenre(int genreId) {
        // Any holder blocks every genre, the same one included: a second acquireGenre(3) before
        // releaseGenre returns null.
        if (heldGenre != null) {
            return null;
        }
        heldGenre = genreId;
        // Example: the first acquireGenre(3) returns "3:1", and after a release acquireGenre(5)
        // returns "5:2".
        return genreId + ":" + (++genreCount);
    }

    public synchronized void releaseGenre() {
        // Frees whichever genre is held; any caller can release, whether or not it holds a token.
        heldGenre = null;
    }

    /**
     * Ends the account's connection; with clearSession the cloud session has to be signed in
     * again.
     */
    public void disconnect(boolean clearSession) {
        // The genre is released even without clearSession.
        releaseGenre();
        if (clearSession) {
            // With the session token gone, getToken returns null, so later syncs fail until a new
            // sign-in.
            CloudPreferences.open(this).edit().getSessionToken().clear();
        }
    }

    public Future<DicSyncResult> startSync(final DicSyncCallback callback) {
        return executor.submit(new Callable<DicSyncResult>() {
            @Override
            public DicSyncResult call() {
                final DicSyncResult result = sync();
                // Without a callback, the result is only available from the Future.
                if (callback != null) {
                    callback.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSyncFinished(result);
                        }
                    });
                }
                return result;
            }
        });
    }

    DicSyncResult sync() {
        // Runs on the executor thread and may renew the token over the network.
        final String token = CloudTokenManager.getInstance(this).getToken();
        if (token == null) {
            // No token, because no account is signed in or the renewal failed: code 13, and no
            // request is sent.
            return new DicSyncResult(13);
        }
        final NantokaDicPrefs prefs = NantokaDicPrefs.from(this);
        final JSONObject body = new JSONObject();
        try {
            body.put("enabled", prefs.isEnabled());
            body.put("prefixes", new JSONArray(prefs.getPrefixes()));
        } catch (JSONException e) {
            // Code 6 when the JSON body cannot be built; nothing is sent.
            return new DicSyncResult(6);
        }
        final ApiRequest client = CloudConfig.createClients().getPrimary();
        final ArrayList headers = new ArrayList();
        headers.add("X-Token: " + token);
        final ServerResponse response = HttpRequestHelper.execute(client, headers, body.toString(),
                "/dic/nantoka", 2, 6);
        // The server's response code becomes the result, where 0 is success.
        return new DicSyncResult(((Integer) response.code).intValue());
    }
}
