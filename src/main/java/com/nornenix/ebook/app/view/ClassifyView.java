/*
 * Callbacks for a category screen: a category list, a page of books with a more-pages flag, or
 * failure.
 */
package com.nornenix.ebook.app.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;

import java.util.List;

public interface ClassifyView {

	void onLoadFailed();
	
	void showCategories(List<Classify> classifys);

	void showBooks(List<Book> books, boolean mHasMorePage);

}
