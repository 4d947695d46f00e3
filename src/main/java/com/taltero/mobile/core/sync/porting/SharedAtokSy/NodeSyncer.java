/*
 * Owns one SyncConnection built from a system property and the app cache directory. connect()
 * reuses the session stored in SyncPrefs, while sync() signs in with credentials and stores the
 * new session on success. connect() can therefore only pass after a successful sync() or with a
 * previously saved account. Both return the connection's status as a server-kind SyncError, where
 * 1 is success.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.BaseAtok;

import license.SyncConnection;

/**
 * Opens the connection to the sync node store for the signed-in account. The store's address is
 * the setting {@link #SERVER_PROPERTY}.
 */
final class NodeSyncer {
    static final String SERVER_PROPERTY = "sync.server.url";

    private final SyncConnection connection;

    NodeSyncer() {
        this.connection = new SyncConnection(System.getProperty(SERVER_PROPERTY, ""),
                BaseAtok.getContext().getCacheDir());
    }

    SyncConnection getConnection() {
        return connection;
    }

    /** Connects with the stored account's session; no account is an auth error. */
    SyncError connect() {
        SyncAccount account = SyncPrefs.getAccount();
        // An empty stored session returns server code 4 without calling open.
        if (account.session.length() == 0) {
            return SyncError.of(4);
        }
        return SyncError.of(connection.open(account.session));
    }

    /** Signs the account in and stores it with its session. */
    SyncError sync(String user, String password) {
        SyncError result = SyncError.of(connection.signIn(user, password));
        // Only a successful sign-in overwrites the stored account, so a failed attempt keeps the
        // old session.
        if (result.isSuccess()) {
            SyncPrefs.saveAccount(user, connection.getSession(), user);
        }
        return result;
    }
}
