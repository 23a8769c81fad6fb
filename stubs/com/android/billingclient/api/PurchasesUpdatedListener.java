// Stand-in for the Play Billing interface PurchasesUpdatedListener. It answers unpaid: the
// stand-in BillingClient reports a cancelled flow unless a test allowed the purchase.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
