package com.nornenix.ebook.app.donate;

/**
 * MVP 视图基类：presenter 创建时把自己交给视图
 */
public interface BaseView<T> {
    void setPresenter(T presenter);
}
