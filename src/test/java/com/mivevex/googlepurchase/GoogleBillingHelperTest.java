/*
 * Drives GoogleBillingHelper against the PlayStore fixture. Each test starts from freshStart and
 * the two catalogue products, calls a job through billing(), and waits for its GFuture with await
 * or idleUntil. Calls made before the connection is up are expected to queue and run in order, and
 * a refused connection must make them fail.
 */
package com.mivevex.googlepurchase;

import static com.mivevex.googlepurchase.BillingTestSupport.INAPP_SKU;
import static com.mivevex.googlepurchase.BillingTestSupport.KEYS;
import static com.mivevex.googlepurchase.BillingTestSupport.OTHER_KEYS;
import static com.mivevex.googlepurchase.BillingTestSupport.PUBLIC_KEY;
import static com.mivevex.googlepurchase.BillingTestSupport.SUBS_SKU;
import static com.mivevex.googlepurchase.BillingTestSupport.await;
import static com.mivevex.googlepurchase.BillingTestSupport.handOverNextFlowPurchase;
import static com.mivevex.googlepurchase.BillingTestSupport.idleUntil;
import static com.mivevex.googlepurchase.BillingTestSupport.own;
import static com.mivevex.googlepurchase.BillingTestSupport.productJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.quarkgame.foundation.thread.GFuture;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The Java callers' side: GoogleBillingHelper's jobs, and the rules of its queue, caches and
 * signature checks.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingHelperTest {
    @Before
    public void setUp() throws Exception {
        BillingTestSupport.freshStart();
        BillingTestSupport.addProducts();
    }

    private static GoogleBillingHelper billing() throws IOException {
        // Called again at each step; the tests rely on it handing back the same helper after the
        // first call, so caches and the queue carry over.
        return GoogleBillingHelper.initSharedInstance(RuntimeEnvironment.getApplication(), PUBLIC_KEY);
    }

    private static int errorCode(GFuture<?> future) {
        assertTrue(future.isError());
        // The cast assumes every billing error is a BillingResultException; any other exception
        // type fails the test with a ClassCastException.
        return ((BillingResultException) future.getError()).getResponseCode();
    }

    private static List<Purchase> ownedSubscriptions() {
        return PlayStore.purchases(BillingClient.SkuType.SUBS);
    }

    @Test
    public void querySkuDetailsFindsSubscriptionsAndInAppProducts() throws Exception {
        assertEquals("$4.99", await(billing().querySkuDetails(SUBS_SKU)).peek().getPrice());
        assertEquals("$0.99", await(billing().querySkuDetails(INAPP_SKU)).peek().getPrice());
        GFuture<SkuDetails> missing = await(billing().querySkuDetails("no_such_sku"));
        // An unknown SKU gives a success with a null value, not an error.
        assertTrue(missing.isSuccessful());
        assertNull(missing.peek());
    }

    @Test
    public void validPurchasesAreTheOwnedOnesBySku() throws Exception {
        own(SUBS_SKU, "subs-token", 0, KEYS);
        own(INAPP_SKU, "inapp-token", 0, KEYS);
        Map<String, List<Purchase>> all = await(billing().getAllValidPurchase()).peek();
        assertEquals("subs-token", all.get(SUBS_SKU).get(0).getPurchaseToken());
        assertEquals("inapp-token", all.get(INAPP_SKU).get(0).getPurchaseToken());
        // getValidPurchase narrows the same data to one SKU, and INAPP_SKU owns exactly one
        // purchase here.
        assertEquals(1, await(billing().getValidPurchase(INAPP_SKU)).peek().size());
    }

    @Test
    public void billingFlowGivesTheAcknowledgedPurchaseOrACancel() throws Exception {
        GFuture<List<Purchase>> cancelled = await(billing().launchBillingFlow(UnityPlayer.currentActivity, SUBS_SKU, "p", "A:x", "C:y"));
        // With no purchase handed over, the store ends the flow as a user cancel, so the future is
        // cancelled rather than errored.
        assertTrue(cancelled.isCancelled());

        handOverNextFlowPurchase(SUBS_SKU, "flow-token", KEYS);
        List<Purchase> bought = await(billing().launchBillingFlow(UnityPlayer.currentActivity, SUBS_SKU, "p", "A:x", "C:y")).peek();
        assertEquals(1, bought.size());
        Purchase purchase = bought.get(0);
        // Flow purchases come back wrapped, and acknowledgement follows asynchronously, so the
        // test idles until the wrapper reports it and then checks the store's copy.
        assertTrue(purchase instanceof PurchaseWrap);
        assertEquals("flow-token", purchase.getPurchaseToken());
        idleUntil(purchase::isAcknowledged);
        assertTrue(ownedSubscriptions().get(0).isAcknowledged());
    }

    @Test
    public void acknowledgeTakesOnlyPurchasedOnesNotYetAcknowledged() throws Exception {
        own(SUBS_SKU, "paid", 0, KEYS);
        own(SUBS_SKU, "pending", 2, KEYS);
        List<Purchase> owned = ownedSubscriptions();

        assertTrue(await(billing().acknowledge(owned.get(0), "p")).peek());
        assertTrue(ownedSubscriptions().get(0).isAcknowledged());
        // A pending purchase (state 2) is refused with ERROR instead of being acknowledged.
        assertEquals(BillingResponseCode.ERROR, errorCode(await(billing().acknowledge(owned.get(1), "p"))));

        PlayStore.reset();
        BillingTestSupport.addProducts();
        own(SUBS_SKU, "first", 0, KEYS);
        own(SUBS_SKU, "second", 0, KEYS);
        // The result of the list overload is ignored; completion is judged from the store's state
        // alone.
        billing().acknowledge(ownedSubscriptions(), "p");
        idleUntil(() -> ownedSubscriptions().get(0).isAcknowledged() && ownedSubscriptions().get(1).isAcknowledged());
    }

    @Test
    public void consumeTakesTheOwnedPurchase() throws Exception {
        own(INAPP_SKU, "gems", 0, KEYS);
        Purchase purchase = PlayStore.purchases(BillingClient.SkuType.INAPP).get(0);
        assertTrue(await(billing().consume(purchase, "p")).peek());
        // Consuming removes the purchase from the store's owned list.
        assertTrue(PlayStore.purchases(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void theSignatureDecidesWhatCountsAsOwned() throws Exception {
        own(SUBS_SKU, "forged", 0, OTHER_KEYS);
        // An owned purchase signed with OTHER_KEYS is dropped silently, while a forged flow
        // purchase makes the whole call fail with ERROR.
        assertTrue(await(billing().getValidPurchase(SUBS_SKU)).peek().isEmpty());

        handOverNextFlowPurchase(SUBS_SKU, "forged-flow", OTHER_KEYS);
        assertEquals(BillingResponseCode.ERROR,
                errorCode(await(billing().launchBillingFlow(UnityPlayer.currentActivity, SUBS_SKU, "p", "A:x", "C:y"))));
    }

    @Test
    public void answersComeFromTheTenMinuteCachesWhileTheStoreChanges() throws Exception {
        own(SUBS_SKU, "early", 0, KEYS);
        assertEquals("early", await(billing().getValidPurchase(SUBS_SKU)).peek().get(0).getPurchaseToken());
        assertEquals("$4.99", await(billing().querySkuDetails(SUBS_SKU)).peek().getPrice());

        PlayStore.reset();
        PlayStore.addProduct(BillingClient.SkuType.SUBS, productJson(SUBS_SKU, "subs", "$9.99"));
        own(SUBS_SKU, "late", 0, KEYS);
        // There is no await here: within the cache window the answer is already settled, so peek
        // sees the old token and the old price.
        assertEquals("early", billing().getValidPurchase(SUBS_SKU).peek().get(0).getPurchaseToken());
        assertEquals("$4.99", billing().querySkuDetails(SUBS_SKU).peek().getPrice());
    }

    @Test
    public void callsQueuedBeforeTheConnectionRunInOrderOnceItIsUp() throws Exception {
        // Both flows are started before the main looper is first idled, so they wait in the
        // helper's queue.
        SkuDetails details = new SkuDetails(productJson(SUBS_SKU, "subs", "$4.99"));
        handOverNextFlowPurchase(SUBS_SKU, "queued", KEYS);
        GFuture<List<Purchase>> first = billing().launchBillingFlow(UnityPlayer.currentActivity, details, "p", "A:1", "C:1");
        GFuture<List<Purchase>> second = billing().launchBillingFlow(UnityPlayer.currentActivity, details, "p", "A:2", "C:2");

        assertEquals("queued", await(first).peek().get(0).getPurchaseToken());
        // Only the first flow takes the handed-over purchase; the second finds none and is
        // cancelled, and the last account id shows that it ran second.
        assertTrue(await(second).isCancelled());
        assertEquals("A:2", PlayStore.lastFlowParams().getObfuscatedAccountId());
    }

    @Test
    public void billingUnavailableLetsTheQueuedCallsFailInsteadOfWaiting() throws Exception {
        PlayStore.setConnectionResponse(BillingResponseCode.BILLING_UNAVAILABLE);
        List<GFuture<SkuDetails>> queued = Arrays.asList(billing().querySkuDetails(SUBS_SKU), billing().querySkuDetails(INAPP_SKU));
        for (GFuture<SkuDetails> future : queued) {
            // Queued calls fail with SERVICE_DISCONNECTED, not BILLING_UNAVAILABLE.
            assertEquals(BillingResponseCode.SERVICE_DISCONNECTED, errorCode(await(future)));
        }
        // A call made after the refusal is not answered successfully either, whether it fails or
        // stays pending.
        assertFalse(billing().querySkuDetails(SUBS_SKU).isSuccessful());
    }
}
