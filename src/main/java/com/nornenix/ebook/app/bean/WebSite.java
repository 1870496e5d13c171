/*
 * Holds a site's name, address and tag colour as strings. setTagcolor stores any string, so the
 * six-character, fourteen-choice rule in the field comment is not checked here.
 */
package com.nornenix.ebook.app.bean;

public class WebSite  {
    private String sitename;//站点名称
    private String siteurl;//站点地址
    private String tagcolor;//站点颜色：14选一（6位）

    public void setSitename(String sitename) {
        this.sitename = sitename;
    }

    public void setSiteurl(String siteurl) {
        this.siteurl = siteurl;
    }

    public void setTagcolor(String tagcolor) {
        this.tagcolor = tagcolor;
    }

    public String getSitename() {
        return sitename;
    }

    public String getSiteurl() {
        return siteurl;
    }

    public String getTagcolor() {
        return tagcolor;
    }
}
