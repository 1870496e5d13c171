package com.nornenix.ebook.app.view;

import android.content.Context;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CommentItem;

import java.util.List;

/**
 * A screen showing a book with its comments, or an empty state when there are none.
 */
public interface CommentView {

	void showComments(List<CommentItem> comments);
	
	void showBook(Book book);

	void showEmpty();

	Context getContext();

}
