package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing library (not served by any registry): told when the purchases change.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
