/*
 * Carries what the stub BillingClient records for each launched flow.
 */
package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's parameters of a billing flow (see BillingClient): the product and account id. */
public class BillingFlowParams {
    private final ProductDetailsParams product;
    private final String obfuscatedAccountId;

    private BillingFlowParams(ProductDetailsParams product, String obfuscatedAccountId) {
        this.product = product;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getProductId() {
        return product.productDetails.getProductId();
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> products;
        private String obfuscatedAccountId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> products) {
            this.products = products;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public BillingFlowParams build() {
            // Keeps only the first product of the list, where Play Billing keeps them all.
            return new BillingFlowParams(products.get(0), obfuscatedAccountId);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /**
             * Drops the offer token, which Play Billing's builder keeps.
             */
            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
