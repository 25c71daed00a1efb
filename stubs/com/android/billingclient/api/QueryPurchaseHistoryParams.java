/*
 * Stand-in for Google Play Billing (com.android.billingclient): the product type whose purchase history a query asks for.
 */
package com.android.billingclient.api;

public class QueryPurchaseHistoryParams {
    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams(productType);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private final String productType;

    private QueryPurchaseHistoryParams(String productType) {
        this.productType = productType;
    }

    public String getProductType() {
        return productType;
    }
}
