package com.nornenix.ebook.app.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.SearchPlatform;

import java.util.List;

/**
 * showResults carries the query so results can be matched to the search that produced them.
 */
public interface SearchView {

	void showPlatforms(List<SearchPlatform> platforms);

	void showResults(String query, List<Book> books, boolean hasNext);

	void showSearchHistory(List<String> histories);

	void showHotKeywords(List<String> keywords);

	void showError();

}
