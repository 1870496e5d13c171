/*
 * A LitePal row and Serializable object for one shelf book. It holds identity and display data,
 * the reading position, the first and latest chapter, timestamps as text, a new-update flag, and
 * the chapter count, progress and state.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

import java.io.Serializable;

/**
 * 书架上的书; 字段名即 ContentValues 与查询中的列名(含 "Capter" 拼写与 max)
 */
public class CollectBook extends DataSupport implements Serializable {
    private String collectId;
    private String loginName;
    private String name;
    private String author;
    private String icon;
    /**
     * Stored as column bookDesc even though the accessors are getDesc and setDesc, so queries must
     * use bookDesc.
     */
    private String bookDesc;
    private String bookType;
    /**
     * 1 为本地导入的文件
     */
    private int fileType;
    /**
     * readChapterId, readChapterName and readPage together mark where reading stopped; nothing
     * here checks that they agree.
     */
    private String readChapterId;
    private String readChapterName;
    private int readPage;
    private String firstChapterId;
    /**
     * LitePal takes column names from field names, so renaming or correcting this spelling changes
     * the column and breaks stored data and queries that use it.
     */
    private String lastCapterId;
    private String lastCapterName;
    private String lastUpdateTime;
    private String saveTime;
    private String stickTime;
    /**
     * The field is named isNew, the getter is isNew() and the setter is setNew; the column follows
     * the field.
     */
    private boolean isNew;
    /**
     * 章节数
     */
    private int max;
    private int progress;
    private int state;

    public String getCollectId() {
        return collectId;
    }

    public void setCollectId(String collectId) {
        this.collectId = collectId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDesc() {
        return bookDesc;
    }

    public void setDesc(String desc) {
        this.bookDesc = desc;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getReadChapterId() {
        return readChapterId;
    }

    public void setReadChapterId(String readChapterId) {
        this.readChapterId = readChapterId;
    }

    public String getReadChapterName() {
        return readChapterName;
    }

    public void setReadChapterName(String readChapterName) {
        this.readChapterName = readChapterName;
    }

    public int getReadPage() {
        return readPage;
    }

    public void setReadPage(int readPage) {
        this.readPage = readPage;
    }

    public String getFirstChapterId() {
        return firstChapterId;
    }

    public void setFirstChapterId(String firstChapterId) {
        this.firstChapterId = firstChapterId;
    }

    public String getLastCapterId() {
        return lastCapterId;
    }

    public void setLastCapterId(String lastCapterId) {
        this.lastCapterId = lastCapterId;
    }

    public String getLastCapterName() {
        return lastCapterName;
    }

    public void setLastCapterName(String lastCapterName) {
        this.lastCapterName = lastCapterName;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }

    public String getStickTime() {
        return stickTime;
    }

    public void setStickTime(String stickTime) {
        this.stickTime = stickTime;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public int getState() {
        return state;
    }
}
