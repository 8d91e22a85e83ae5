package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's product query: the SKUs and their type.
 */
public class SkuDetailsParams {
    private List<String> mSkusList;
    private String mSkuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return mSkusList;
    }

    String getSkuType() {
        return mSkuType;
    }

    public static class Builder {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            mParams.mSkusList = skusList;
            return this;
        }

        public Builder setType(String skuType) {
            mParams.mSkuType = skuType;
            return this;
        }

        /**
         * A missing type or SKU list passes here, whereas the Play Billing Library's build throws.
         */
        public SkuDetailsParams build() {
            return mParams;
        }
    }
}
