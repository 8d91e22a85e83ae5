/*
 * Makes a game's calls in order and prints each answer, so the console shows the sequence Unity
 * would see: initialization, the price once the store answers, the detail, check and purchase
 * messages, and then the hold flags.
 */
package com.mivevex.googlepurchase;

import static com.mivevex.googlepurchase.BillingTestSupport.SUBS_SKU;
import static com.mivevex.googlepurchase.BillingTestSupport.awaitMessage;
import static com.mivevex.googlepurchase.BillingTestSupport.idleUntil;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part under Robolectric: an activity, one subscription in the store's catalogue, a
 * key pair, then the calls a game makes. No purchase is handed to the store, so it answers unpaid.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playUnitysPart() throws Exception {
        BillingTestSupport.freshStart();
        PlayStore.addProduct(BillingClient.SkuType.SUBS, BillingTestSupport.productJson(SUBS_SKU, "subs", "$2.49"));

        PurchaseHelper helper = PurchaseHelper.instance();
        helper.init(SUBS_SKU, BillingTestSupport.PUBLIC_KEY, "example-channel");
        System.out.println("isInitialized(): " + helper.isInitialized());
        // init returns before the price arrives, so the main looper is idled until getPrice is no
        // longer empty.
        idleUntil(() -> !helper.getPrice().isEmpty());
        System.out.println("getPrice(): " + helper.getPrice());

        helper.getSkuDetail("Shop", "OnSkuDetail", SUBS_SKU);
        // Each awaitMessage waits for its line and then removes it, and the captured stream has
        // already echoed the line to the console.
        awaitMessage("Shop", "OnSkuDetail");
        helper.check("Shop", "OnCheck");
        awaitMessage("Shop", "OnCheck");
        helper.purchase("Shop", "OnPurchase");
        awaitMessage("Shop", "OnPurchase");
        System.out.println("isAccountHold(): " + helper.isAccountHold() + ", isRecovered(): " + helper.isRecovered());
    }
}
