// Stand-in for the Play Billing class Purchase. It answers unpaid: the stand-in BillingClient
// never completes or owns a purchase, so a Purchase is made only by the tests, and nothing was
// paid for it.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String productId;
    private final String purchaseToken;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    @NonNull
    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }
}
