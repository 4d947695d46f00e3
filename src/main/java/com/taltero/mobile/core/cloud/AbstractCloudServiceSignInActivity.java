/*
 * Base for settings screens that need a signed-in cloud account. On every resume it checks the
 * sign-in state, shows the subclass's dialog when there is no account, and refreshes the
 * preference states. Returning from the sign-in screen and onServiceReady refresh the states as
 * well.
 */
package com.taltero.mobile.core.cloud;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.PassportThemedPreferenceActivity;

/**
 * Settings screen of a cloud service: it needs a signed-in cloud account. Without one, the
 * subclass's dialog is shown, and startSignIn opens the account sign-in; the preference states are
 * updated when the screen comes back.
 */
public abstract class AbstractCloudServiceSignInActivity extends PassportThemedPreferenceActivity {
    /**
     * The request code that identifies the sign-in screen's result in onActivityResult.
     */
    private static final int REQUEST_SIGN_IN = 1;

    protected abstract int getTitleResId();

    /**
     * The dialog shown while no cloud account is signed in; null shows none.
     */
    protected abstract Dialog createDialog();

    public abstract void updatePreferenceStates();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getTitleResId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the dialog appears again each time the screen comes back
        // without a signed-in account, including after a sign-in that was abandoned.
        if (!CloudPreferences.open(this).isSignedIn()) {
            final Dialog dialog = createDialog();
            if (dialog != null) {
                dialog.show();
            }
        }
        // Runs whether or not an account is signed in, so subclasses must handle both states.
        updatePreferenceStates();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setToolbar(toolbar);
    }

    protected void startSignIn() {
        startActivityForResult(new Intent(this, AtokCloudSignInActivity.class), REQUEST_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the states are refreshed after any return from
        // sign-in.
        if (requestCode == REQUEST_SIGN_IN) {
            updatePreferenceStates();
        }
    }

    /**
     * The cloud service is ready for this screen's settings.
     */
    protected void onServiceReady() {
        updatePreferenceStates();
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void closeActivity() {
        finish();
    }
}
