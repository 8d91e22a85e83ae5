package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's listener of that name: BillingClient
 * calls it on the main looper.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
