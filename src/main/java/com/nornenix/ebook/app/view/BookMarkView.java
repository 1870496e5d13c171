/*
 * Callbacks through which ChapterPresenter shows a novel's chapters and bookmarks and toggles a
 * loading state.
 */
package com.nornenix.ebook.app.view;

import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;

import java.util.List;

public interface BookMarkView {
	
	void showChapters(List<ChapterBean> chapters);
	
	void showBookMarks(List<BookMark> bookMarks);

	void showLoading();

	void hideLoading();
}
