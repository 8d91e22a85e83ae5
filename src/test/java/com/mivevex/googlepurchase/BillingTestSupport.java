/*
 * Shared fixtures for the billing tests: key pairs and signing, products and owned purchases
 * placed in PlayStore, and helpers that wait for answers. Tests call freshStart first. own and
 * handOverNextFlowPurchase sign Play's JSON with a chosen pair, so signing with OTHER_KEYS yields
 * purchases that the PUBLIC_KEY check rejects. awaitMessage reads the lines captured from
 * System.out, which is where UnityPlayer's messages are observed here.
 */
package com.mivevex.googlepurchase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.quarkgame.foundation.thread.GFuture;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the tests and the example: a fresh start, signed purchases, idling the
 * main looper until an answer arrives, and the lines Unity would receive.
 */
final class BillingTestSupport {
    static final String SUBS_SKU = "vip_monthly";
    static final String INAPP_SKU = "gem_pack";
    static final KeyPair KEYS = newKeyPair();
    static final KeyPair OTHER_KEYS = newKeyPair();
    /**
     * X.509 encoding in standard Base64, the form that Security.generatePublicKey parses.
     */
    static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

    /**
     * Copy-on-write, so the test thread can stream over the list while other threads print.
     */
    private static final List<String> SENT = new CopyOnWriteArrayList<>();

    static {
        // Replaces System.out for the whole JVM once, when the class loads. Every println(String)
        // is recorded and still printed with autoflush; other print and println overloads are not
        // captured.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                SENT.add(line);
                super.println(line);
            }
        });
    }

    private BillingTestSupport() {
    }

    /**
     * Clears what lives on between tests in one sandbox: the two singletons, the store, the
     * messages; and gives Unity a new activity.
     */
    static void freshStart() throws Exception {
        setField(PurchaseHelper.class, null, "INSTANCE", null);
        // Both singletons live in static fields that survive between tests in one sandbox, hence
        // the reflection.
        setField(GoogleBillingHelper.class, null, "SharedInstance", null);
        PlayStore.reset();
        SENT.clear();
        // setup() drives the activity through create, start and resume.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Lets the 15-minute check cache and the ten-minute purchase cache run out, as time would.
     */
    static void expireCaches() throws Exception {
        // A zero timestamp lies far in the past, so each cache counts as expired on its next read.
        // Call this only after init: with no GoogleBillingHelper yet, setting an instance field on
        // null throws.
        setField(PurchaseHelper.class, PurchaseHelper.instance(), "mCheckTimestamp", 0L);
        setField(GoogleBillingHelper.class, GoogleBillingHelper.sharedInstance(), "mQueryPurchaseTimestamp", 0L);
    }

    private static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sign(KeyPair keys, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // Matches Security.verify, with SHA1withRSA over the UTF-8 bytes and standard Base64 that
        // Android's decoder accepts.
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    static String productJson(String sku, String type, String price) throws Exception {
        return new JSONObject().put("productId", sku).put("type", type).put("price", price).toString();
    }

    /**
     * The store's catalogue: one subscription at $4.99 and one in-app product at $0.99.
     */
    static void addProducts() throws Exception {
        PlayStore.addProduct(BillingClient.SkuType.SUBS, productJson(SUBS_SKU, "subs", "$4.99"));
        PlayStore.addProduct(BillingClient.SkuType.INAPP, productJson(INAPP_SKU, "inapp", "$0.99"));
    }

    /**
     * Play's purchase JSON, not yet acknowledged; purchaseState 0 is purchased, 2 pending.
     */
    private static String purchaseJson(String sku, String token, int purchaseState) throws Exception {
        // The orderId is built from the token, so token "abc" gives "GPA.abc"; purchaseTime is
        // always 1.
        return new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.example.game")
                .put("productId", sku).put("purchaseTime", 1L).put("purchaseState", purchaseState)
                .put("purchaseToken", token).put("acknowledged", false).toString();
    }

    static void own(String sku, String token, int purchaseState, KeyPair signer) throws Exception {
        String json = purchaseJson(sku, token, purchaseState);
        PlayStore.addOwnedPurchase(json, sign(signer, json));
    }

    static void handOverNextFlowPurchase(String sku, String token, KeyPair signer) throws Exception {
        String json = purchaseJson(sku, token, 0);
        // Kept for the next launchBillingFlow only; as the tests show, with none set the flow
        // comes back cancelled.
        PlayStore.setNextFlowPurchase(json, sign(signer, json));
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling the main looper and then sleeping 10 ms, about five seconds,
        // so that pool threads can post back between rounds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop, so a condition met on the last round still passes.
        assertTrue("no answer in time", done.getAsBoolean());
    }

    static <T> GFuture<T> await(GFuture<T> future) throws InterruptedException {
        idleUntil(() -> future.isSuccessful() || future.isError() || future.isCancelled());
        return future;
    }

    /**
     * Waits for the next message UnityPlayer prints for that object and method, and returns it.
     */
    static String awaitMessage(String gameObject, String method) throws Exception {
        String prefix = "UnitySendMessage " + gameObject + "." + method + ": ";
        idleUntil(() -> SENT.stream().anyMatch(line -> line.startsWith(prefix)));
        // findFirst takes the oldest matching line, and removing it lets a second call with the
        // same prefix wait for the next message.
        String line = SENT.stream().filter(l -> l.startsWith(prefix)).findFirst().get();
        SENT.remove(line);
        return line.substring(prefix.length());
    }
}
