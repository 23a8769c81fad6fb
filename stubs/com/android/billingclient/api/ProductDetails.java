// Stand-in for the Play Billing class ProductDetails. It answers unpaid: the stand-in
// BillingClient makes one up for each product asked for, holding only the product id.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class ProductDetails {

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    @NonNull
    public String getProductId() {
        return productId;
    }
}
