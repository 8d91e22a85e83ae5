package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play Billing Library's client (2.x), with PlayStore, the store's stand-in,
 * behind it. Listeners are answered on the main looper; queryPurchases, isFeatureSupported and
 * launchBillingFlow answer at once. A client that is not ready answers SERVICE_DISCONNECTED.
 */
public class BillingClient {
    /**
     * Only some of the library's codes: ITEM_ALREADY_OWNED, ITEM_NOT_OWNED and
     * FEATURE_NOT_SUPPORTED are absent.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private volatile boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here, unlike the library.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * No checks, whereas the library's build() throws without a listener or without
         * enablePendingPurchases().
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Nothing is bound, so onBillingServiceDisconnected is never called, unlike the library.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                int responseCode = PlayStore.connectionResponse();
                mReady = responseCode == BillingResponseCode.OK;
                listener.onBillingSetupFinished(new BillingResult(responseCode, ""));
            }
        });
    }

    /**
     * The answer of a call: SERVICE_DISCONNECTED while the client is not ready, else responseCode.
     */
    private BillingResult result(int responseCode) {
        return new BillingResult(mReady ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED,
                mReady ? "" : "Client is not ready");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult billingResult = result(BillingResponseCode.OK);
        final List<SkuDetails> skuDetailsList = mReady ? PlayStore.skuDetails(params.getSkuType(), params.getSkusList()) : null;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), mReady ? PlayStore.purchases(skuType) : null);
    }

    /**
     * Any feature answers OK once ready; the library checks what the device's Play Store supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    /**
     * The flow ends as the store decides: with the purchase a test handed it, or cancelled by the
     * user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored: no purchase screen is shown, unlike the library.
        if (!mReady)
            return result(BillingResponseCode.OK);
        final Purchase purchase = PlayStore.launchBillingFlow(params);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    mPurchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                } else {
                    mPurchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult billingResult = result(mReady ? PlayStore.acknowledge(params.getPurchaseToken()) : BillingResponseCode.OK);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(billingResult);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult billingResult = result(mReady ? PlayStore.consume(params.getPurchaseToken()) : BillingResponseCode.OK);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(billingResult, params.getPurchaseToken());
            }
        });
    }
}
