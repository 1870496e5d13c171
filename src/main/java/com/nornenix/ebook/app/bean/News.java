/*
 * A message row saved through LitePal and also Serializable. The five-argument constructor sets
 * the server fields (nid, title, description, pubtime, type). deleted and read start as null and
 * false and change only through their setters.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

import java.io.Serializable;

/**
 * 消息; deleted 为 "true" / "false"
 */
public class News extends DataSupport implements Serializable {
    private String nid;
    private String title;
    private String description;
    private String pubtime;
    private String type;
    /**
     * Its accessors are getDelete and setDelete, which are not named after the field.
     */
    private String deleted;
    private boolean read;

    public News() {
    }

    public News(String nid, String title, String description, String pubtime, String type) {
        this.nid = nid;
        this.title = title;
        this.description = description;
        this.pubtime = pubtime;
        this.type = type;
    }

    public String getNid() {
        return nid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPubtime() {
        return pubtime;
    }

    public String getType() {
        return type;
    }

    public String getDelete() {
        return deleted;
    }

    public void setDelete(String delete) {
        this.deleted = delete;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
