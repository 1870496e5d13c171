/*
 * Describes one purchasable product for display: id, package, cover image, coin amount, price,
 * price label, privilege text, days and word count. Every field, numeric ones included, is a
 * String, so callers must parse values before any arithmetic and get null for anything never set.
 */
package com.nornenix.ebook.app.bean;

public class PayCommodity {

    private String proid;
    private String pkg; // 商品包名
    private String cover; // 商品图片
    /**
     * Coin amount as text; a value such as "300" must be parsed to a number before it is used in a
     * calculation.
     */
    private String money; // 金币
    private String price; // 价格
    private String priceshow; //什么连续包月，促销，免费等显示
    private String privilege; //连续包月，限时优惠,300金币
    /**
     * Days and word count are strings too, not ints.
     */
    private String days; //天数
    private String words; //万字

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setProid(String proid) {
        this.proid = proid;
    }

    public void setPriceshow(String priceshow) {
        this.priceshow = priceshow;
    }

    public void setPrivilege(String privilege) {
        this.privilege = privilege;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getWords() {
        return words;
    }

    public String getCover() {
        return cover;
    }

    public String getMoney() {
        return money;
    }

    public String getProid() {
        return proid;
    }

    public String getPriceshow() {
        return priceshow;
    }

    public String getPrivilege() {
        return privilege;
    }

    public String getDays() {
        return days;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
