/*
 * Checked exception that carries a BillingResult. Every constructor ends in the (BillingResult,
 * Exception) one, which takes the exception message from the result and keeps the result for
 * getResult.
 */
package com.nornenix.ebook.app.pay;

public class IabException extends Exception {
    BillingResult result;

    /**
     * 用指定的响应和数据创建异常。
     *
     */
    public IabException(BillingResult r) {
        this(r, null);
    }

    /**
     * 用指定的响应和数据创建异常
     *
     */
    public IabException(int billingResponse, String message) {
        // Wraps the raw response code and message in a new BillingResult before chaining.
        this(new BillingResult(billingResponse, message));
    }

    /**
     * 用指定的响应和数据创建异常
     *
     */
    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    /**
     * 用指定的响应和数据创建异常
     *
     */
    public IabException(int billingResponse, String message, Exception cause) {
        this(new BillingResult(billingResponse, message), cause);
    }

    /** Returns the billing result for this error. */
    public BillingResult getResult() { return result; }
}
