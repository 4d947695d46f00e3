/*
 * An immutable pair of email and session handed out by SyncPrefs; NodeSyncer.connect treats an
 * empty session as no account.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

/**
 * The signed-in sync account: its mail address and the session the server gave at sign-in.
 */
public final class SyncAccount {
    public final String email;
    public final String session;

    SyncAccount(String email, String session) {
        this.email = email;
        this.session = session;
    }
}
