package com.nornenix.ebook.app.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.SearchPlatform;

import java.util.List;

/**
 * onBookListLoaded carries the query so results can be matched to the search that produced them.
 */
public interface SearchView {

	void onPlatformsLoaded(List<SearchPlatform> platforms);

	void onBookListLoaded(String query, List<Book> books, boolean hasNext);

	void onHistoryLoaded(List<String> histories);

	void onHotKeywordsLoaded(List<String> keywords);

	void onSearchFailed();

}
