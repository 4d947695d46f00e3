/*
 * Checks the control panel's subscription entry with and without a purchase recorded on
 * BillingClient, and that the counter settings stay disabled without a passport licence. Test
 * purchases are added through static methods on BillingClient, so tearDown clears them after every
 * test.
 */
package com.taltero.mobile.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.Preference;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.justsystems.atokmobile.pv.service.AtokControlPanel;
import com.justsystems.atokmobile.pv.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billing.BillingClientManager;

/**
 * The control panel's store entries against the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelPurchaseTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
    }

    @Test
    public void subscriptionEntryOpensTheStoresPageForThePurchaseFound() throws Exception {
        AtokControlPanel activity = Robolectric.setupActivity(AtokControlPanel.class);
        // Idles so the panel's fragment transaction has run before the fragment is looked up in
        // content_frame.
        shadowOf(Looper.getMainLooper()).idle();
        ControlPanelFragment panel = (ControlPanelFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Preference entry = panel.findPreference(context.getString(R.string.setting_key_google_play_confirm_purchase));

        // Unpaid: the store's general subscriptions page.
        panel.onPreferenceTreeClick(entry);
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", page.getDataString());

        // With a purchase: this app's subscription.
        BillingClient.addTestPurchase(new Purchase("{\"purchaseToken\":\"token-1\"}", ""));
        panel.onPreferenceTreeClick(entry);
        shadowOf(Looper.getMainLooper()).idle();
        page = shadowOf(activity).getNextStartedActivity();
        // The expected address comes from BillingClientManager.getSubscriptionUrl, so the test
        // follows however that address is built.
        assertEquals(BillingClientManager.getSubscriptionUrl(activity), page.getDataString());

        // Without a passport licence the counter's settings stay closed.
        assertFalse(panel.findPreference(context.getString(R.string.setting_key_passport_counter_settings)).isEnabled());
    }
}
