/*
 * Unchecked exception that carries a billing response code with its message, read back through
 * getResponseCode.
 */
package com.mivevex.googlepurchase;

public class BillingResultException extends RuntimeException {
    private int mCode;

    public BillingResultException(int code, String msg) {
        super(msg);
        mCode = code;
    }

    public int getResponseCode() {
        return mCode;
    }
}
