// Stand-in for the Play Billing class BillingClient. It answers unpaid: no store is contacted,
// purchases are cancelled unless a test has allowed one, and no money changes hands.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every listener callback is posted to the main looper, never called from inside the method
 * that was called. Owned products and allowed purchases are static, so they are shared by every
 * instance in the process.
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

    // Guarded by BillingClient.class.
    private static final Map<String, Purchase> ownedPurchases = new LinkedHashMap<>();
    private static final Set<String> allowedPurchases = new HashSet<>();
    private static int tokenCounter = 0;

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder();
    }

    /**
     * Lets the next purchase of productId go through, once. Calling it again before that
     * purchase changes nothing. Nothing in the app calls this; only a test's own call does.
     */
    public static synchronized void allowNextPurchase(@NonNull String productId) {
        allowedPurchases.add(productId);
    }

    /**
     * Forgets owned products and allowed purchases. Nothing in the app calls this; only a
     * test's own call does, between tests, since the state is shared by the whole process.
     */
    public static synchronized void reset() {
        ownedPurchases.clear();
        allowedPurchases.clear();
        tokenCounter = 0;
    }

    private static synchronized List<Purchase> ownedPurchasesSnapshot() {
        return Collections.unmodifiableList(new ArrayList<>(ownedPurchases.values()));
    }

    /** Uses up the allowance for productId; returns the new purchase, or null if not allowed. */
    private static synchronized Purchase takeAllowedPurchase(String productId) {
        if (productId == null || !allowedPurchases.remove(productId)) {
            return null;
        }
        tokenCounter++;
        Purchase purchase = new Purchase(productId, "stand-in-token-" + tokenCounter + "-" + productId);
        ownedPurchases.put(productId, purchase);
        return purchase;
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
        List<Purchase> purchases = ownedPurchasesSnapshot();
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params,
                                         @NonNull ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        List<ProductDetails> result = Collections.unmodifiableList(details);
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), result));
    }

    /**
     * Returns OK at once. The PurchasesUpdatedListener then hears USER_CANCELED with a null list,
     * or, if allowNextPurchase was called for the product, OK with one PURCHASED purchase.
     */
    @NonNull
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        String productId = null;
        if (!params.productDetailsParamsList.isEmpty()) {
            ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
            if (details != null) {
                productId = details.getProductId();
            }
        }
        Purchase purchase = takeAllowedPurchase(productId);
        PurchasesUpdatedListener listener = purchasesUpdatedListener;
        if (listener != null) {
            if (purchase != null) {
                List<Purchase> purchases = Collections.singletonList(purchase);
                post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
            } else {
                post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            }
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
