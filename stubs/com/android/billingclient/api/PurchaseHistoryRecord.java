/*
 * Stand-in for Google Play Billing (com.android.billingclient): a past purchase as the
 * stand-in's store keeps it (consuming does not remove it).
 */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord(" + originalJson + ", signature=" + signature + ")";
    }
}
