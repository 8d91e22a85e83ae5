/*
 * Connects a Unity game to Google Play Billing for one subscription product. init stores the
 * product id and channel, starts an asynchronous price lookup and reads the advertising ID; later
 * calls go through the shared GoogleBillingHelper. Purchase state is kept in two places: an
 * in-memory purchased flag with a timestamp, which check() reuses for up to 15 minutes, and a
 * status integer in default SharedPreferences that tracks subscribed, recovered and account-hold
 * changes. The Unity-facing overloads turn each future's outcome into a JSON string and send it to
 * the named game object and method with UnityPlayer.UnitySendMessage. init must run first, because
 * its values feed every later call.
 */
package com.mivevex.googlepurchase;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quarkgame.foundation.thread.GFuture;
import com.quarkgame.foundation.utils.StringUtil;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;

public class PurchaseHelper {
    /**
     * Returned by getPrice until a non-empty price string arrives from the store.
     */
    static private String DefaultPriceString = "";
    static private PurchaseHelper INSTANCE;

    /**
     * Persisted subscription states; UNSUBSCRIBED is only the default on read and is never written
     * back.
     */
    static private final int STATUS_UNSUBSCRIBED = 0;
    static private final int STATUS_SUBSCRIBED = 1; // 正常订阅
    static private final int STATUS_SUBSCRIPTION_RECOVERED = 2; // 订阅恢复(玩家续订)
    static private final int STATUS_ACCOUNT_HOLD = 7; // 订阅取消

    /**
     * Double-checked locking creates the single instance on the first call, and later calls skip
     * the lock once INSTANCE is set.
     */
    static public PurchaseHelper instance() {
        if (INSTANCE == null) {
            synchronized (PurchaseHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PurchaseHelper();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The product id; a non-empty value is what marks the helper as initialized.
     */
    private String mSku;
    private String mPriceString = null;
    /**
     * In-memory cache read by getPurchaseStatus; a timestamp of 0 means never checked, so the
     * first status read reports the cache as stale.
     */
    private boolean mIsPurchased = false;
    private long mCheckTimestamp = 0;
    private String mChannel;   // 渠道标识
    private String mAAID;   // Android Advertising ID

    /**
     * Any exception stops the remaining steps and is only printed. If billing setup throws, mSku
     * stays unset and isInitialized stays false. If the advertising ID lookup throws, mSku and
     * mChannel are already set but mAAID stays null, so purchases go out without an account id.
     */
    public void init(String sku, String base64PublicKey, String channel) {
        try {
            Context application = UnityPlayer.currentActivity.getApplicationContext();
            GoogleBillingHelper.initSharedInstance(application, base64PublicKey);
            mSku = sku;
            mChannel = channel;
            // Must come after mSku is assigned, because fetchPriceString returns early while the
            // helper is uninitialized.
            fetchPriceString();
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(application);
            mAAID = info.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isInitialized() {
        return !TextUtils.isEmpty(mSku);
    }

    /**
     * Asynchronous; mPriceString changes only on a successful, non-null result, so a failed lookup
     * keeps the previous price.
     */
    public void fetchPriceString() {
        if(!isInitialized()) {
            return;
        }
        GoogleBillingHelper.sharedInstance().querySkuDetails(mSku)
                .addSuccessfulListener(new GFuture.GFutureListener<SkuDetails>() {
            @Override
            public void apply(GFuture<SkuDetails> future) {
                if (future.peek() != null) {
                    mPriceString = future.peek().getPrice();
                }
            }
        });
    }

    public String getPrice() {
        if (TextUtils.isEmpty(mPriceString)) {
            return DefaultPriceString;
        }
        return mPriceString;
    }

    /**
     * Returns -1 when the cache is older than 900000 ms, and otherwise 1 or 0. Example: a check 10
     * minutes ago gives a delta of 600000, so the cached value is returned; the initial timestamp
     * of 0 gives a huge delta, so the result is -1.
     */
    public int getPurchaseStatus() {
        long delta = System.currentTimeMillis() - mCheckTimestamp;
        if (delta > 15 * 60 * 1000) { // 15 minute
            return -1;
        }
        return mIsPurchased ? 1 : 0;
    }

    /**
     * Sends check()'s outcome as JSON, e.g. {"status":"successfully","purchased":true}; on failure
     * it sends "failed", adds "code" only for a BillingResultException, and puts the message under
     * "error:".
     */
    public void check(final String gameObject, final String method) {
        check().addCompletedListener(new GFuture.GFutureListener<Boolean>() {
            @Override
            public void apply(GFuture<Boolean> future) {
                try {
                    JSONObject json = new JSONObject();
                    if (future.isSuccessful()) {
                        json.put("status", "successfully");
                        Boolean value = future.peek();
                        json.put("purchased", value);
                    } else {
                        json.put("status", "failed");
                        Exception e = future.getError();
                        if (e != null) {
                            if (e instanceof BillingResultException) {
                                json.put("code", ((BillingResultException) e).getResponseCode());
                            }
                            json.put("error:", e.getMessage());
                        }
                    }
                    UnityPlayer.UnitySendMessage(gameObject, method, json.toString());
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Queries any product id, independent of mSku, and forwards the store's original JSON nested
     * under "sku".
     */
    public void getSkuDetail(final String gameObject, final String method, String skuId) {
        GoogleBillingHelper.sharedInstance().querySkuDetails(skuId)
                .addCompletedListener(new GFuture.GFutureListener<SkuDetails>() {
                    @Override
                    public void apply(GFuture<SkuDetails> future) {
                        try {
                            JSONObject json = new JSONObject();
                            if (future.isSuccessful()) {
                                json.put("status", "successfully");
                                SkuDetails skuDetails = future.peek();
                                JSONObject skuDetailJson = new JSONObject(skuDetails.getOriginalJson());
                                json.put("sku", skuDetailJson);
                            } else {
                                json.put("status", "failed");
                                Exception e = future.getError();
                                if (e != null) {
                                    if (e instanceof BillingResultException) {
                                        json.put("code", ((BillingResultException) e).getResponseCode());
                                    }
                                    json.put("error:", e.getMessage());
                                }
                            }
                            UnityPlayer.UnitySendMessage(gameObject, method, json.toString());
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * A fresh cache answers at once without contacting the store; otherwise the valid purchases
     * for mSku are queried.
     */
    public GFuture<Boolean> check() {
        GFuture<Boolean> future = new GFuture<>();
        int status = getPurchaseStatus();
        if (status >= 0) {
            // getPurchaseStatus reports purchased as 1, which equals STATUS_SUBSCRIBED.
            future.setResultWithSuccessful(status == STATUS_SUBSCRIBED);
            return future;
        }

        GFuture<List<Purchase>> futurePurchases = GoogleBillingHelper.sharedInstance().getValidPurchase(mSku);
        futurePurchases.addCompletedListener(new GFuture.GFutureListener<List<Purchase>>() {
            @Override
            public void apply(GFuture<List<Purchase>> future) {
                if (future.isSuccessful()) {
                    List<Purchase> purchases = future.peek();
                    GoogleBillingHelper.sharedInstance().acknowledge(future.peek(), "");
                    // Any non-empty list counts as purchased. The timestamp is refreshed only on a
                    // successful query, so after a failure the cache stays stale and the next
                    // check queries the store again.
                    if (purchases != null && purchases.size() > 0) {
                        mIsPurchased = true;
                    } else {
                        mIsPurchased = false;
                    }
                    mCheckTimestamp = System.currentTimeMillis();
                }
            }
        });
        // Maps the purchase list to the caller's Boolean and updates the persisted state: a null
        // or empty list moves a subscribed or recovered status to account hold.
        futurePurchases.afterCompletion(future, new GFuture.GFutureFunction<Boolean, List<Purchase>>() {
            @Override
            public Boolean apply(List<Purchase> purchases) {
                if (purchases == null || purchases.size() <= 0) {
                    handleUnsubscribed();
                    return false;
                }
                handleSubscribed();
                return true;
            }
        });
        return future;
    }

    /**
     * Buys the product id given to init.
     */
    public void purchase(final String gameObject, final String method) {
        purchase(gameObject, method, mSku);
    }

    /**
     * The status is "successfully", "canceled" or "failed"; a failure with no exception reports
     * code "0" and an empty "error:" message.
     */
    public void purchase(final String gameObject, final String method, String productId) {
        purchase(productId).addCompletedListener(new GFuture.GFutureListener<List<Purchase>>() {
            @Override
            public void apply(GFuture<List<Purchase>> future) {
                try {
                    JSONObject json = new JSONObject();
                    if (future.isSuccessful()) {
                        json.put("status", "successfully");
                    } else if (future.isCancelled()) {
                        json.put("status", "canceled");
                    } else {
                        json.put("status", "failed");
                        Exception e = future.getError();
                        if (e != null) {
                            if (e instanceof BillingResultException) {
                                json.put("code", ((BillingResultException) e).getResponseCode());
                            }
                            json.put("error:", e.getMessage());
                        } else {
                            json.put("code", "0");
                            json.put("error:", "");
                        }
                    }
                    UnityPlayer.UnitySendMessage(gameObject, method, json.toString());
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Starts the billing flow on the current Unity activity with the generated account and profile
     * ids. On success the purchase is cached as bought, so check() returns true for the next 15
     * minutes without a query, and the persisted status is updated.
     */
    public GFuture<List<Purchase>> purchase(String productId) {
        GFuture<List<Purchase>> futurePurchases = GoogleBillingHelper.sharedInstance().launchBillingFlow(UnityPlayer.currentActivity,
                productId, null, generateObfuscatedAccountId(), generateObfuscatedProfileId());
        futurePurchases.addCompletedListener(new GFuture.GFutureListener<List<Purchase>>() {
            @Override
            public void apply(GFuture<List<Purchase>> future) {
                if (future.isSuccessful()) {
                    mIsPurchased = true;
                    mCheckTimestamp = System.currentTimeMillis();
                    handleSubscribed();
                }
            }
        });
        return futurePurchases;
    }

    /**
     * 由广告 ID 生成混淆账号标识：去掉连字符后按十六进制解码，再做 Base64 编码
     */
    private String generateObfuscatedAccountId() {
        // A hyphenated advertising ID loses its hyphens here. NO_PADDING drops the trailing '='
        // and NO_WRAP keeps the result on one line; without an advertising ID the method returns
        // null.
        if (!TextUtils.isEmpty(mAAID)) {
            String obfuscatedId = mAAID.replace("-", "");
            return "A:" + Base64.encodeToString(StringUtil.hexString2bytes(obfuscatedId), Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * 由渠道名生成混淆档案标识（Base64 编码）
     */
    private String generateObfuscatedProfileId() {
        // An empty channel still yields the bare "C:" prefix rather than null.
        if (TextUtils.isEmpty(mChannel)) {
            return "C:";
        }
        // Example: channel "ab" gives bytes 0x61 0x62, which encode as "YWI" without padding, so
        // the result is "C:YWI"; getBytes uses the platform default charset.
        return "C:" + Base64.encodeToString(mChannel.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private final static String SP_KEY_SUBSCRIPTION_KEY = "subscription-status";
    private int getLocalSubscriptionStatus() {
        // An unset key reads as STATUS_UNSUBSCRIBED.
        return PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext()).getInt(SP_KEY_SUBSCRIPTION_KEY, STATUS_UNSUBSCRIBED);
    }

    private void setLocalSubscriptionStatus(int status) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the new status.
        PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext()).edit().putInt(SP_KEY_SUBSCRIPTION_KEY, status).apply();
    }

    /**
     * Account hold becomes recovered and anything else becomes subscribed, so a recovered status
     * lasts only until the next successful check or purchase resets it to subscribed.
     */
    private void handleSubscribed() {
        if (getLocalSubscriptionStatus() == STATUS_ACCOUNT_HOLD) { // 曾经被取消
            setLocalSubscriptionStatus(STATUS_SUBSCRIPTION_RECOVERED);
        } else {
            setLocalSubscriptionStatus(STATUS_SUBSCRIBED);
        }
    }

    /**
     * Only a subscribed or recovered status moves to hold; unsubscribed and hold stay as they are.
     */
    private void handleUnsubscribed() {
        int current = getLocalSubscriptionStatus();
        if ((current == STATUS_SUBSCRIBED) || (current == STATUS_SUBSCRIPTION_RECOVERED)) {// 之前订阅了
            setLocalSubscriptionStatus(STATUS_ACCOUNT_HOLD);
        }
    }

    /**
     * Reads only the persisted status; it neither queries the store nor looks at the 15-minute
     * cache.
     */
    public boolean isAccountHold() { // 订阅取消
        return (getLocalSubscriptionStatus() == STATUS_ACCOUNT_HOLD);
    }

    public boolean isRecovered() { // 订阅恢复
        return (getLocalSubscriptionStatus() == STATUS_SUBSCRIPTION_RECOVERED);
    }
}
