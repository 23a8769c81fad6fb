// Stand-in for the Play Billing interface BillingClientStateListener. It answers unpaid: the
// stand-in BillingClient always reports setup finished with OK.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface BillingClientStateListener {

    void onBillingSetupFinished(@NonNull BillingResult billingResult);

    void onBillingServiceDisconnected();
}
