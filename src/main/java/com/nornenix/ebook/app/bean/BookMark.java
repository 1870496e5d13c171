/*
 * A LitePal row for a bookmark: book id, chapter id, page, a name, a text excerpt and the save
 * time. It holds plain getters and setters with no checks.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 书签: 书、章节与页码(均为字符串)
 */
public class BookMark extends DataSupport {
    private String novelId;
    private String chapterId;
    /**
     * Kept as text, unlike the int readPage of BookChapter and CollectBook, so callers convert
     * between them.
     */
    private String readPage;
    private String name;
    private String content;
    private String saveTime;

    public String getNovelId() {
        return novelId;
    }

    public void setNovelId(String novelId) {
        this.novelId = novelId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getReadPage() {
        return readPage;
    }

    public void setReadPage(String readPage) {
        this.readPage = readPage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }
}
