/*
 * Callback interface with one no-argument method that signals a refresh.
 */
package com.nornenix.ebook.app.listener;

public interface RefreshListener {
    void onRefresh();
}
