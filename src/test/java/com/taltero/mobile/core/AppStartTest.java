/*
 * Checks that ShowImePickerActivity, started with a notification id, cancels that notification and
 * finishes during setup. Notification 5 is posted first and the manager is checked to hold exactly
 * one. That way the later count of zero shows the activity removed it, not that none existed.
 */
package com.taltero.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.taltero.mobile.core.common.ShowImePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void imePickerScreenClosesItsNotificationAndFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(5, new Notification.Builder(context).setSmallIcon(android.R.drawable.ic_dialog_info).build());
        assertEquals(1, Shadows.shadowOf(nm).size());

        // The id passed here must match the one posted above for the cancel to show in the count.
        Intent intent = ShowImePickerActivity.createIntent(context, 5);
        ActivityController<ShowImePickerActivity> controller =
                Robolectric.buildActivity(ShowImePickerActivity.class, intent).setup();

        assertTrue(controller.get().isFinishing());
        assertEquals(0, Shadows.shadowOf(nm).size());
    }
}
