/*
 * Runs sync sign-in, the sync settings screen and the background sync worker against a local
 * SyncNodeServer. Its URL is put into a system property before each test and cleared after.
 * Sign-in goes through the real views and is polled until the activity finishes; then the stored
 * account and the single periodic JobScheduler job are checked. The worker test syncs once while
 * the server is up, then stops it. It calls onHandleWork directly, with a SyncResultReceiver that
 * records what is reported on the main looper.
 */
package com.taltero.mobile.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncRunner;
import com.justsystems.atokmobile.pv.service.R;

import license.SyncNodeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private static final String USER = "user@example.com";
    /**
     * The server URL is put into this system property, which is how these tests point sync at the
     * local server.
     */
    private static final String SERVER_PROPERTY = "sync.server.url";

    private final Context context = RuntimeEnvironment.getApplication();
    private SyncNodeServer server;

    @Before
    public void startServer() throws IOException {
        // A new server is started for each test, so every test begins with one that is listening.
        server = new SyncNodeServer();
        System.setProperty(SERVER_PROPERTY, server.getUrl());
    }

    @After
    public void stopServer() {
        // Runs after every test, including the one that has already stopped the server itself. The
        // property is cleared so no later test picks up this URL.
        server.stop();
        System.clearProperty(SERVER_PROPERTY);
    }

    @Test
    public void signInStoresTheAccountAndSchedulesThePeriodicSync() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(SyncSignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usrid)).setText(USER);
        ((EditText) activity.findViewById(R.id.password)).setText("secret");

        activity.findViewById(R.id.signin).performClick();
        // Up to 500 rounds of 10 ms, about 5 s in all. Sleeping lets the sign-in work on other
        // threads progress, and idling runs what they post to the main thread. The assertTrue
        // after the loop catches a timeout.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        assertEquals(USER, SyncPrefs.getAccount().email);
        assertTrue(SyncPrefs.isSyncAutoEnabled());
        // Exactly one job may be pending, and it must be the periodic one for
        // AtokSyncInvokeJobService.
        List<JobInfo> jobs = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(new ComponentName(context, AtokSyncInvokeJobService.class), jobs.get(0).getService());
        assertTrue(jobs.get(0).isPeriodic());
    }

    @Test
    public void settingsScreenOffersOnlySignInUntilSignedIn() {
        // the screen binds the feed service, which Android would start for it
        Intent bind = new Intent(context, KeywordExpressService.class);
        // The binder for this intent is registered in advance, so the screen's bindService
        // receives a connection under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(context, KeywordExpressService.class),
                Robolectric.buildService(KeywordExpressService.class).create().get().onBind(bind));
        SyncSettingsActivity activity = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        SyncAdvancedPlusSettingsFragment fragment = (SyncAdvancedPlusSettingsFragment)
                activity.getSupportFragmentManager().findFragmentByTag("SyncFragment");

        // Before sign-in, only the sync enable preference is enabled; manual and auto sync stay
        // disabled.
        assertTrue(fragment.findPreference(context.getString(R.string.pref_sync_enable)).isEnabled());
        assertFalse(fragment.findPreference(context.getString(R.string.pref_sync_manual)).isEnabled());
        assertFalse(fragment.findPreference(context.getString(R.string.pref_sync_auto)).isEnabled());
    }

    @Test
    public void theWorkerReportsTheErrorToShowWhenTheServerIsUnreachable() {
        // A sync succeeds first while the server is up, so the error below is caused only by
        // stopping the server.
        assertTrue(SyncRunner.syncNode(USER, "secret").isSuccess());
        server.stop();
        // The anonymous callback can only capture effectively final locals, so it stores the
        // result and the message into the slots of this array.
        final Object[] reported = new Object[2];
        AtokSyncIntentService.SyncResultReceiver receiver = new AtokSyncIntentService.SyncResultReceiver(
                new Handler(Looper.getMainLooper()), new AtokSyncIntentService.SyncResultReceiver.ResultCallback() {
                    @Override
                    public void onResult(AtokSyncIntentService.SyncResult result, SyncError.MessageData messageData) {
                        reported[0] = result;
                        reported[1] = messageData;
                    }
                });
        Intent work = new Intent(context, AtokSyncIntentService.class).putExtra("key_receiver", receiver);

        // onHandleWork is called directly and runs synchronously, without enqueuing. The idle
        // after it delivers what the receiver posts to its main-looper Handler.
        Robolectric.buildService(AtokSyncIntentService.class).create().get().onHandleWork(work);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AtokSyncIntentService.SyncResult.ERROR, reported[0]);
        assertEquals(context.getString(R.string.message_sync_http_error_network),
                ((SyncError.MessageData) reported[1]).message);
        // After the network error, a completion time is stored, while getLastSyncDate still
        // returns -1.
        assertTrue(SyncPrefs.getLastSyncCompleteDate() > 0);
        assertEquals(-1L, SyncPrefs.getLastSyncDate());
    }
}
