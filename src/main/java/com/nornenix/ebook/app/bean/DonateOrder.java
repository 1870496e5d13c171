/*
 * Carries one payment order as plain fields with getters and setters: product codes, order id,
 * package and product name, two amounts, a currency type, payment status, and the payer's IP,
 * source app, times, OS version and device. Nothing is checked when a value is set, so codes and
 * amounts outside the documented values are stored as given. Unlike Book, it does not implement
 * Serializable.
 */
package com.nornenix.ebook.app.bean;

public class DonateOrder {
    /**
     * (商品号;0赞助书籍 1广告 3赞助 4ICON)
     */
    private int PcId;
    /**
     * 商品子号
     */
    private int PmId;
    /**
     * Order id as text; null until setOrderId is called.
     */
    private String OrderId;
    /**
     * 商品包名
     */
    private String PkgName;
    /**
     * 商品名称
     */
    private String ProName;
    /**
     * 价格(实际金币)
     */
    private double Money;
    /**
     * 金币类型
     */
    private String MoneyType;
    /**
     * 展示金币、、打折金币
     */
    private double RealMoney;
    /**
     * -1：创建。1：成功 2：失败 3：退款
     */
    private int PayStatus;
    /**
     * Payer IP as a plain string; it is not parsed or checked.
     */
    private String Ip;
    /**
     * 付款来源APP
     */
    private String Agent;
    /**
     * 创建时间
     */
    private String CreateTime;
    /**
     * 支付时间
     */
    private String PayTime;
    /**
     * Android系统版本号
     */
    private String OsType;
    /**
     * 手机品牌
     */
    private String Device;

    /**
     * Any int is accepted. An unset int is 0, so an order whose PcId was never set reads as code
     * 0, the first code in the field comment.
     */
    public void setPcId(int pcId) {
        PcId = pcId;
    }

    public void setPmId(int pmId) {
        PmId = pmId;
    }

    public void setOrderId(String orderId) {
        OrderId = orderId;
    }

    public void setPkgName(String pkgName) {
        PkgName = pkgName;
    }

    public void setProName(String proName) {
        ProName = proName;
    }

    /**
     * Money and RealMoney are separate doubles, and neither setter derives one from the other, so
     * both must be set.
     */
    public void setMoney(double money) {
        Money = money;
    }

    public void setMoneyType(String moneyType) {
        MoneyType = moneyType;
    }

    public void setRealMoney(double realMoney) {
        RealMoney = realMoney;
    }

    /**
     * Any int is accepted. A new order holds 0 here, which is none of the listed statuses -1, 1, 2
     * or 3, until a status is set.
     */
    public void setPayStatus(int payStatus) {
        PayStatus = payStatus;
    }

    public void setIp(String ip) {
        Ip = ip;
    }

    public void setAgent(String agent) {
        Agent = agent;
    }

    /**
     * Both the create and pay times are strings and are stored unparsed.
     */
    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public void setPayTime(String payTime) {
        PayTime = payTime;
    }

    public void setOsType(String osType) {
        OsType = osType;
    }

    public void setDevice(String device) {
        Device = device;
    }

    public int getPcId() {
        return PcId;
    }

    public int getPmId() {
        return PmId;
    }

    public String getOrderId() {
        return OrderId;
    }

    public String getPkgName() {
        return PkgName;
    }

    public String getProName() {
        return ProName;
    }

    public double getMoney() {
        return Money;
    }

    public String getMoneyType() {
        return MoneyType;
    }

    public double getRealMoney() {
        return RealMoney;
    }

    public int getPayStatus() {
        return PayStatus;
    }

    public String getIp() {
        return Ip;
    }

    public String getAgent() {
        return Agent;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public String getPayTime() {
        return PayTime;
    }

    public String getOsType() {
        return OsType;
    }

    public String getDevice() {
        return Device;
    }
}
