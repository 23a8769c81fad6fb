// Stand-in for the Play Billing interface PurchasesResponseListener. It answers unpaid: no
// purchase is ever owned, so the stand-in BillingClient always lists none.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
