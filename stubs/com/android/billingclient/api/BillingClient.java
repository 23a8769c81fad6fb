// Stand-in for the Play Billing class BillingClient. It answers unpaid: no store is contacted,
// every purchase is cancelled by the user, no purchase is ever owned, and no money changes hands.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every listener callback is posted to the main looper, never called from inside the method
 * that was called.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params,
                                    @NonNull PurchasesResponseListener listener) {
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList()));
    }

    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params,
                                         @NonNull ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        // Every requested product id gets a details object here, with no store lookup; Play
        // Billing returns only products the store knows.
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        List<ProductDetails> result = Collections.unmodifiableList(details);
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), result));
    }

    /**
     * Returns OK at once. The PurchasesUpdatedListener then hears USER_CANCELED with a null list,
     * every time.
     */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        PurchasesUpdatedListener listener = purchasesUpdatedListener;
        if (listener != null) {
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params,
                                    @NonNull AcknowledgePurchaseResponseListener listener) {
        post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        @NonNull
        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder enablePendingPurchases() {
            return this;
        }

        @NonNull
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
