/*
 * Stand-in for Google Play Billing (com.android.billingclient): told when the stand-in's
 * BillingClient has finished setup or has lost its service.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
