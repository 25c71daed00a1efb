/*
 * Stand-in for Google Play Billing (com.android.billingclient): told the result of a purchase
 * flow (the stand-in's flows always end unpaid).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
