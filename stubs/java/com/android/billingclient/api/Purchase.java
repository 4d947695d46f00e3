package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing library (not served by any registry): one purchase, read from its
 * JSON purchase data. Only the members the app calls.
 */
public class Purchase {
    private final JSONObject data;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        data = new JSONObject(jsonPurchaseInfo);
    }

    public String getPurchaseToken() {
        return data.optString("purchaseToken", null);
    }
}
