/*
 * Drives the licence activation wizard under Robolectric against a RefusingLicenseServer and
 * checks each refused path. It checks that the wizard shows the right alert, reaches only the
 * expected server paths and leaves no licence behind. setUp starts the server and allows use
 * before any activity is built, and tearDown stops the server after every test. Each test clicks
 * through the wizard's layouts and then reads the alert. When the answer comes from a request,
 * awaitAlertMessage sleeps and idles the main looper until the alert opens; alertMessage reads the
 * text of the newest dialog.
 */
package com.taltero.mobile.core.lma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.ViewFinder;
import com.taltero.mobile.core.common.AllowUsePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

/**
 * The activation wizard against the refusing licence-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivateLicenseActivityTest {
    private RefusingLicenseServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The second test clears LicenseUtils.SERVER_PROPERTY after this start, and then expects
        // server.calls() to stay empty, so this server is reached only while that property is left
        // in place.
        server = RefusingLicenseServer.start();
        context = RuntimeEnvironment.getApplication();
        // Set in every test because Robolectric gives each test a fresh application and preference
        // store.
        AllowUsePrefs.setAllowUse(context, true);
    }

    @After
    public void tearDown() {
        // Runs after failed tests too, so no server outlives its test.
        server.stop();
    }

    @Test
    public void serialStepShowsTheServersRefusal() throws Exception {
        ActivateLicenseActivity activity = Robolectric.setupActivity(ActivateLicenseActivity.class);
        // currentLayout holds the layout resource id of the step on screen; the wizard opens on
        // the sign-in step.
        assertEquals(R.layout.lma_activate_signin_step1, activity.currentLayout);

        // The serial link switches to the serial step, where two serial fields and a register key
        // are filled before Next.
        activity.findViewById(R.id.activate_serial_link).performClick();
        assertEquals(R.layout.lma_activate_step1, activity.currentLayout);
        ((EditText) activity.findViewById(R.id.lma_serial1)).setText("6291000806");
        ((EditText) activity.findViewById(R.id.lma_serial2)).setText("12345678");
        ((EditText) activity.findViewById(R.id.lma_registerkey)).setText("ABCD");
        // The request runs off the main looper, so the alert appears only after awaitAlertMessage
        // has idled and waited.
        activity.findViewById(R.id.lma_btn_next).performClick();

        assertEquals(context.getString(R.string.lma_error_message_bad_serial), awaitAlertMessage());
        // Exactly one request, to the test-activation path: after the refusal the wizard sends
        // nothing further.
        assertEquals(Collections.singletonList("/lma/test_activate"), server.calls());
        // A refusal keeps the user on the serial step, with no licence state and no passport.lic
        // in the files directory.
        assertEquals(R.layout.lma_activate_step1, activity.currentLayout);
        LicenseManager manager = LicenseManager.getInstance(context);
        assertFalse(manager.isActivated());
        assertFalse(manager.isComplete());
        assertFalse(new File(context.getFilesDir(), "passport.lic").exists());
    }

    @Test
    public void serialStepWithoutServerShowsTheNetworkError() throws Exception {
        // With the property cleared, the request cannot reach the started server, so it fails as a
        // network error and the server records no call.
        System.clearProperty(LicenseUtils.SERVER_PROPERTY);
        ActivateLicenseActivity activity = Robolectric.setupActivity(ActivateLicenseActivity.class);
        activity.findViewById(R.id.activate_serial_link).performClick();
        ((EditText) activity.findViewById(R.id.lma_serial1)).setText("6291000806");
        ((EditText) activity.findViewById(R.id.lma_serial2)).setText("12345678");
        ((EditText) activity.findViewById(R.id.lma_registerkey)).setText("ABCD");
        activity.findViewById(R.id.lma_btn_next).performClick();

        awaitAlertMessage();
        // The returned text is not used; instead the network message is looked up anywhere in the
        // newest dialog's view tree through ViewFinder.findText.
        assertNotNull(ViewFinder.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                context.getString(R.string.lma_error_message_network)));
        assertTrue(server.calls().isEmpty());
        assertFalse(LicenseManager.getInstance(context).isActivated());
    }

    @Test
    public void emptySerialIsRefusedBeforeAnyCall() {
        ActivateLicenseActivity activity = Robolectric.setupActivity(ActivateLicenseActivity.class);
        activity.findViewById(R.id.activate_serial_link).performClick();
        // Next with every field empty is rejected locally.
        activity.findViewById(R.id.lma_btn_next).performClick();
        // One idle pass is enough here, because the empty-field check shows its alert without
        // waiting on any request.
        shadowOf(Looper.getMainLooper()).idle();

        // Both complaints appear in one message, the serial text first and the key text appended
        // to it.
        assertEquals(context.getString(R.string.lma_check_serial_key_bad_serial)
                + context.getString(R.string.lma_check_serial_key_bad_key), alertMessage());
        assertTrue(server.calls().isEmpty());
    }

    @Test
    public void refusedSignInLeavesTheLicenceUnactivated() throws Exception {
        // The sign-in step is the opening layout, so its user id and password fields are filled
        // directly.
        ActivateLicenseActivity activity = Robolectric.setupActivity(ActivateLicenseActivity.class);
        ((EditText) activity.findViewById(R.id.usrid)).setText("user");
        ((EditText) activity.findViewById(R.id.password)).setText("password");
        activity.findViewById(R.id.lma_btn_next).performClick();

        assertEquals(context.getString(R.string.lma_error_message_justaccount_unauthorize),
                awaitAlertMessage());
        // Only the account check is called; the refused sign-in stops before any activation
        // request and keeps the sign-in layout.
        assertEquals(Collections.singletonList("/account/auth_user"), server.calls());
        assertEquals(R.layout.lma_activate_signin_step1, activity.currentLayout);
        LicenseManager manager = LicenseManager.getInstance(context);
        assertFalse(manager.isActivated());
        assertFalse(manager.isEnabled());
    }

    /**
     * Runs the main looper until the task's answer has opened the wizard's alert.
     */
    private String awaitAlertMessage() throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds: each idle runs what the background
        // request has posted, and the sleep gives that request time.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only an AlertDialog ends the wait; any other dialog keeps the loop polling.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
                return alertMessage();
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no alert shown");
    }

    private String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a showing AlertDialog; its text sits in
        // android.R.id.message of the standard alert layout.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
