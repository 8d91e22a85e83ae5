package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's consumption parameters: the purchase token. The
 * developer payload is taken and dropped, as the store stand-in keeps none.
 */
public class ConsumeParams {
    private String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            return this;
        }

        public ConsumeParams build() {
            return mParams;
        }
    }
}
