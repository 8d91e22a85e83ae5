/*
 * Exercises PurchaseHelper the way Unity calls it: init with a SKU, a key and a third string, then
 * job calls that answer either through a GFuture or as a JSON line for a named game object and
 * method, read back with awaitMessage. freshStart clears the singleton, so each test gets a new
 * helper.
 */
package com.mivevex.googlepurchase;

import static com.mivevex.googlepurchase.BillingTestSupport.INAPP_SKU;
import static com.mivevex.googlepurchase.BillingTestSupport.KEYS;
import static com.mivevex.googlepurchase.BillingTestSupport.PUBLIC_KEY;
import static com.mivevex.googlepurchase.BillingTestSupport.SUBS_SKU;
import static com.mivevex.googlepurchase.BillingTestSupport.await;
import static com.mivevex.googlepurchase.BillingTestSupport.awaitMessage;
import static com.mivevex.googlepurchase.BillingTestSupport.expireCaches;
import static com.mivevex.googlepurchase.BillingTestSupport.handOverNextFlowPurchase;
import static com.mivevex.googlepurchase.BillingTestSupport.idleUntil;
import static com.mivevex.googlepurchase.BillingTestSupport.own;
import static com.mivevex.googlepurchase.BillingTestSupport.productJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PlayStore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * Unity's side: the jobs as a game calls them through PurchaseHelper, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {
    private PurchaseHelper helper;

    @Before
    public void setUp() throws Exception {
        BillingTestSupport.freshStart();
        BillingTestSupport.addProducts();
        helper = PurchaseHelper.instance();
    }

    private void init() {
        helper.init(SUBS_SKU, PUBLIC_KEY, "abc");
    }

    @Test
    public void initWithAWellFormedKeyConnectsAndAMalformedOneDoesNot() {
        helper.init(SUBS_SKU, "not a key", "abc");
        assertFalse(helper.isInitialized());
        // A key that fails to parse leaves the helper uninitialized and creates no
        // GoogleBillingHelper.
        assertNull(GoogleBillingHelper.sharedInstance());

        init();
        assertTrue(helper.isInitialized());
        assertTrue(GoogleBillingHelper.sharedInstance() != null);
    }

    @Test
    public void priceIsEmptyUntilTheStoreAnswers() throws Exception {
        init();
        // getPrice answers at once with an empty string until the details query settles, and then
        // with the catalogue price.
        assertEquals("", helper.getPrice());
        idleUntil(() -> !helper.getPrice().isEmpty());
        assertEquals("$4.99", helper.getPrice());
    }

    @Test
    public void skuDetailSendsTheStoresJsonOrTheFailure() throws Exception {
        init();
        helper.getSkuDetail("Shop", "OnSku", SUBS_SKU);
        assertEquals("{\"status\":\"successfully\",\"sku\":" + productJson(SUBS_SKU, "subs", "$4.99") + "}",
                awaitMessage("Shop", "OnSku"));
        helper.getSkuDetail("Shop", "OnSku", INAPP_SKU);
        assertEquals("{\"status\":\"successfully\",\"sku\":" + productJson(INAPP_SKU, "inapp", "$0.99") + "}",
                awaitMessage("Shop", "OnSku"));

        // Starts again from scratch, so the next init meets a store that refuses the connection.
        BillingTestSupport.freshStart();
        PlayStore.setConnectionResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        helper = PurchaseHelper.instance();
        init();
        helper.getSkuDetail("Shop", "OnSku", SUBS_SKU);
        // Even with the connection refused Unity still gets an answer: a failed status with the
        // code and message shown.
        assertEquals("{\"status\":\"failed\",\"code\":-1,\"error:\":\"Client is not ready\"}", awaitMessage("Shop", "OnSku"));
    }

    @Test
    public void checkFindsTheSubscriptionAndAcknowledgesIt() throws Exception {
        own(SUBS_SKU, "token-1", 0, KEYS);
        init();
        helper.check("Game", "OnCheck");
        // purchased is true for a subscription that was owned and validly signed before init.
        assertEquals("{\"status\":\"successfully\",\"purchased\":true}", awaitMessage("Game", "OnCheck"));
        // After a check, status 1 means owned; the fifteen-minute test below shows -1 before any
        // check and 0 after a negative one.
        assertEquals(1, helper.getPurchaseStatus());
        idleUntil(() -> PlayStore.purchases(BillingClient.SkuType.SUBS).get(0).isAcknowledged());
    }

    @Test
    public void purchaseCancelsUnpaidAndSucceedsWithTheObfuscatedIds() throws Exception {
        init();
        helper.purchase("Shop", "OnBuy");
        // With no purchase handed over the flow cancels, and Unity gets only a canceled status.
        assertEquals("{\"status\":\"canceled\"}", awaitMessage("Shop", "OnBuy"));

        handOverNextFlowPurchase(SUBS_SKU, "token-2", KEYS);
        helper.purchase("Shop", "OnBuy");
        assertEquals("{\"status\":\"successfully\"}", awaitMessage("Shop", "OnBuy"));
        assertTrue(await(helper.check()).peek());

        // The expected account id is rebuilt from the advertising id: the UUID's 128 bits as 16
        // big-endian bytes, in Base64 without padding, prefixed with A:.
        UUID aaid = UUID.fromString(AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity).getId());
        byte[] aaidBytes = ByteBuffer.allocate(16).putLong(aaid.getMostSignificantBits()).putLong(aaid.getLeastSignificantBits()).array();
        BillingFlowParams flow = PlayStore.lastFlowParams();
        assertEquals("A:" + Base64.getEncoder().withoutPadding().encodeToString(aaidBytes), flow.getObfuscatedAccountId());
        assertEquals("C:YWJj", flow.getObfuscatedProfileId());
    }

    @Test
    public void purchaseOfASkuTheStoreLacksFailsWithItemUnavailable() throws Exception {
        init();
        helper.purchase("Shop", "OnBuy", "no_such_sku");
        // A SKU that is missing from the catalogue is reported as failed with code 4 rather than
        // as cancelled.
        assertEquals("{\"status\":\"failed\",\"code\":4,\"error:\":\"Sku is not found\"}", awaitMessage("Shop", "OnBuy"));
    }

    @Test
    public void checkIsKeptFifteenMinutesWhileTheStoreChanges() throws Exception {
        init();
        assertEquals(-1, helper.getPurchaseStatus());
        assertFalse(await(helper.check()).peek());
        own(SUBS_SKU, "token-3", 0, KEYS);
        // Within fifteen minutes the cached false comes back at once, so the newly owned purchase
        // goes unseen and the status stays 0.
        assertFalse(helper.check().peek());
        assertEquals(0, helper.getPurchaseStatus());
    }

    @Test
    public void lapseGivesHoldAndAPurchaseRecoversUntilTheNextSuccess() throws Exception {
        init();
        handOverNextFlowPurchase(SUBS_SKU, "token-4", KEYS);
        await(helper.purchase(SUBS_SKU));
        // A plain first purchase sets neither flag.
        assertFalse(helper.isAccountHold() || helper.isRecovered());

        PlayStore.reset();
        BillingTestSupport.addProducts();
        // The store is emptied and the caches expired so that check really asks the store; losing
        // the subscription turns on account hold.
        expireCaches();
        assertFalse(await(helper.check()).peek());
        assertTrue(helper.isAccountHold());

        handOverNextFlowPurchase(SUBS_SKU, "token-5", KEYS);
        await(helper.purchase(SUBS_SKU));
        // Buying again while on hold marks the subscription as recovered.
        assertTrue(helper.isRecovered());

        expireCaches();
        assertTrue(await(helper.check()).peek());
        // The next successful check clears both flags.
        assertFalse(helper.isAccountHold() || helper.isRecovered());
    }
}
