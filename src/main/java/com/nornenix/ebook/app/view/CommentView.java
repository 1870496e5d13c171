package com.nornenix.ebook.app.view;

import android.content.Context;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CommentItem;

import java.util.List;

/**
 * A screen showing a book with its comments, or a failed state when the book cannot be loaded.
 */
public interface CommentView {

	void showComments(List<CommentItem> comments);
	
	void onBookLoaded(Book book);

	void showLoadFailed();

	Context getContext();

}
