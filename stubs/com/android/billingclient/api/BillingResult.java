// Stand-in for the Play Billing class BillingResult. It answers unpaid: it only carries the
// response code the stand-in BillingClient chose.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class BillingResult {

    private final int responseCode;

    private BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public static final class Builder {
        private int responseCode;

        private Builder() {
        }

        @NonNull
        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        @NonNull
        public BillingResult build() {
            return new BillingResult(responseCode);
        }
    }
}
