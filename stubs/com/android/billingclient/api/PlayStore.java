package com.android.billingclient.api;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Stand-in for the Google Play store behind BillingClient: the products by SKU type, the purchases
 * the account owns, and the answer to a connection (OK unless set otherwise). It answers unpaid: a
 * billing flow is cancelled by the user unless a test's own call has handed it the signed purchase
 * that the next flow returns. Tests and the example set it only through its public static calls.
 */
public final class PlayStore {
    private static final Map<String, Map<String, SkuDetails>> sProducts = new HashMap<>();
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static Purchase sNextFlowPurchase;
    private static BillingFlowParams sLastFlowParams;
    private static int sConnectionResponse = BillingResponseCode.OK;

    private PlayStore() {
    }

    /**
     * Adds a product to the catalogue, from its SkuDetails JSON (productId, price, ...).
     */
    public static synchronized void addProduct(String skuType, String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        if (!sProducts.containsKey(skuType))
            sProducts.put(skuType, new HashMap<String, SkuDetails>());
        sProducts.get(skuType).put(details.getSku(), details);
    }

    public static synchronized void addOwnedPurchase(String purchaseJson, String signature) throws JSONException {
        sOwned.add(new Purchase(purchaseJson, signature));
    }

    /**
     * The purchase the next billing flow returns and the account then owns.
     */
    public static synchronized void setNextFlowPurchase(String purchaseJson, String signature) throws JSONException {
        sNextFlowPurchase = new Purchase(purchaseJson, signature);
    }

    public static synchronized void setConnectionResponse(int responseCode) {
        sConnectionResponse = responseCode;
    }

    public static synchronized BillingFlowParams lastFlowParams() {
        return sLastFlowParams;
    }

    /**
     * The owned purchases of the products of that type, each a snapshot.
     */
    public static synchronized List<Purchase> purchases(String skuType) {
        List<Purchase> result = new ArrayList<>();
        Map<String, SkuDetails> products = sProducts.get(skuType);
        for (Purchase purchase : sOwned) {
            if (products != null && products.containsKey(purchase.getSku()))
                result.add(new Purchase(purchase));
        }
        return result;
    }

    public static synchronized void reset() {
        sProducts.clear();
        sOwned.clear();
        sNextFlowPurchase = null;
        sLastFlowParams = null;
        sConnectionResponse = BillingResponseCode.OK;
    }

    static synchronized int connectionResponse() {
        return sConnectionResponse;
    }

    static synchronized List<SkuDetails> skuDetails(String skuType, List<String> skus) {
        List<SkuDetails> result = new ArrayList<>();
        Map<String, SkuDetails> products = sProducts.get(skuType);
        for (String sku : skus) {
            if (products != null && products.containsKey(sku))
                result.add(products.get(sku));
        }
        return result;
    }

    /**
     * Keeps the flow's parameters and ends it: the handed-over purchase, now owned, or null for a
     * cancel.
     */
    static synchronized Purchase launchBillingFlow(BillingFlowParams params) {
        // The handed-over purchase is returned whatever SKU the params name, even one not in the
        // catalogue, unlike Play, which sells the product in the SkuDetails.
        sLastFlowParams = params;
        Purchase purchase = sNextFlowPurchase;
        sNextFlowPurchase = null;
        if (purchase == null)
            return null;
        // A SKU already owned is added again here, where Play answers ITEM_ALREADY_OWNED.
        sOwned.add(purchase);
        return new Purchase(purchase);
    }

    static synchronized int acknowledge(String purchaseToken) {
        for (Purchase purchase : sOwned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchase.mAcknowledged = true;
                return BillingResponseCode.OK;
            }
        }
        return BillingResponseCode.ERROR;
    }

    static synchronized int consume(String purchaseToken) {
        for (Iterator<Purchase> it = sOwned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return BillingResponseCode.OK;
            }
        }
        return BillingResponseCode.ERROR;
    }
}
