// Stand-in for the Play Billing interface ProductDetailsResponseListener. It answers unpaid:
// the stand-in BillingClient returns one made-up ProductDetails per product asked for.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                  @NonNull List<ProductDetails> productDetailsList);
}
