/*
 * Stand-in for Google Play Billing (com.android.billingclient): which purchase (by token) to
 * consume.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * A null token builds here, while Play Billing's build() throws IllegalArgumentException
         * instead.
         */
        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
