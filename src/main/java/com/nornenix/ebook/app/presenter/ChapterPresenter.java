/*
 * Loads bookmarks and chapter lists for one novel and keeps the stored chapter table in step with
 * the server, calling a BookMarkView directly on the calling thread. refreshChapters shows any
 * stored chapters first. Unless isUpdates is true, it then fetches the chapter directory, shows
 * it, and replaces the stored rows through saveChapters. ReadingRecordStore handles bookmark reads
 * and deletes.
 */
package com.nornenix.ebook.app.presenter;

import android.content.ContentValues;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.model.ReadingRecordStore;
import com.nornenix.ebook.app.view.BookMarkView;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.GenderManager;

import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class ChapterPresenter {
	
	private ReadingRecordStore model = new ReadingRecordStore();
	private BookMarkView view;

	public ChapterPresenter(BookMarkView view) {
		this.view = view;
	}
	
	public void loadBookMarks(String novelId) {
		List<BookMark> bookMarks = model.findBookMarks(novelId);
		view.showBookMarks(bookMarks);
	}
	
	/**
	 * Deletes the bookmark matching novel, chapter and page.
	 */
	public void deleteBookMark(BookMark bookMark) {
		model.deleteBookMark(bookMark.getNovelId(), bookMark.getChapterId(), bookMark.getReadPage());
	}
	
	public void refreshChapters(String novelId, boolean isUpdates) {
		List<ChapterBean> chapters = null;
		try {
			chapters = DataSupport.where("novelId = ?", novelId).find(ChapterBean.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stored chapters are shown at once, before the network request; an empty or failed query
		// shows nothing.
		if (chapters != null && chapters.size() > 0)
			view.showChapters(chapters);

		if (isUpdates == false) { // network chapters
			try {
				// The per-novel refresh flag decides the first fetch option; saveChapters clears
				// it once new chapters are stored.
				boolean nocache = GenderManager.getInstance().isRefreshNeeded(novelId);
				JSONObject json = HttpHelper.getJsonWithOptions(ServerUrls.getBookChapterDirUrl(novelId), nocache, false, true);
				if (json != null) {
					chapters = GsonDataHelper.formListToChapterBean(novelId, json);// 获取网络章节
					if (chapters != null && chapters.size() > 0) {
						view.showChapters(chapters);
						view.showLoading();
						saveChapters(novelId, chapters);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// hideLoading runs on both branches, even after a failed fetch, so the loading state
			// is cleared however the request ended.
			if (view != null)
				view.hideLoading();
		} else {
			if (view != null)
				view.hideLoading();
		}
	}
	
	private void saveChapters(String novelId, List<ChapterBean> chapters){
		try {
			// Rows are deleted before saving so old chapters do not remain beside the new ones; a
			// failed delete still lets the save run.
			DataSupport.deleteAll(ChapterBean.class, "novelId = ?", novelId); // 先删后存
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			DataSupport.saveAll(chapters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even when saving threw, because both steps above catch their own exceptions.
		GenderManager.getInstance().clearRefreshFlag(novelId);
		// Read after the new rows are saved, then written to the max column of the CollectBook
		// whose collectId is this novel.
		int count = GenderManager.getInstance().getChapterCount(novelId, null);
		try { // 更新本地收藏
			ContentValues values = new ContentValues();
			values.put("max", count);
			DataSupport.updateAll(CollectBook.class, values, "collectId = ?", novelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
