/*
 * Outcome of a billing call: the response code of the billing service (0 is success) or one of
 * BillingHelper's own negative codes, with a message for the log.
 */
package com.nornenix.ebook.app.pay;

public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }
}
