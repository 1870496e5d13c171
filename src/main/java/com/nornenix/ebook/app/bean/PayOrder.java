/*
 * Stores one payment order id in the local database through LitePal, whose DataSupport base
 * provides the save and query methods.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

public class PayOrder extends DataSupport{
    private String payOrderId;

    public PayOrder(String payOrderId) {

        this.payOrderId = payOrderId;
    }

    public String getPayOrderId() {
        return payOrderId;
    }

    public void setPayOrderId(String payOrderId) {
        this.payOrderId = payOrderId;
    }
}
