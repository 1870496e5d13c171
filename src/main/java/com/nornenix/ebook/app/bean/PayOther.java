/*
 * Holds two strings, paycname and paycaccount, each set and read on its own, with no checks and no
 * link between them.
 */
package com.nornenix.ebook.app.bean;

/**
 * 其他
 * */
public class PayOther {
    private String paycname;
    private String paycaccount;

    public void setPaycname(String paycname) {
        this.paycname = paycname;
    }

    public void setPaycaccount(String paycaccount) {
        this.paycaccount = paycaccount;
    }

    public String getPaycname() {
        return paycname;
    }

    public String getPaycaccount() {
        return paycaccount;
    }
}
