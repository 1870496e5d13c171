/*
 * Callbacks for a collection screen: the collected books, an edit mode, an empty state, error,
 * warning and plain messages, a progress display that can be updated and dismissed, a sync hint,
 * and a Context.
 */
package com.nornenix.ebook.app.view;

import android.content.Context;

import com.nornenix.ebook.app.bean.CollectBook;

import java.util.List;

public interface CollectView {

	void showBooks(List<CollectBook> books);

	void setEditMode(boolean isEdit);

	void showError(String msg);

	void showWarning(String msg);

	void showMessage(String msg);

	void showEmpty();

	void showProgress(String msg);

	void updateProgress(String msg);

	void dismissProgress();

	void setSyncHintVisible(boolean visible);

	Context getContext();

}
