/*
 * Adds a store connection to the base control panel that lives as long as the activity: it is
 * created in onCreate and ended in onDestroy.
 */
package com.justsystems.atokmobile.pv.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.taltero.mobile.core.tutorial.TutorialNewContractActivity;

import billing.BillingClientManager;

/**
 * The settings control panel in the app's own package. It holds the store connection that the
 * panel's purchase entries use while it is open.
 */
public class AtokControlPanel extends BaseAtokControlPanel {
    private PurchaseHelper purchaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PurchaseHelper has no listener, so the connection starts here but setup and purchase
        // changes notify nobody, and the panel's entries query through the helper.
        purchaseHelper = new PurchaseHelper(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards the case where the helper was never created.
        if (purchaseHelper != null) {
            purchaseHelper.endConnection();
        }
    }

    public PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    /**
     * The store connection (purchase queries) and the purchase itself, which goes through the
     * new-contract screen: it asks the store for the subscription and opens its plan page.
     */
    public static final class PurchaseHelper extends BillingClientManager {
        private final Activity activity;

        PurchaseHelper(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        public void startPurchase(Handler handler) {
            // The new-contract screen is started on the handler's thread rather than the caller's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(new Intent(activity, TutorialNewContractActivity.class));
                }
            });
        }
    }
}
