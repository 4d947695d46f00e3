/*
 * Records what the screen hears and what background tasks post: the listener counts setup
 * callbacks, and the handler copies each message into answer. Each test starts the refusing
 * licence server first. Afterwards it stops the server and clears test purchases, so no test sees
 * another's state. Tasks post from their own thread, so awaitAnswer polls the main looper until a
 * message arrives.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.billingclient.api.BillingClient;
import com.taltero.mobile.core.lma.LicenseUtils;
import com.taltero.mobile.core.lma.RefusingLicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The billing layer's rules that the screens rest on: when a screen is told the store is ready,
 * and how a purchase token's check ends against the refusing licence-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {
    private Context context;
    private RefusingLicenseServer server;
    private int setups;
    private Message answer;

    private final BillingListener screen = new BillingListener() {
        @Override
        public void onBillingSetupFinished() {
            setups++;
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles msg once handleMessage returns.
            answer = Message.obtain(msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = RefusingLicenseServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        BillingClient.clearTestPurchases();
    }

    @Test
    public void screenIsToldOnceConnectedAndWhenItAsksAgain() {
        BillingClientManager billing = new BillingClientManager(context, screen);
        billing.setHandler(handler);
        // Draining the main looper lets the connection callback run; exactly one setup report is
        // expected after construction.
        idle();
        assertEquals(1, setups);
        assertTrue(billing.isReady());

        // The tutorial's "new contract" asks again once connected: the screen is told at once.
        billing.startConnection(true, handler);
        idle();
        assertEquals(2, setups);

        billing.endConnection();
        assertFalse(billing.isReady());
    }

    @Test
    public void licenceCheckOfAPurchaseTokenIsRefused() throws Exception {
        new LicenseCheckTask(context, handler, BillingClientHolder.getInstance(), 3, false)
                .execute(BillingConstants.getProductId(), "token-1");
        awaitAnswer();
        assertEquals(3, answer.what);
        // The expected codes are written as longs above Integer.MAX_VALUE, so they are cast to
        // compare with the int bit pattern in arg1.
        assertEquals((int) 2147766536L, answer.arg1);
        assertNull(answer.obj);
        assertEquals(Arrays.asList("/lma/purchase_license"), server.calls());
    }

    @Test
    public void withNoLicenceServerTheCheckFailsAsANetworkError() throws Exception {
        // With the server property cleared, the task has no server address and must end with the
        // network-error result.
        System.clearProperty(LicenseUtils.SERVER_PROPERTY);
        new PurchaseTokenTask(context, handler, BillingClientHolder.getInstance(), 1)
                .execute(BillingConstants.getProductId(), "token-1");
        awaitAnswer();
        assertEquals(1, answer.what);
        assertEquals((int) 2147766273L, answer.arg1);
        assertNull(answer.obj);
    }

    private void awaitAnswer() throws InterruptedException {
        answer = null;
        // Up to 200 rounds of 25 ms, about five seconds, before the assertion fails.
        for (int i = 0; i < 200 && answer == null; i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("no answer posted", answer != null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
