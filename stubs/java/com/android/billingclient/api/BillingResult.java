package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library (not served by any registry): the outcome of a billing call.
 * Only the members the app calls.
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
