/*
 * A LitePal row and Serializable object for a book list, ordered by its UpdateTime text.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

import java.io.Serializable;

/**
 * 书单; 字段名与服务器的 JSON 键相同(首字母大写), type 为本地标记(my_release / my_collect)
 */
public class BookElement extends DataSupport implements Serializable, Comparable<BookElement> {
    private String ListId;
    private String Title;
    private String Description;
    private String Cover;
    private String CommendImage;
    private int BookCount;
    private String UserName;
    private boolean ForMan;
    private String AddTime;
    private String UpdateTime;
    private String type;

    public String getListId() {
        return ListId;
    }

    public void setListId(String listId) {
        ListId = listId;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getCover() {
        return Cover;
    }

    public void setCover(String cover) {
        Cover = cover;
    }

    public String getCommendImage() {
        return CommendImage;
    }

    public int getBookCount() {
        return BookCount;
    }

    public void setBookCount(int bookCount) {
        BookCount = bookCount;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setForMan(boolean forMan) {
        ForMan = forMan;
    }

    public void setAddTime(String addTime) {
        AddTime = addTime;
    }

    public void setUpdateTime(String updateTime) {
        UpdateTime = updateTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 最近更新的书单在前; 没有更新时间的排在最后
     */
    @Override
    public int compareTo(BookElement o) {
        String mine = UpdateTime == null ? "" : UpdateTime;
        String other = o.UpdateTime == null ? "" : o.UpdateTime;
        // Compares the UpdateTime text in reverse order. With this="a" and o="b",
        // "b".compareTo("a") > 0, so "b" sorts first. A null becomes "", which every non-empty
        // string beats, so it sorts last; two nulls compare equal. Text order matches time order
        // only when every value uses the same fixed-width format.
        return other.compareTo(mine);
    }
}
