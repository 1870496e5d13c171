/*
 * Callback interface with one method that asks for more items.
 */
package com.nornenix.ebook.app.listener;

public interface LoadMoreListener {
    void onLoadMore();
}
