package com.android.billingclient.api;

import java.util.Collections;

/**
 * Test helper, in the billing stand-in's package so that it can make a Purchase: hands a listener
 * the answer the store gives after a payment, OK with one PURCHASED purchase of the product.
 */
public final class PaidPurchase {

    private PaidPurchase() {
    }

    public static void handTo(PurchasesUpdatedListener listener, String productId) {
        listener.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase(productId, "test-token-" + productId)));
    }
}
