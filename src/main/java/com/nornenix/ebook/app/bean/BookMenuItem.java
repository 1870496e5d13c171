/*
 * Immutable pair of a resource id and a title for one shelf menu entry.
 */
package com.nornenix.ebook.app.bean;

/**
 * 书架菜单项: 图标与文字
 */
public class BookMenuItem {
    private int resId;
    private String title;

    public BookMenuItem(int resId, String title) {
        this.resId = resId;
        this.title = title;
    }

    public int getResId() {
        return resId;
    }

    public String getTitle() {
        return title;
    }
}
