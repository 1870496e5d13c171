/*
 * A LitePal row and Serializable object for one table-of-contents entry: book id, chapter oid,
 * neighbour links, name, url, volume name and whether text exists, plus a position kept only in
 * memory.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

import java.io.Serializable;

/**
 * 目录中的一章; pid / nid 为上一章 / 下一章的 oid. 卷名行的 url 为 ROLLNAME_LAYOUT_KEY
 */
public class ChapterBean extends DataSupport implements Serializable {
    private String novelId;
    private String oid;
    private String pid;
    private String nid;
    private String name;
    private String url;
    private String rollName;
    private boolean hasContent;
    /**
     * 在目录中的位置, 不存库
     */
    private transient int position;

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRollName() {
        return rollName;
    }

    public void setRollName(String rollName) {
        this.rollName = rollName;
    }

    public boolean isHasContent() {
        return hasContent;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * 卷名行(不可打开)
     */
    public boolean isGroup() {
        // The string literal comes first, so a null url simply returns false.
        return "ROLLNAME_LAYOUT_KEY".equals(url);
    }
}
