// Stand-in for the Play Billing interface PurchasesResponseListener. It answers unpaid: the
// stand-in BillingClient lists only purchases a test allowed.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
