/*
 * Wraps the private "cloud" shared preferences. Reads go straight to the preferences on each call.
 * Writes go through Editor, whose setters chain and take effect only at commit. SessionToken,
 * reached from an Editor, removes the session token, commits at once and drops the
 * CloudTokenManager holder. An account counts as signed in only while both the user name and the
 * session token are non-empty, so clearing either one signs it out.
 */
package com.taltero.mobile.core.cloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The cloud account as stored in the "cloud" preferences: the signed-in user, the session token
 * the token service gave at sign-in, and whether the cloud service is on.
 */
public final class CloudPreferences {
    private static final String FILE_NAME = "cloud";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_SESSION_TOKEN = "session_token";
    private static final String KEY_CLOUD_ENABLED = "cloud_enabled";

    private final SharedPreferences prefs;

    private CloudPreferences(Context context) {
        // Every instance reads the same file; open makes a new wrapper on each call.
        this.prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static CloudPreferences open(Context context) {
        return new CloudPreferences(context);
    }

    /**
     * Same as open.
     */
    public static CloudPreferences getInstance(Context context) {
        return open(context);
    }

    public String getUserName() {
        // Empty, never null, when no user was stored.
        return prefs.getString(KEY_USER_NAME, "");
    }

    public String getSessionToken() {
        return prefs.getString(KEY_SESSION_TOKEN, "");
    }

    public boolean isSignedIn() {
        // Example: a stored user "a" with no stored token is not signed in.
        return getUserName().length() > 0 && getSessionToken().length() > 0;
    }

    public boolean isCloudEnabled() {
        return prefs.getBoolean(KEY_CLOUD_ENABLED, false);
    }

    /**
     * The prefix dictionary is a cloud dictionary: it needs a signed-in account.
     */
    public boolean isNantokadicAvailable() {
        return isSignedIn();
    }

    /**
     * Each call starts its own editor, and its changes are written only by its own commit.
     */
    public Editor edit() {
        return new Editor(prefs.edit());
    }

    public static final class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor setUserName(String userName) {
            editor.putString(KEY_USER_NAME, userName);
            return this;
        }

        public Editor setSessionToken(String token) {
            editor.putString(KEY_SESSION_TOKEN, token);
            return this;
        }

        public Editor setCloudEnabled(boolean enabled) {
            editor.putBoolean(KEY_CLOUD_ENABLED, enabled);
            return this;
        }

        /**
         * The session token, to be cleared: the account then has to sign in again.
         */
        public SessionToken getSessionToken() {
            // The SessionToken shares this editor, so its clear also commits anything set on this
            // editor before it.
            return new SessionToken(editor);
        }

        public boolean commit() {
            // Writes synchronously and returns whether the write succeeded.
            return editor.commit();
        }
    }

    public static final class SessionToken {
        private final SharedPreferences.Editor editor;

        SessionToken(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public void clear() {
            // Committing before resetInstance means that a holder created afterwards finds no
            // session token, so its getToken returns null.
            editor.remove(KEY_SESSION_TOKEN).commit();
            CloudTokenManager.resetInstance();
        }
    }
}
