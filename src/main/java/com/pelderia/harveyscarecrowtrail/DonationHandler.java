/*
 * Wraps the Play Billing client to check for and make the donation purchases listed in SKU_LIST,
 * and records a confirmed one in the "donation" preferences. Both entry points start a billing
 * connection. onBillingSetupFinished then queries existing purchases and, depending on skuToUse,
 * either fetches product details to launch a purchase or broadcasts that no donation is known yet.
 * New purchases arrive in onPurchasesUpdated, where they are acknowledged and then recorded.
 * Outcomes reach DonateDialog as broadcasts to this app's package, or as toasts on failure, while
 * hasDonationBeenMade reads the stored record without any billing call.
 */
package com.pelderia.harveyscarecrowtrail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DonationHandler implements BillingClientStateListener, PurchasesUpdatedListener, ProductDetailsResponseListener {

    public static final String DONATION_PREFS = "donation";
    public static final String DONATION_PREF_SKU_PURCHASED = "sku_purchased";

    private Activity activity;
    private BillingClient billingClient;
    private List<String> skuList;
    /**
     * The product chosen by makeDonation; null means the connection was opened only to check past
     * purchases.
     */
    private String skuToUse;

    /**
     * Only ids in this array count as donations. hasDonationBeenMade rejects a stored id that is
     * not listed here, so renaming an entry voids records saved under the old name.
     */
    public static final String[] SKU_LIST = new String[] { "2024_4_pound_donation", "2024_10_pound_donation", "2024_20_pound_donation" };

    public DonationHandler(Activity activity) {
        this.activity = activity;

        skuList = new ArrayList<>(Arrays.asList(SKU_LIST));

        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Stores the id before broadcasting, so a receiver that calls hasDonationBeenMade on the
     * broadcast already sees it. setPackage keeps the broadcast inside this app.
     */
    private void donationMade(String skuDonation) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(DONATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DonationHandler.DONATION_PREF_SKU_PURCHASED, skuDonation);
        editor.apply();

        Intent intent = new Intent();
        intent.setAction(DonateDialog.MESSAGE_DONATION_MADE);
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    /**
     * Static and free of billing calls, so it works with any Context. A missing preference yields
     * null and therefore false.
     */
    public static boolean hasDonationBeenMade(Context context) {
        Set<String> validSkuDonations = new HashSet<>(Arrays.asList(SKU_LIST));

        SharedPreferences sharedPreferences = context.getSharedPreferences(DONATION_PREFS, Context.MODE_PRIVATE);
        String skuPurchased = sharedPreferences.getString(DonationHandler.DONATION_PREF_SKU_PURCHASED, null);

        return skuPurchased != null && validSkuDonations.contains(skuPurchased);
    }

    /**
     * Clears skuToUse so that the setup callback broadcasts not-yet-made instead of fetching
     * product details.
     */
    public void checkExistingDonations() {
        skuToUse = null;
        billingClient.startConnection(this);
    }

    /**
     * The id must be one of SKU_LIST, because details are requested only for those ids. Any other
     * id ends in the failed-to-find toast.
     */
    public void makeDonation(String skuToUse) {
        this.skuToUse = skuToUse;
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // A failed setup does nothing and sends no broadcast, so a waiting dialog keeps showing
        // its checking state.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (purchasesResult, list) -> {

                        // Non-OK or empty results change nothing. Only the first purchased item
                        // that shares a product with skuList is recorded.
                        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            return;
                        } else if (list.isEmpty()) {
                            return;
                        }

                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                Collection<String> commonItems = Utils.getCommonItems(skuList, purchase.getProducts());
                                if (!commonItems.isEmpty()) {
                                    donationMade(commonItems.iterator().next());
                                    return;
                                }
                            }
                        }
                    });

            // This branch runs straight after the asynchronous purchase query is issued, without
            // waiting for its result, so a dialog may receive not-yet-made first and made
            // afterwards.
            if (skuToUse != null) {
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(buildProductList())
                                .build();

                billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
            } else {
                Intent intent = new Intent();
                intent.setAction(DonateDialog.MESSAGE_DONATION_NOT_YET_MADE);
                intent.setPackage(activity.getPackageName());
                activity.sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    /**
     * Builds one INAPP product entry for each id in skuList. Details are requested for all of
     * them, and onProductDetailsResponse picks the one matching skuToUse.
     */
    private List<QueryProductDetailsParams.Product> buildProductList() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String skuId : skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(skuId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        return productList;
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // A linear search for the detail whose id equals skuToUse. If Play returned no detail
            // for it, this stays null and the toast below asks for another amount.
            ProductDetails productDetails = null;
            for (ProductDetails productDetail : list) {
                if (productDetail.getProductId().equals(skuToUse)) {
                    productDetails = productDetail;
                    break;
                }
            }
            if (productDetails != null) {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build());

                BillingFlowParams billingFlowParams =
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                // The launch result only says whether the purchase screen opened. The purchase
                // outcome itself arrives later in onPurchasesUpdated.
                BillingResult billingFlowResult = billingClient.launchBillingFlow( activity, billingFlowParams );

                if (billingFlowResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // already owned, so assume the donation was made
                    donationMade(productDetails.getProductId());
                }
                else if (billingFlowResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                         && billingFlowResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Error
                    Toast.makeText(activity, "Failed to launch Google Play in-app purchase", Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(activity, "Failed to find donation amount, please try different amount", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The billing client calls this for purchases made through the launched flow. A PURCHASED item
     * matching skuList is acknowledged first and recorded only after Play confirms the
     * acknowledgement, and the loop stops after the first such purchase.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            // Now have donation, confirm with play store

            for (Purchase purchase : list) {

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Collection<String> commonItems = Utils.getCommonItems(skuList, purchase.getProducts());
                    if (!commonItems.isEmpty()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        // Captured before the asynchronous acknowledge call, so the callback
                        // records the id of this particular purchase.
                        String skuDonation = commonItems.iterator().next();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResult -> {
                            if (acknowledgeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                donationMade(skuDonation);
                            }
                        });
                        break;
                    }
                }
            }
        }
    }

}
