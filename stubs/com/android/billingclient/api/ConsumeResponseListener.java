/*
 * Stand-in for Google Play Billing (com.android.billingclient): answer of consumeAsync.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
