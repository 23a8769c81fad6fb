// Stand-in for the Play Billing interface AcknowledgePurchaseResponseListener. It answers
// unpaid: the stand-in BillingClient acknowledges every purchase with OK.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
