/*
 * Cloud sign-in screen on the shared account sign-in base. validateCredentials and performSignIn,
 * overrides of the base class, take the user id and password; the second hands them, with the
 * license serial, to CloudAccountManager, which runs the login on its background thread. The
 * result comes back through signInCallback on the handler made in onCreate, that is on the main
 * thread. There the progress is dismissed, and the screen either closes or shows the error for the
 * code. signInFuture holds the running sign-in so that onDestroy can cancel it.
 */
package com.taltero.mobile.core.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.taltero.mobile.core.common.JustAccountSignInActivity;
import com.taltero.mobile.core.lma.LicenseManager;
import com.justsystems.atokmobile.pv.service.R;

import java.util.concurrent.Future;

import app.cloud.auth.TokenUtils;

/**
 * Cloud account sign-in: user id and password go to the token service; on success the account is
 * stored and the screen closes with RESULT_OK.
 */
public class AtokCloudSignInActivity extends JustAccountSignInActivity {

    /**
     * Hears the end of a sign-in, on the handler it gives.
     */
    public interface SignInCallback {
        Handler getHandler();

        void onSignInFinished(SignInResult signInResult);
    }

    private Handler handler;
    /**
     * Non-null only while a sign-in runs; cleared when its result arrives.
     */
    private Future<SignInResult> signInFuture;

    private final SignInCallback signInCallback = new SignInCallback() {
        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onSignInFinished(SignInResult signInResult) {
            // Cleared first, so that onDestroy does not cancel a sign-in that has already
            // finished.
            signInFuture = null;
            dismissProgress();
            // The result can arrive after the screen is gone, because the background login is not
            // tied to the activity; then only the progress is dismissed.
            if (isActivityDestroyed()) {
                return;
            }
            if (signInResult.isSuccess()) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // The message is chosen by the token utilities from the failed result code.
                Toast.makeText(AtokCloudSignInActivity.this,
                        TokenUtils.getActivateErrorMessage(AtokCloudSignInActivity.this, signInResult.resultCode),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so the handler exists before any base-class code runs;
        // made on the main thread, it posts to that thread.
        handler = new Handler();
        super.onCreate(savedInstanceState);
        setTitle(R.string.cloud_activate_title);
    }

    @Override
    protected String getSavedUserId() {
        // The stored user name, or an empty string when none was ever stored.
        return CloudPreferences.open(this).getUserName();
    }

    /**
     * The token service takes ASCII ids and passwords only.
     */
    @Override
    protected boolean validateCredentials(String userId, String password) {
        if (TokenUtils.isAsciiOnly(userId) && TokenUtils.isAsciiOnly(password)) {
            return true;
        }
        // Shows the token utilities' message for code 11 and stops the sign-in before anything is
        // sent.
        Toast.makeText(this, TokenUtils.getActivateErrorMessage(this, 11), Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    protected void performSignIn(String userId, String password) {
        showProgress(getString(R.string.cloud_activate_message_signing_in));
        // A null serial is sent as an empty string by the account manager.
        final String serial = LicenseManager.getInstance(this).getSerialNo(false);
        signInFuture = CloudAccountManager.getInstance(this).signIn(userId, password, serial, signInCallback);
    }

    @Override
    protected void onDestroy() {
        if (signInFuture != null) {
            // Interrupts the background login; if the login had already finished, its result may
            // still be posted.
            signInFuture.cancel(true);
        }
        super.onDestroy();
    }
}
