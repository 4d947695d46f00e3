/*
 * Runs cloud logins on one shared background thread and, on success, records the account. The
 * serial overload builds a TokenClient login for the primary service and passes it as a Callable
 * to the general signIn; the trial sign-in uses that same method with its own login. The general
 * signIn calls the login and wraps the response code in a SignInResult. On code 0 it writes the
 * user, session token and enabled flag to CloudPreferences and replaces the CloudTokenManager
 * holder with one holding the new token. It then posts the result to the callback's handler.
 */
package com.taltero.mobile.core.cloud;

import android.content.Context;
import android.os.Handler;

import com.taltero.mobile.core.nantokadic.NantokaDicPrefs;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.cloud.auth.LicenseTime;
import app.cloud.auth.TokenClient;
import net.ServerResponse;

/**
 * Signs the cloud account in through the token service and keeps it in CloudPreferences.
 */
public final class CloudAccountManager {
    /**
     * One thread for all instances, so sign-ins run one after another in the order they are
     * submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;

    private CloudAccountManager(Context context) {
        // Only the application context is kept, so a passed activity is not kept alive by a
        // running sign-in.
        this.context = context.getApplicationContext();
    }

    public static CloudAccountManager getInstance(Context context) {
        // A new instance on every call; the executor is all they share.
        return new CloudAccountManager(context);
    }

    /**
     * The cloud dictionary is kept in sync while the prefix dictionary, a cloud dictionary, is on.
     */
    public boolean isDicSyncEnabled() {
        return NantokaDicPrefs.from(context).isEnabled();
    }

    /**
     * Signs in in the background with the account's serial.
     */
    public Future<SignInResult> signIn(final String userId, final String password, final String serial,
            final AtokCloudSignInActivity.SignInCallback callback) {
        // A null serial goes to the service as an empty string.
        return signIn(userId, () -> new TokenClient(CloudConfig.createClients().getPrimary())
                .loginBySerial(userId, password, serial == null ? "" : serial), callback);
    }

    /**
     * Runs the login in the background. On success the account, its session token and the cloud
     * service are stored; the result goes to the callback on its handler.
     */
    public Future<SignInResult> signIn(final String userName, final Callable<ServerResponse> login,
            final AtokCloudSignInActivity.SignInCallback callback) {
        return EXECUTOR.submit(new Callable<SignInResult>() {
            @Override
            public SignInResult call() throws Exception {
                // Runs on the executor thread, so the login may block on the network.
                final ServerResponse response = login.call();
                final SignInResult result = new SignInResult(((Integer) response.code).intValue());
                if (result.isSuccess()) {
                    final LicenseTime token = (LicenseTime) response.value;
                    // The preferences are committed before the token holder is replaced, so a
                    // renewal that reads them sees the new account.
                    CloudPreferences.open(context).edit().setUserName(userName)
                            .setSessionToken(token.getToken()).setCloudEnabled(true).commit();
                    // resetInstance drops the old holder along with any token of a previous
                    // account; the fresh holder gets the login's token, so the first cloud call
                    // needs no renewal.
                    CloudTokenManager.resetInstance();
                    CloudTokenManager.getInstance(context).setToken(token);
                }
                final Handler handler = callback.getHandler();
                // The callback runs on the handler's thread, never on the executor; the same
                // result is also returned through the Future.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSignInFinished(result);
                    }
                });
                return result;
            }
        });
    }
}
