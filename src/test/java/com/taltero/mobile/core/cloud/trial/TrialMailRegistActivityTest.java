package com.taltero.mobile.core.cloud.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.cloud.CloudServer;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import trial.TrialPeriod;

/**
 * The trial's mail registration against the cloud stand-in, which knows no trial user.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialMailRegistActivityTest {
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        System.setProperty(CloudConfig.SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(CloudConfig.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void refusedRegistrationStartsNoTrial() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The cloud dictionary service answers the screen's binding with its own binder.
        AtokCloudDicService dicService = Robolectric.setupService(AtokCloudDicService.class);
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AtokCloudDicService.class),
                dicService.onBind(new Intent(context, AtokCloudDicService.class)));
        TrialMailRegistActivity activity = Robolectric.setupActivity(TrialMailRegistActivity.class);
        ((EditText) activity.findViewById(R.id.trial_userid)).setText("user@example.com");
        activity.findViewById(R.id.trialSignin).performClick();

        assertEquals(context.getString(R.string.trial_input_message_error_network_connect), awaitAlertMessage());
        assertFalse(TrialPeriod.isUsingTrial(context));
    }

    private String awaitAlertMessage() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no alert shown: " + ShadowDialog.getLatestDialog());
    }
}
