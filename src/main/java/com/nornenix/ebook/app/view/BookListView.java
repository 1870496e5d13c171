package com.nornenix.ebook.app.view;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;

import java.util.List;

/**
 * A paged list of books or of book lists; the flag says whether more pages exist.
 */
public interface BookListView {

	void showBooks(List<Book> books, boolean hasNext);

	void showBookElements(List<BookElement> elements, boolean hasNext);

	void showError();

}
