/*
 * A book row kept through LitePal with a server id, a name and an author. author can be set but
 * has no getter, so only bId and name are read back through accessors.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 热门书, 按书名与作者找到服务器上的书 id
 */
public class TopBook extends DataSupport {
    private String bId;
    private String name;
    private String author;

    public String getbId() {
        return bId;
    }

    public void setbId(String bId) {
        this.bId = bId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
