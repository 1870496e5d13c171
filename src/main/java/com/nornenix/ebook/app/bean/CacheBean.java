/*
 * A LitePal row for one cached url, holding the body, the save time as a long, the Last-Modified
 * value and the clear flag as text.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 按 url 缓存的数据; lastModified 作为 If-Modified-Since 发回, clear 为 "true" 时可被清除
 */
public class CacheBean extends DataSupport {
    private String url;
    private String data;
    private long time;
    private String lastModified;
    private String clear;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setClear(String clear) {
        this.clear = clear;
    }
}
