package com.android.billingclient.api;

/** Stand-in for Play Billing's QueryPurchaseHistoryParams (see BillingClient); the store sells subscriptions alone. */
public class QueryPurchaseHistoryParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams();
        }
    }
}
