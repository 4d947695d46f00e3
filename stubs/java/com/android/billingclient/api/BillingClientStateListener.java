package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library (not served by any registry): connection callbacks.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
