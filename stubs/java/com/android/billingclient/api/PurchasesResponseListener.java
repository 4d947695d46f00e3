package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing library (not served by any registry): the answer to a purchase query.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
