/*
 * A plain bean with getters and setters. Nothing here keeps readPage inside allPage, or allPage
 * equal to the size of values, so callers must set these fields together.
 */
package com.nornenix.ebook.app.bean;

import java.util.Vector;

/**
 * 阅读页中的一章: 分页后的文字(values)与当前页/总页数
 */
public class BookChapter {
    private String novelid;
    private String chapterId;
    private String chapterName;
    private int readPage;
    private int allPage;
    /**
     * setValues stores the given Vector itself, so later changes to that Vector show through
     * getValues.
     */
    private Vector<String> values;
    private String url;

    public String getNovelid() {
        return novelid;
    }

    public void setNovelid(String novelid) {
        this.novelid = novelid;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getReadPage() {
        return readPage;
    }

    public void setReadPage(int readPage) {
        this.readPage = readPage;
    }

    public int getAllPage() {
        return allPage;
    }

    public void setAllPage(int allPage) {
        this.allPage = allPage;
    }

    public Vector<String> getValues() {
        return values;
    }

    public void setValues(Vector<String> values) {
        this.values = values;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
