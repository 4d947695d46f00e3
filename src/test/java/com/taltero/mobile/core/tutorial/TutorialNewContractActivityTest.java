/*
 * Robolectric tests of the new-contract paths against BillingClient's test purchases and a
 * RefusingLicenseServer that records each request path. With no purchase, the new-plan page opens
 * over https and the licence server gets no call. With a purchase, its token is posted to
 * /lma/purchase_token and refused, and an alert shows the bad-serial message with no screen
 * started. Each test gets a fresh server, and teardown stops it and clears the purchases so none
 * carries into the next test.
 */
package com.taltero.mobile.core.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.ViewFinder;
import com.taltero.mobile.core.lma.RefusingLicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The new-contract screens (the start page's "purchase" link and the welcome screen's "new
 * contract") against the billing stand-in and the refusing licence-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialNewContractActivityTest {
    private RefusingLicenseServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = RefusingLicenseServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        // The test purchases are held by BillingClient itself rather than by the test, so they
        // must be cleared here.
        BillingClient.clearTestPurchases();
    }

    @Test
    public void unpaidOpensTheNewPlanPage() {
        TutorialNewContractActivity activity = Robolectric.setupActivity(TutorialNewContractActivity.class);
        // Lets the purchase query answer on the main thread before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(context.getString(R.string.new_plan_for_googlestore_url), next.getDataString());
        assertEquals("https", next.getData().getScheme());
        assertTrue(activity.isFinishing());
        assertTrue(server.calls().isEmpty());
    }

    @Test
    public void purchaseTokenIsRefusedByTheLicenceServer() throws Exception {
        // A purchase whose JSON carries only a purchase token.
        BillingClient.addTestPurchase(new Purchase("{\"purchaseToken\":\"token-1\"}", ""));
        TutorialNewContractActivity activity = Robolectric.setupActivity(TutorialNewContractActivity.class);

        // The refusal arrives after the server call, so the test polls for the alert instead of
        // reading it at once.
        assertEquals(context.getString(R.string.lma_error_message_bad_serial), awaitAlertMessage());
        assertEquals(Collections.singletonList("/lma/purchase_token"), server.calls());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void welcomeScreensNewContractShowsTheNoticeWithItsLinksWhenUnpaid() {
        TutorialTopActivity top = Robolectric.setupActivity(TutorialTopActivity.class);

        top.findViewById(R.id.new_contract).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // ViewFinder.findText finds the view in the dialog that shows this notice text.
        TextView message = (TextView) ViewFinder.findText(dialog.getWindow().getDecorView(),
                context.getString(R.string.passport_end_notice_message_short_for_exists));
        assertEquals(context.getString(R.string.new_plan_for_googlestore_url),
                clickLink(top, message, context.getString(R.string.new_plan_for_googlestore_link)));
        assertEquals(context.getString(R.string.pro_store_page_url),
                clickLink(top, message, context.getString(R.string.open_pro_store_page_link)));
        assertTrue(server.calls().isEmpty());
    }

    /** Clicks the link on this text of the message; the address it opens. */
    private static String clickLink(Activity activity, TextView message, String link) {
        // Uses the first occurrence of the link text and requires exactly one ClickableSpan over
        // it. Clicking that span must start a VIEW intent with an https address.
        Spanned text = (Spanned) message.getText();
        int at = text.toString().indexOf(link);
        assertTrue(link, at >= 0);
        ClickableSpan[] spans = text.getSpans(at, at + link.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(message);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https", next.getData().getScheme());
        return next.getDataString();
    }

    /**
     * Idles the main looper up to 200 times, 25 ms apart (about 5 seconds), and returns the
     * message of the first AlertDialog found showing. Otherwise it fails with an AssertionError.
     */
    private String awaitAlertMessage() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no alert shown");
    }
}
