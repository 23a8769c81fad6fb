// Stand-in for the Play Billing interface PurchasesUpdatedListener. It answers unpaid: the
// stand-in BillingClient reports every flow as cancelled by the user; no purchase is completed.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
