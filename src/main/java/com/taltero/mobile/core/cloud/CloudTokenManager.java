/*
 * Keeps one process-wide holder of the current cloud token. Sign-in sets the token directly.
 * getToken hands out the cached token while it is valid; otherwise it logs in again with the
 * stored user name and session token and caches the new token. resetInstance discards the holder,
 * so the next getInstance starts empty and the next getToken renews.
 */
package com.taltero.mobile.core.cloud;

import android.content.Context;

import app.cloud.auth.LicenseTime;
import app.cloud.auth.TokenClient;
import net.ServerResponse;

/**
 * Holds the token that the cloud calls carry. It is renewed through the token service from the
 * stored session token when it has run out; resetInstance drops it (sign-out, account change).
 */
public final class CloudTokenManager {
    private static CloudTokenManager instance;

    private final Context context;
    private LicenseTime token;

    private CloudTokenManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context decides the holder, and only its application context is kept.
     */
    public static synchronized CloudTokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new CloudTokenManager(context);
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Sets the token given at sign-in.
     */
    public synchronized void setToken(LicenseTime token) {
        this.token = token;
    }

    /**
     * The valid token, or null when no account is signed in or the renewal failed. Runs the
     * network call when renewing, so not on the main thread.
     */
    public synchronized String getToken() {
        // The current time is passed in whole seconds.
        if (token != null && token.isValidAt(System.currentTimeMillis() / 1000L)) {
            return token.getToken();
        }
        final CloudPreferences prefs = CloudPreferences.open(context);
        if (!prefs.isSignedIn()) {
            return null;
        }
        // The method is synchronized, so concurrent callers wait for this one renewal instead of
        // each logging in.
        final ServerResponse result = new TokenClient(CloudConfig.createClients().getPrimary())
                .login(prefs.getUserName(), prefs.getSessionToken());
        // Any non-zero code leaves the expired token in place, so the next call tries again.
        if (((Integer) result.code).intValue() != 0) {
            return null;
        }
        token = (LicenseTime) result.value;
        return token.getToken();
    }
}
