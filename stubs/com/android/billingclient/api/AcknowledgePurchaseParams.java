/*
 * Keeps only the token; build() returns one shared instance that later setters still change.
 */
package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's acknowledgement parameters: the purchase token. The
 * developer payload is taken and dropped, as the store stand-in keeps none.
 */
public class AcknowledgePurchaseParams {
    private String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static class Builder {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return mParams;
        }
    }
}
