/*
 * Wraps the Play Billing client so that most of its operations return a GFuture instead of taking
 * callbacks. Public calls queue a Runnable in mTasks through execPendingTask, and mExecRunnable
 * runs them one per post to the main thread. When the client is not ready, a reconnect is posted
 * instead, and onBillingSetupFinished drains the queue once setup reports OK. A purchase starts
 * with launchBillingFlow, which first resolves SKU details (cached for ten minutes) and stores the
 * pending future. onPurchasesUpdated completes that future after signature checks and starts
 * acknowledgement. Owned purchases are queried on a work thread, verified, and cached per SKU for
 * ten minutes.
 */
package com.mivevex.googlepurchase;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quarkgame.foundation.thread.BackgroundTask;
import com.quarkgame.foundation.thread.GFuture;
import com.quarkgame.foundation.thread.GlobalThreadQueue;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 对 Google 内购接口做了一些封装,接口调用改为全部采用异步。
 */
public class GoogleBillingHelper implements PurchasesUpdatedListener {
    /**
     * Set once by initSharedInstance; sharedInstance() returns null until then.
     */
    private static GoogleBillingHelper SharedInstance;
    private BillingClient mBillingClient;
    /**
     * True between startConnection and its setup or disconnect callback, so connect() does not
     * begin a second attempt while one is outstanding.
     */
    private boolean mIsConnecting;

    //当前进行中的支付对应的GFuture
    private GFuture<List<Purchase>> mCurrentPurchaseFuture;
    /**
     * Payload given to launchBillingFlow, held until onPurchasesUpdated passes it to the
     * acknowledgement of the new purchases; cleared together with mCurrentPurchaseFuture.
     */
    private String mCurrentPurchasePayload;

    private static String TAG = "billing";
    /**
     * Signature-verified purchases keyed by SKU; added to by onPurchasesUpdated and replaced
     * wholesale by each executeQueryPurchases that returns a map.
     */
    private Map<String, List<Purchase>> mValidPurchase = new ConcurrentHashMap<>();
    private PublicKey mPublicKey;
    /**
     * Pending billing operations, run in FIFO order by mExecRunnable.
     */
    private LinkedBlockingQueue<Runnable> mTasks = new LinkedBlockingQueue<>();

    /**
     * Parsing the key can throw IOException before any client is built; the first connection
     * attempt is posted to the main thread, not started here.
     */
    public GoogleBillingHelper(@NonNull Context context, @NonNull String base64PublicKey) throws IOException {
        mPublicKey = Security.generatePublicKey(base64PublicKey);
        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        reConnect();
    }

    public static GoogleBillingHelper sharedInstance() {
        return SharedInstance;
    }

    /**
     * Double-checked creation: once an instance exists, the arguments of later calls are ignored
     * and the first instance is returned.
     */
    public static GoogleBillingHelper initSharedInstance(@NonNull Context context, @NonNull String base64PublicKey) throws IOException {
        if (SharedInstance != null)
            return SharedInstance;
        synchronized (GoogleBillingHelper.class) {
            if (SharedInstance != null)
                return SharedInstance;

            SharedInstance = new GoogleBillingHelper(context, base64PublicKey);
        }

        return SharedInstance;
    }


    /**
     * Returns at once when connected or while an attempt is outstanding; both callbacks clear
     * mIsConnecting so a later attempt can start.
     */
    private void connect() {
        if (mBillingClient.isReady() || mIsConnecting)
            return;

        mIsConnecting = true;

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                GoogleBillingHelper.this.onBillingSetupFinished(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                GoogleBillingHelper.this.onBillingServiceDisconnected();
            }
        });
    }

    /**
     * On OK the queue is drained; the reConnect that follows only posts a connect() that returns
     * early because the client is ready.
     */
    private void onBillingSetupFinished(BillingResult billingResult) {
        mIsConnecting = false;
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingResponseCode.OK) {
            execPendingTask(null);
        }

        // BILLING_UNAVAILABLE runs queued tasks without the readiness check, so they execute
        // instead of waiting for a connection; every other code, OK included, posts another
        // connect().
        if (BillingClient.BillingResponseCode.BILLING_UNAVAILABLE == responseCode) {
            execPendingTask(null, false);
        } else {
            reConnect();
        }
    }

    private void onBillingServiceDisconnected() {
        mIsConnecting = false;
        reConnect();
    }

    /**
     * Defers connect() to the main thread through GlobalThreadQueue; failed setups and disconnects
     * come back here, which makes connection retries repeat until one succeeds or billing is
     * reported unavailable.
     */
    private void reConnect() {
        GlobalThreadQueue.shareInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    /**
     * Completes the future stored by the last successful launchBillingFlow; if none is pending,
     * verified purchases are still cached and acknowledged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingResponseCode.OK) {
            if (purchases != null) {
                //包装purchases 防止使用者修改，然后一旦purchase修改则无效
                List<Purchase> items = new ArrayList<>(purchases.size());
                // Purchases that fail signature verification are left out of both the returned
                // list and the cache, so an OK response holding only unverifiable purchases ends
                // as an error.
                for (Purchase p : purchases) {
                    if (Security.verify(mPublicKey, p.getOriginalJson(), p.getSignature())) {
                        try {
                            // The caller gets PurchaseWrap objects while the cache keeps the
                            // original Purchase; if a wrap cannot be built it is skipped, but the
                            // purchase is still cached.
                            items.add(new PurchaseWrap(p, null));
                        } catch (Exception ex) {

                        }
                        List<Purchase> pl = mValidPurchase.get(p.getSku());
                        if (null == pl) {
                            pl = new ArrayList<>();
                            mValidPurchase.put(p.getSku(), pl);
                        }

                        pl.add(p);
                    }
                }

                // Acknowledgement is started before the future completes, using the payload saved
                // by launchBillingFlow.
                if (items.size() > 0) {
                    handlePurchases(items, mCurrentPurchasePayload);
                    if (mCurrentPurchaseFuture != null)
                        mCurrentPurchaseFuture.setResultWithSuccessful(items);
                } else {
                    if (mCurrentPurchaseFuture != null)
                        mCurrentPurchaseFuture.setResultWithError(new BillingResultException(BillingClient.BillingResponseCode.ERROR, "not purchase data"));
                }
            } else {
                if (mCurrentPurchaseFuture != null)
                    mCurrentPurchaseFuture.setResultWithError(new BillingResultException(BillingClient.BillingResponseCode.ERROR, "not purchase data"));
            }
        } else if (BillingResponseCode.USER_CANCELED == responseCode) {
            //取消则为空
            if (mCurrentPurchaseFuture != null)
                mCurrentPurchaseFuture.setResultWithCanceled();
        } else {
            if (mCurrentPurchaseFuture != null)
                mCurrentPurchaseFuture.setResultWithError(new BillingResultException(responseCode, billingResult.getDebugMessage()));
        }

        // Reset on every path so the next launch does not see a stale future or payload.
        mCurrentPurchasePayload = null;
        mCurrentPurchaseFuture = null;
    }

    /**
     * 支付流程 5,支付成功后向Google确认订单。
     */
    private void handlePurchases(List<Purchase> purchases, String payload) {
        // Each purchase is acknowledged on its own; the outcome is only logged and never reaches
        // the purchase future.
        for (Purchase purchase : purchases) {
            acknowledge(purchase, payload).addCompletedListener(new GFuture.GFutureListener<Boolean>() {
                @Override
                public void apply(GFuture<Boolean> future) {
                    if (future.isSuccessful()) {
                        // Only a PurchaseWrap can record the acknowledgement; a plain Purchase is
                        // left unchanged.
                        if (purchase instanceof PurchaseWrap) {
                            ((PurchaseWrap) purchase).setAcknowledged(true);
                        }

                        Log.d(TAG, String.format("订单 %s 确认完成。", purchase.getOrderId()));
                    } else if (future.isError()) {
                        // BillingResultException carries the billing code; other errors only have
                        // a message to log.
                        if (future.getError() instanceof BillingResultException) {
                            int code = ((BillingResultException) future.getError()).getResponseCode();
                            Log.d(TAG, String.format("订单 %s 确认失败。code = %d", purchase.getOrderId(), code));

                        } else {
                            Log.d(TAG, String.format("订单 %s 确认失败。err:%s", purchase.getOrderId(), future.getError().getMessage()));
                        }
                    }
                }
            });
        }
    }

    /**
     * 依次执行任务队列中的待处理任务
     */
    private Runnable mExecRunnable = new Runnable() {
        @Override
        public void run() {
            // Takes one task per post; an empty queue ends the chain until the next
            // execPendingTask.
            Runnable task = mTasks.poll();
            if (task != null) {
                task.run();
                // Schedules itself again, or a reconnect if the client is no longer ready, so
                // tasks run strictly one after another, each in its own main-thread post.
                execPendingTask(null);
            }
        }
    };

    private void execPendingTask(Runnable task) {
        execPendingTask(task, true);
    }

    /**
     * retryConnected=false skips the readiness check and is passed only after BILLING_UNAVAILABLE.
     * Otherwise a task added while the client is not ready waits in mTasks until
     * onBillingSetupFinished drains the queue.
     */
    private void execPendingTask(Runnable task, boolean retryConnected) {
        if (task != null) {
            mTasks.add(task);
        }

        if (retryConnected && !mBillingClient.isReady()) {
            reConnect();
        } else {
            GlobalThreadQueue.shareInstance().postToMain(mExecRunnable);
        }
    }

    /**
     * Details from the latest successful querySkuDetails; it is never read while null because
     * mSkuMapTimestamp starts at 0.
     */
    private Map<String, SkuDetails> mSkuMap;
    private long mSkuMapTimestamp;

    /**
     * 支付流程 1,查询商品信息
     */
    public GFuture<SkuDetails> querySkuDetails(final String sku) {
        final GFuture<SkuDetails> skuFuture = new GFuture<>();
        // With the timestamp at 0 the difference is the whole epoch time, far above 600000 ms, so
        // the first call queries. A hit within ten minutes returns without touching the client.
        if (System.currentTimeMillis() - mSkuMapTimestamp < 10 * 60 * 1000) {
            SkuDetails details = mSkuMap.get(sku);

            if (details != null) {
                skuFuture.setResultWithSuccessful(details);
                return skuFuture;
            }
        }

        // The query runs as a queued task: subscriptions first, then in-app only after the
        // subscription query succeeds, with both merged into result.
        execPendingTask(new Runnable() {
            @Override
            public void run() {
                final Map<String, SkuDetails> result = new HashMap<>();
                final GFuture<Map<String, SkuDetails>> future = new GFuture<>();
                final GFuture<Map<String, SkuDetails>> inappFuture = new GFuture<>();
                executeQuerySkuDetails(future, sku, BillingClient.SkuType.SUBS);

                future.addCompletedListener(new GFuture.GFutureListener<Map<String, SkuDetails>>() {
                    @Override
                    public void apply(GFuture<Map<String, SkuDetails>> future) {
                        // An error or cancellation of the subscription query ends skuFuture, and
                        // the in-app query is never issued.
                        if (future.isError())
                            skuFuture.setResultWithError(future.getError());
                        else if (future.isCancelled()) {
                            skuFuture.setResultWithCanceled();
                        } else {

                            if (future.peek() != null && future.peek().size() > 0) {
                                result.putAll(future.peek());
                            }

                            executeQuerySkuDetails(inappFuture, sku, BillingClient.SkuType.INAPP);
                        }
                    }
                });

                inappFuture.addCompletedListener(new GFuture.GFutureListener<Map<String, SkuDetails>>() {
                    @Override
                    public void apply(GFuture<Map<String, SkuDetails>> future) {
                        if (future.isError())
                            skuFuture.setResultWithError(future.getError());
                        else if (future.isCancelled()) {
                            skuFuture.setResultWithCanceled();
                        } else {

                            if (future.peek() != null && future.peek().size() > 0) {
                                result.putAll(future.peek());
                            }

                            // The cache is replaced, not merged. Each query asks for one SKU, so
                            // the cache holds at most that SKU, and a lookup for any other SKU
                            // misses and queries again.
                            mSkuMap = result;
                            mSkuMapTimestamp = System.currentTimeMillis();
                            // A SKU unknown to both types completes successfully with null, which
                            // launchBillingFlow turns into ITEM_UNAVAILABLE.
                            skuFuture.setResultWithSuccessful(result.get(sku));
                        }
                    }
                });
            }
        });

        return skuFuture;
    }

    /**
     * Queries one SKU of one type. Completes future with a map from SKU to details, or with a
     * BillingResultException carrying the response code.
     */
    private void executeQuerySkuDetails(final GFuture<Map<String, SkuDetails>> future, final String sku, final String skuType) {
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        List<String> skuList = new ArrayList<String>();
        skuList.add(sku);
        params.setSkusList(skuList).setType(skuType);

        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     final List<SkuDetails> skuDetailsList) {
                        int code = billingResult.getResponseCode();
                        if (code == BillingResponseCode.OK) {
                            // The list-to-map conversion runs in a BackgroundTask on a work
                            // thread, and future is completed from onPostExecute.
                            GlobalThreadQueue.shareInstance().postToWork(null, new BackgroundTask<Void, Map<String, SkuDetails>>() {
                                @Nullable
                                @Override
                                protected Map<String, SkuDetails> doInBackground(@Nullable Void unused) {
                                    Map<String, SkuDetails> result = new HashMap<>();
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        result.put(skuDetails.getSku(), skuDetails);
                                    }

                                    return result;
                                }

                                @Override
                                protected void onPostExecute(@Nullable Map<String, SkuDetails> map) {
                                    future.setResultWithSuccessful(map);
                                }
                            });

                        } else {
                            future.setResultWithError(new BillingResultException(code, billingResult.getDebugMessage()));
                        }
                    }
                });
    }


    /**
     * Time of the last executeQueryPurchases completion; 0 means purchases were never queried.
     */
    private long mQueryPurchaseTimestamp;

    /**
     * 查询有效的本人订单
     */
    public GFuture<Map<String, List<Purchase>>> getAllValidPurchase() {
        // A cache hit hands out the live mValidPurchase map itself, not a copy.
        final GFuture<Map<String, List<Purchase>>> future = new GFuture<>();
        if (cacheIsValid()) {
            future.setResultWithSuccessful(mValidPurchase);
            return future;
        }

        execPendingTask(new Runnable() {
            @Override
            public void run() {
                executeQueryPurchases(future);
            }
        });

        return future;
    }

    public GFuture<List<Purchase>> getValidPurchase(final String sku) {
        final GFuture<List<Purchase>> future = new GFuture<>();
        if (cacheIsValid()) {
            // Completes with null when the SKU has no cached entry.
            future.setResultWithSuccessful(mValidPurchase.get(sku));
            return future;
        }

        execPendingTask(new Runnable() {
            @Override
            public void run() {
                // There is no per-SKU query, so a full query refreshes the cache and the SKU's
                // list is picked out of the resulting map.
                GFuture<Map<String, List<Purchase>>> snapshotFuture = new GFuture<>();
                executeQueryPurchases(snapshotFuture);

                snapshotFuture.afterCompletion(future, new GFuture.GFutureFunction<List<Purchase>, Map<String, List<Purchase>>>() {
                    @Override
                    public List<Purchase> apply(Map<String, List<Purchase>> result) {
                        List<Purchase> res = result.get(sku);
                        return res;
                    }
                });
            }
        });

        return future;
    }

    private boolean cacheIsValid() {
        // True only if a query has completed (timestamp above 0) less than 600000 ms (ten minutes)
        // ago; for example, a query 9 minutes old is reused and one 11 minutes old is not.
        return ((System.currentTimeMillis() - mQueryPurchaseTimestamp) < 10 * 60 * 1000) & (mQueryPurchaseTimestamp > 0);
    }

    /**
     * Runs both queries in doInBackground; onPostExecute stores the result in the cache and
     * completes future.
     */
    private void executeQueryPurchases(final GFuture future) {
        GlobalThreadQueue.shareInstance().postToWork(null, new BackgroundTask<Void, Map<String, List<Purchase>>>() {
            @Nullable
            @Override
            protected Map<String, List<Purchase>> doInBackground(@Nullable Void unused) {
                HashMap<String, List<Purchase>> result = new HashMap<>();

                // queryPurchases returns its result directly rather than through a listener, so it
                // runs inside doInBackground.
                Purchase.PurchasesResult purchasesInAppResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                // A failed in-app query is skipped silently, so the result then holds only
                // subscription purchases.
                if (purchasesInAppResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.OK) {
                    List<Purchase> purchasesInApp = purchasesInAppResult.getPurchasesList();

                    purchasesToMap(BillingClient.SkuType.INAPP, purchasesInApp, result);
                }

                // Without subscription support only in-app purchases are returned. A failed
                // subscription query fails the future and returns null, so onPostExecute leaves
                // mValidPurchase untouched.
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult purchasesResult =
                            mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                    int responseCode = purchasesResult.getResponseCode();
                    if (responseCode == BillingResponseCode.OK) {
                        List<Purchase> allPurchases = purchasesResult.getPurchasesList();

                        purchasesToMap(BillingClient.SkuType.SUBS, allPurchases, result);
                    } else {
                        future.setResultWithError(new BillingResultException(responseCode, purchasesResult.getBillingResult().getDebugMessage()));
                        result = null;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(@Nullable Map<String, List<Purchase>> map) {
                // Set on every completion, including the one where map is null.
                mQueryPurchaseTimestamp = System.currentTimeMillis();
                if (map != null) {
                    // Cleared and then refilled, so purchases missing from the new query results
                    // drop out of the cache.
                    mValidPurchase.clear();

                    if (map.size() > 0) {
                        mValidPurchase.putAll(map);
                    }

                    future.setResultWithSuccessful(map);
                }
            }
        });

    }

    /**
     * Synchronous feature check; a non-OK response is logged and treated as unsupported.
     */
    private boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            Log.d(TAG, String.format("areSubscriptionsSupported() got an error response: "
                    + billingResult.getDebugMessage()));
        }

        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * The SKU's list is created before verification, so a SKU whose purchases all fail
     * verification still appears, with an empty list.
     */
    private void purchasesToMap(String type, List<Purchase> purchases, Map<String, List<Purchase>> result) {
        for (Purchase purchase : purchases) {
            List<Purchase> list = result.get(purchase.getSku());
            if (list == null) {
                list = new ArrayList<>();
                result.put(purchase.getSku(), list);
            }

            if (Security.verify(mPublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                list.add(purchase);
            }
        }
    }

    /**
     * 支付流程 2,启动Google支付流程
     */
    @MainThread
    public GFuture<List<Purchase>> launchBillingFlow(final Activity activity, String sku, final String payload, final String obfuscatedAccountId, final String obfuscatedProfileId) {
        // Resolves the SKU through querySkuDetails, possibly from cache, then starts the flow with
        // the details; cancelling the returned future cancels the pending SKU lookup.
        final GFuture<List<Purchase>> future = new GFuture<>();
        final GFuture<SkuDetails> skuFuture = querySkuDetails(sku);
        future.addCancelledListener(new GFuture.GFutureListener<List<Purchase>>() {
            @Override
            public void apply(GFuture<List<Purchase>> future) {
                skuFuture.cancel(true);
            }
        });

        // Turns the details into the inner purchase future; null details (SKU not found under
        // either type) give an ITEM_UNAVAILABLE error instead of a launch.
        skuFuture.afterCompletionNext(future, new GFuture.GFutureFunction<GFuture<List<Purchase>>, SkuDetails>() {
            @Override
            public GFuture<List<Purchase>> apply(SkuDetails skuDetails) {
                GFuture<List<Purchase>> future;

                if (skuDetails == null) {
                    future = new GFuture<>();
                    future.setResultWithError(new BillingResultException(BillingResponseCode.ITEM_UNAVAILABLE, "Sku is not found"));
                } else {
                    future = launchBillingFlow(activity, skuDetails, payload, obfuscatedAccountId, obfuscatedProfileId);
                }
                return future;
            }
        }).afterCompletion(future, new GFuture.GFutureFunction<List<Purchase>, List<Purchase>>() {
            @Override
            public List<Purchase> apply(List<Purchase> purchases) {
                // Passes the purchase list to future unchanged.
                return purchases;
            }
        });


        return future;
    }


    @MainThread
    public GFuture<List<Purchase>> launchBillingFlow(final Activity activity, final SkuDetails skuDetails, final String payload, final String obfuscatedAccountId, final String obfuscatedProfileId) {
        // The launch runs from the task queue, so it waits for a ready client. The returned future
        // completes later in onPurchasesUpdated, not when launchBillingFlow returns OK.
        final GFuture<List<Purchase>> future = new GFuture<>();
        execPendingTask(new Runnable() {
            @Override
            public void run() {
                // The profile ID is sent only with an account ID; when the account ID is null, the
                // profile ID is dropped.
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(obfuscatedAccountId)
                        .setObfuscatedProfileId(obfuscatedAccountId == null ? null : obfuscatedProfileId).build();

                BillingResult billingResult = mBillingClient.launchBillingFlow(activity, params);
                int responseCode = billingResult.getResponseCode();

                if (responseCode == BillingResponseCode.OK) {
                    // Only one purchase can be pending: a second successful launch before
                    // onPurchasesUpdated replaces the stored future and payload.
                    mCurrentPurchaseFuture = future;
                    mCurrentPurchasePayload = payload;
                } else if (BillingResponseCode.USER_CANCELED == responseCode) {
                    future.setResultWithCanceled();
                } else {
                    future.setResultWithError(new BillingResultException(responseCode, billingResult.getDebugMessage()));
                }
            }
        });

        return future;
    }

    /**
     * 确认列表中尚未确认的订单。
     */
    public void acknowledge(List<Purchase> item, String payload) {
        // Null or empty lists do nothing and purchases already acknowledged are skipped; the
        // futures returned for the rest are discarded, so their results are not reported back.
        if (item == null || item.size() == 0)
            return;
        for (Purchase purchase : item) {
            if (purchase.isAcknowledged())
                continue;
            else
                GoogleBillingHelper.sharedInstance().acknowledge(purchase, payload);
        }
    }

    public GFuture<Boolean> acknowledge(final Purchase purchase, final String payload) {
        final GFuture<Boolean> future = new GFuture<>();
        // Only PURCHASED purchases are acknowledged. An already acknowledged one succeeds at once,
        // and any other state, such as pending, fails immediately with ERROR without a request.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.isAcknowledged()) {
                future.setResultWithSuccessful(Boolean.TRUE);
                return future;
            }
        } else {
            future.setResultWithError(new BillingResultException(BillingResponseCode.ERROR, "Purchase State is invalid"));
            return future;
        }

        // The acknowledgement goes through the queue, and the developer payload is attached to the
        // request.
        execPendingTask(new Runnable() {
            @Override
            public void run() {
                final AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).setDeveloperPayload(payload)
                                .build();

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                int responseCode = billingResult.getResponseCode();
                                if (responseCode == BillingResponseCode.OK) {
                                    future.setResultWithSuccessful(Boolean.TRUE);
                                } else {
                                    future.setResultWithError(new BillingResultException(responseCode, billingResult.getDebugMessage()));
                                }
                            }
                        });
            }
        });

        return future;
    }

    /** 消耗消费型商品。
     *
     * @param purchase 要消耗的购买对象。
     */
    public GFuture<Boolean> consume(final Purchase purchase, final String payload) {
        // Unlike acknowledge, no purchase-state check is made: the consume request is always
        // queued, and its response becomes TRUE or a BillingResultException with the response
        // code.
        final GFuture<Boolean> future = new GFuture<>();
        execPendingTask(new Runnable() {
            @Override
            public void run() {

                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .setDeveloperPayload(payload)
                        .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingResponseCode.OK) {
                            future.setResultWithSuccessful(Boolean.TRUE);
                        } else {
                            future.setResultWithError(new BillingResultException(responseCode, billingResult.getDebugMessage()));
                        }
                    }
                };

                mBillingClient.consumeAsync(consumeParams, listener);
            }
        });

        return future;
    }

}
