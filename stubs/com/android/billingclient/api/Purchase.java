/*
 * Stand-in for Google Play Billing (com.android.billingclient): an owned purchase, read from
 * its JSON (orderId, productId, purchaseToken, purchaseState, purchaseTime, developerPayload)
 * and its signature.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject data;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.data = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return data.optString("orderId", null);
    }

    /**
     * Reads only productId, giving a list holding "" when it is absent; Play Billing also reads a
     * productIds array.
     */
    public List<String> getProducts() {
        return Collections.singletonList(data.optString("productId"));
    }

    public String getPurchaseToken() {
        return data.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return data.optInt("purchaseState");
    }

    public long getPurchaseTime() {
        return data.optLong("purchaseTime");
    }

    public String getDeveloperPayload() {
        return data.optString("developerPayload");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
