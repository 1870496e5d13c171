/*
 * One search string kept as a LitePal row; it is set only through the constructor, since there is
 * no setter.
 */
package com.nornenix.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 热门搜索词
 */
public class SearchStr extends DataSupport {
    private String str;

    public SearchStr() {
    }

    public SearchStr(String str) {
        this.str = str;
    }

    public String getStr() {
        return str;
    }
}
