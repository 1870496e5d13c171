/*
 * Callbacks for a screen listing books with ads, plus empty, loading and failure states, and a
 * Context.
 */
package com.nornenix.ebook.app.view;

import android.content.Context;

import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.bean.Book;

import java.util.List;

public interface BookAdView {

	void onBooksLoaded(List<Book> books);

	void showAds(List<AdItem> adItems);

	void showEmpty();

	void onLoadFailed();

	void showLoading();

	Context getContext();

}
