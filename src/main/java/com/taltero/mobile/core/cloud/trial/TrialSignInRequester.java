/*
 * Signs a trial user in through CloudAccountManager's general signIn, with a signed login by mail
 * address in place of the serial login. The shared path then stores the address as the user name,
 * keeps the returned token, turns the cloud service on and posts the result to the callback's
 * handler. The returned Future can cancel the login.
 */
package com.taltero.mobile.core.cloud.trial;

import android.content.Context;

import com.taltero.mobile.core.cloud.AtokCloudSignInActivity;
import com.taltero.mobile.core.cloud.CloudAccountManager;
import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.cloud.SignInResult;

import java.util.concurrent.Future;

import app.cloud.auth.TokenClient;

/**
 * Signs a trial user in to the cloud service by mail address: the token service's signed login
 * (signed by the app, as the trial has no password of its own), stored as the cloud sign-in stores
 * it.
 */
public final class TrialSignInRequester {

    public Future<SignInResult> requestSignIn(final String address, final String password,
            final AtokCloudSignInActivity.SignInCallback callback, Context context) {
        return CloudAccountManager.getInstance(context).signIn(address, () -> new TokenClient(
                CloudConfig.createClients().getPrimary()).loginSigned(address, password), callback);
    }
}
