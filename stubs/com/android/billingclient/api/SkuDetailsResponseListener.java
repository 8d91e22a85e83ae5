package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's listener of that name: BillingClient
 * calls it on the main looper.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
