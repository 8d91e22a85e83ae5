/*
 * Wraps a Play Billing Purchase so that its acknowledged flag can be overridden. Every other
 * getter, toString, equals and hashCode forwards to the wrapped purchase. The base constructor
 * gets an empty JSON object and an empty signature, so the real purchase data lives only in the
 * wrapped instance.
 */
package com.mivevex.googlepurchase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;

public class PurchaseWrap extends Purchase {
    private Purchase mPurchase;
    private Boolean mIsAcknowledged;

    /**
     * A null acknowledged value means isAcknowledged defers to the wrapped purchase; the base
     * constructor's JSON parse is why JSONException is declared.
     */
    public PurchaseWrap(@NonNull Purchase purchase, @Nullable Boolean acknowledged) throws JSONException {
        super("{}", "");
        mPurchase = purchase;
        mIsAcknowledged = acknowledged;
    }

    /**
     * Package-private, so only code in this package can change the override; passing null restores
     * forwarding to the wrapped purchase.
     */
    void setAcknowledged(Boolean acknowledged) {
        mIsAcknowledged = acknowledged;
    }

    @Override
    public boolean isAcknowledged() {
        if (mIsAcknowledged == null) {
            return mPurchase.isAcknowledged();
        }
        return mIsAcknowledged;
    }

    @Override
    public String getOrderId() {
        return mPurchase.getOrderId();
    }

    @Override
    public String getPackageName() {
        return mPurchase.getPackageName();
    }

    @Override
    public String getSku() {
        return mPurchase.getSku();
    }

    @Override
    public long getPurchaseTime() {
        return mPurchase.getPurchaseTime();
    }

    @Override
    public String getPurchaseToken() {
        return mPurchase.getPurchaseToken();
    }

    @Override
    public int getPurchaseState() {
        return mPurchase.getPurchaseState();
    }

    @Nullable
    @Override
    public String getDeveloperPayload() {
        return mPurchase.getDeveloperPayload();
    }

    @Override
    public boolean isAutoRenewing() {
        return mPurchase.isAutoRenewing();
    }

    @Override
    public String getOriginalJson() {
        return mPurchase.getOriginalJson();
    }

    @Override
    public String getSignature() {
        return mPurchase.getSignature();
    }

    @Override
    public String toString() {
        return mPurchase.toString();
    }

    @Override
    public boolean equals(Object other) {
        // The wrapped purchase decides equality against the given object, and hashCode matches the
        // wrapped purchase's hash.
        return mPurchase.equals(other);
    }

    @Override
    public int hashCode() {
        return mPurchase.hashCode();
    }
}
