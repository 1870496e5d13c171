/*
 * Holds one market entry as four strings (id, mktpgk, mktname and a default value) and returns
 * them through getters, with no checks.
 */
package com.nornenix.ebook.app.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 市场评论Bean
 */
public class AppraisePlatform {
    private String id;
    private String mktpgk;
    private String mktname;
    /**
     * Gson maps the JSON key default to this field, because default is a reserved word in Java and
     * cannot be a field name.
     */
    @SerializedName("default")
    private String defaultX;
    public void setId(String id) {
        this.id = id;
    }
    public void setMktpgk(String mktpgk) {
        this.mktpgk = mktpgk;
    }
    public void setMktname(String mktname) {
        this.mktname = mktname;
    }
    public void setDefaultX(String defaultX) {
        this.defaultX = defaultX;
    }

    public String getId() {
        return id;
    }

    public String getMktpgk() {
        return mktpgk;
    }

    public String getMktname() {
        return mktname;
    }

    public String getDefaultX() {
        return defaultX;
    }
}
