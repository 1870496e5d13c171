/*
 * A LitePal row for a viewed book: id, name, author, category, a text, the icon and the save time.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 浏览足迹, 每本书一条
 */
public class Footprint extends DataSupport {
    /**
     * The one-row-per-book rule rests on this id; the class does not enforce uniqueness, so that
     * rule lives with the code that saves rows.
     */
    private String novelId;
    private String name;
    private String author;
    private String category;
    private String content;
    private String icon;
    /**
     * Has a setter only; it is written on save and read back through column queries.
     */
    private String saveTime;

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }
}
