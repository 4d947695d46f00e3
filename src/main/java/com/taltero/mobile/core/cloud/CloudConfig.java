/*
 * Decides whether cloud features run and builds the service clients. isEnabled reads the stored
 * account and, with requireDicSync, also the prefix dictionary switch. createClients builds fresh
 * endpoints on every call and reads the server property each time, so a change to the property
 * applies to the next client made.
 */
package com.taltero.mobile.core.cloud;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;

import app.cloud.auth.EndpointConfig;
import app.cloud.auth.ServiceClients;
import app.cloud.auth.TokenUtils;

/**
 * Where the cloud services are and whether they are in use. The hosts are TokenUtils' unless the
 * system property "cloud.server" names a server (e.g. "http://127.0.0.1:8080"), which then serves
 * the token, search and web-dictionary calls alike.
 */
public final class CloudConfig {
    public static final String SERVER_PROPERTY = "cloud.server";

    private CloudConfig() {
    }

    /**
     * Whether the cloud service is on for a signed-in account; with requireDicSync, also whether
     * a cloud dictionary is to be kept in sync.
     */
    public static boolean isEnabled(boolean requireDicSync) {
        final Context context = BaseAtok.getContext();
        final CloudPreferences prefs = CloudPreferences.open(context);
        // Off when the flag is off, or when the account lacks a user name or a session token.
        if (!prefs.isCloudEnabled() || !prefs.isSignedIn()) {
            return false;
        }
        // Example: signed in with the flag on, isEnabled(false) is true, and isEnabled(true) is
        // true only while the prefix dictionary is enabled.
        return !requireDicSync || CloudAccountManager.getInstance(context).isDicSyncEnabled();
    }

    static EndpointConfig endpoint(String defaultHost) {
        final String url = System.getProperty(SERVER_PROPERTY);
        if (url == null || url.length() == 0) {
            // No override: the given host, over https.
            return new EndpointConfig(defaultHost, true);
        }
        final int start = url.indexOf("//");
        return new EndpointConfig(start < 0 ? url : url.substring(start + 2), url.startsWith("https:"));
    }

    /**
     * The token and search service (primary) and the web dictionary (secondary).
     */
    public static ServiceClients createClients() {
        return new ServiceClients(endpoint(TokenUtils.getApiHost()), endpoint(TokenUtils.getWebdicHost()));
    }
}
