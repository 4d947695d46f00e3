/*
 * Drives the cloud settings and sign-in screens against a local CloudServer. Each test starts the
 * server with one account and points CloudConfig at its URL through a system property. Afterwards
 * it stops the server, clears the property and resets the CloudTokenManager instance so no token
 * carries over. signIn fills the form and polls the main looper until the activity finishes or a
 * toast appears, which covers both success and failure.
 */
package com.taltero.mobile.core.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.nantokadic.NantokaDicSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AtokCloudSettingActivityTest {
    private static final String USER = "user01";

    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer server;

    @Before
    public void startServer() throws IOException {
        server = new CloudServer();
        server.addAccount(USER, "secret");
        System.setProperty(CloudConfig.SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(CloudConfig.SERVER_PROPERTY);
        CloudTokenManager.resetInstance();
    }

    private static Activity signIn(Intent intent, String password) throws InterruptedException {
        Activity signIn = Robolectric.buildActivity(AtokCloudSignInActivity.class, intent).setup().get();
        ((EditText) signIn.findViewById(R.id.usrid)).setText(USER);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signin).performClick();
        // Up to 500 rounds of 10 ms; the loop ends early on finish (success) or on a toast
        // (error), and each caller asserts which one happened.
        for (int i = 0; i < 500 && !signIn.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return signIn;
    }

    @Test
    public void switchingTheCloudOnSignsInAndShowsTheAccount() throws InterruptedException {
        AtokCloudSettingActivity settings = Robolectric.buildActivity(AtokCloudSettingActivity.class).setup().get();
        SwitchCompat enable = settings.findViewById(R.id.enableSwitch);
        assertFalse(enable.isChecked());

        // Turning the switch on starts the sign-in screen rather than enabling the cloud at once.
        // Robolectric does not route the sign-in result back, so receiveResult hands it over.
        enable.setChecked(true);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(AtokCloudSignInActivity.class.getName(), started.getComponent().getClassName());
        Activity signIn = signIn(started, "secret");
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, null);

        // After the OK result the switch stays on, the account summary shows the user id, and the
        // stored preferences report the cloud enabled.
        assertTrue(enable.isChecked());
        assertEquals(USER, settings.findPreference(settings.getString(R.string.pref_cloud_account)).getSummary());
        assertTrue(CloudPreferences.open(context).isCloudEnabled());
    }

    @Test
    public void prefixDictionarySettingsOpenFromTheCloudSettings() {
        AtokCloudSettingActivity settings = Robolectric.buildActivity(AtokCloudSettingActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // The entry is found by its title, and onItemClick on the screen runs the same
            // handling as a tap on that row.
            if (settings.getString(R.string.nantokadic_title).contentEquals(screen.getPreference(i).getTitle())) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        Intent started = shadowOf(settings).getNextStartedActivity();
        // resolveActivity checks that the target is declared in the manifest, not only named in
        // the intent.
        assertNotNull(context.getPackageManager().resolveActivity(started, 0));
        assertEquals(NantokaDicSettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void anUnknownPasswordShowsTheAccountErrorAndStoresNothing() throws InterruptedException {
        Activity signIn = signIn(new Intent(context, AtokCloudSignInActivity.class), "wrong");

        // A wrong password keeps the sign-in screen open, shows the account error toast and stores
        // no signed-in state.
        assertFalse(signIn.isFinishing());
        assertEquals(context.getString(R.string.cloud_activate_message_error_account_error),
                ShadowToast.getTextOfLatestToast());
        assertFalse(CloudPreferences.open(context).isSignedIn());
    }
}
