/*
 * A LitePal row for a book list being drafted: its id, title, intro, chosen books, cover, book
 * count and save time.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 书单草稿; books 为所选书籍, 为空时没有封面与数量
 */
public class CreateBookList extends DataSupport {
    /**
     * An int, unlike the string ListId of BookElement, so callers convert when matching the two.
     */
    private int bookListId;
    private String title;
    private String intro;
    /**
     * Holds all chosen books in one string; its format is set by whoever writes it.
     */
    private String books;
    private String cover;
    /**
     * Stored apart from books; nothing here keeps the count in step with the books string, so
     * callers update both.
     */
    private int bookCount;
    private String saveTime;

    public int getBookListId() {
        return bookListId;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getBooks() {
        return books;
    }

    public String getCover() {
        return cover;
    }

    public int getBookCount() {
        return bookCount;
    }

    public void setBookListId(int bookListId) {
        this.bookListId = bookListId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setBooks(String books) {
        this.books = books;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }

    public void setSaveTime(String saveTime) {
        this.saveTime = saveTime;
    }
}
