/*
 * Stand-in for Google Play Billing (com.android.billingclient): the product type whose owned purchases a query asks for.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public String getProductType() {
        return productType;
    }
}
