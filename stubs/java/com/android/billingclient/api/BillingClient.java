package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing library (not served by any registry; the billing service itself is
 * not rebuilt). It answers unpaid: connecting succeeds and a purchase query returns OK with no
 * purchases. Only a test's own call (addTestPurchase) puts a purchase in its store; no purchase
 * flow runs here, so the purchases-updated listener is never told. Callbacks come on the main
 * thread, as the library's do. Only the members the app calls.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    private static final List<Purchase> purchases = new ArrayList<Purchase>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean ended;

    private BillingClient() {
    }

    /**
     * Test hook: adds a purchase to the store; later queries return it.
     */
    public static void addTestPurchase(Purchase purchase) {
        synchronized (purchases) {
            purchases.add(purchase);
        }
    }

    /**
     * Test hook: empties the store again (unpaid).
     */
    public static void clearTestPurchases() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(final BillingClientStateListener listener) {
        ended = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ended) {
                    connected = true;
                    listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
                }
            }
        });
    }

    public void endConnection() {
        ended = true;
        connected = false;
    }

    public void queryPurchasesAsync(String productType, final PurchasesResponseListener listener) {
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        final List<Purchase> found = new ArrayList<Purchase>();
        if (connected && ProductType.SUBS.equals(productType)) {
            synchronized (purchases) {
                found.addAll(purchases);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(code), found);
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient();
        }
    }
}
