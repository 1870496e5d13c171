/*
 * Describes one search platform: a name, an id, a sort position and an open flag set by the
 * constructor, plus host prefixes, a replacement regex and several short-named strings set later
 * through setters. Those other fields stay null until their setters run. compareTo orders
 * platforms by ascending sort, so a list of them can be ordered with Collections.sort or kept in a
 * sorted collection.
 */
package com.nornenix.ebook.app.bean;

public class SearchPlatform implements Comparable {
    private String apihost;//域名

    private String coverhost;//封面图片前加

    private String bl;
    private String bd;
    private String bn;
    private String ba;
    private String bc;
    private String bt;
    private String bi;

    private String replaceReg;//正则替换

    private String tp;


    private String sename;
    private String pid;
    /**
     * Sort key read by compareTo; smaller values come first.
     */
    private int sort;
    private boolean isopen;


    /**
     * Only these four fields are set here; apihost, coverhost, replaceReg and the short-named
     * fields stay null.
     */
    public SearchPlatform(String sename, String pid, int sort, boolean isopen) {
        this.sename = sename;
        this.pid = pid;
        this.sort = sort;
        this.isopen = isopen;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * isopen() and getIsopen() both return this same field.
     */
    public boolean isopen() {
        return isopen;
    }


    public void setApihost(String apihost) {
        this.apihost = apihost;
    }

    public void setCoverhost(String coverhost) {
        this.coverhost = coverhost;
    }

    public void setBl(String bl) {
        this.bl = bl;
    }

    public void setBd(String bd) {
        this.bd = bd;
    }

    public void setBn(String bn) {
        this.bn = bn;
    }

    public void setBa(String ba) {
        this.ba = ba;
    }

    public void setBc(String bc) {
        this.bc = bc;
    }

    public void setBt(String bt) {
        this.bt = bt;
    }

    public void setBi(String bi) {
        this.bi = bi;
    }

    public void setTp(String tp) {
        this.tp = tp;
    }

    public void setReplaceReg(String replaceReg) {
        this.replaceReg = replaceReg;
    }

    public void setSename(String sename) {
        this.sename = sename;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setIsopen(boolean isopen) {
        this.isopen = isopen;
    }

    public String getApihost() {
        return apihost;
    }

    public String getCoverhost() {
        return coverhost;
    }

    public String getBl() {
        return bl;
    }

    public String getBd() {
        return bd;
    }

    public String getBn() {
        return bn;
    }

    public String getBa() {
        return ba;
    }

    public String getBc() {
        return bc;
    }

    public String getBt() {
        return bt;
    }

    public String getBi() {
        return bi;
    }

    public String getTp() {
        return tp;
    }

    public String getReplaceReg() {
        return replaceReg;
    }

    public String getSename() {
        return sename;
    }

    public int getSort() {
        return sort;
    }

    public boolean getIsopen() {
        return isopen;
    }

    /**
     * Comparable is raw, so the argument is cast: an object that is not a SearchPlatform throws
     * ClassCastException, and null throws NullPointerException when its sort is read. For example,
     * sort 3 against sort 5 gives -2, so the first comes before the second; equal sorts give 0.
     */
    @Override
    public int compareTo(Object o) {
        SearchPlatform platform = (SearchPlatform) o;
        return sort - platform.sort;
    }
}
