package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's listener of that name: BillingClient
 * calls it on the main looper.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
