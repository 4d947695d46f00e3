package com.taltero.mobile.core.cloud.trial;

import android.content.Context;
import android.os.Handler;

import com.taltero.mobile.core.cloud.AtokCloudSignInActivity;
import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.cloud.CloudPreferences;
import com.taltero.mobile.core.cloud.CloudTokenManager;
import com.taltero.mobile.core.cloud.SignInResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.cloud.auth.LicenseTime;
import app.cloud.auth.TokenClient;
import net.ServerResponse;

/**
 * Signs a trial user in to the cloud service by mail address: the token service's signed login
 * (signed by the app, as the trial has no password of its own), in the background. On success the
 * account is stored as the cloud sign-in stores it; the result goes to the callback on its handler.
 */
public final class TrialSignInRequester {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public Future<SignInResult> requestSignIn(final String address, final String password,
            final AtokCloudSignInActivity.SignInCallback callback, Context context) {
        final Context appContext = context.getApplicationContext();
        return EXECUTOR.submit(new Callable<SignInResult>() {
            @Override
            public SignInResult call() {
                final ServerResponse response = new TokenClient(CloudConfig.createClients().getPrimary())
                        .loginSigned(address, password);
                final SignInResult result = new SignInResult(((Integer) response.code).intValue());
                if (result.isSuccess()) {
                    final LicenseTime token = (LicenseTime) response.value;
                    CloudPreferences.open(appContext).edit().setUserName(address)
                            .setSessionToken(token.getToken()).setCloudEnabled(true).commit();
                    CloudTokenManager.resetInstance();
                    CloudTokenManager.getInstance(appContext).setToken(token);
                }
                final Handler handler = callback.getHandler();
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
