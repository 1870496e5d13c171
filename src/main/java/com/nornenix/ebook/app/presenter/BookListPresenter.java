/*
 * Fetches book lists from the server, and the user's own lists from the LitePal database, on
 * background AsyncTasks, then reports to a BookListView on the main thread. The three network
 * loaders build a URL from their arguments and parse the JSON reply into beans through
 * GsonDataHelper. On success they call showBooks or showBookElements, and showError when no list
 * came out. loadLocalBooks reads drafts, releases or collections from the database instead, and
 * always passes false as the more-items flag. Every task runs on the shared thread pool executor,
 * so loads may overlap.
 */
package com.nornenix.ebook.app.presenter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CreateBookList;
import com.nornenix.ebook.app.view.BookListView;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Each loader keeps its task in a field. Except for a refreshing element load, which cancels the
 * previous element task, starting a new load replaces the field without cancelling the previous
 * task, so an older task can still call the view after a newer one has started.
 */
public class BookListPresenter {
	/**
	 * Receives every result, always from onPostExecute on the main thread.
	 */
	private BookListView view;
	private AsyncTask<Void, Void, List<Book>> booksTask;
	private AsyncTask<Void, Void, List<Book>> pagedBooksTask;
	private AsyncTask<Void, Void, List<BookElement>> elementsTask;
	private AsyncTask<Void, Void, List<BookElement>> draftsTask;

	public BookListPresenter(BookListView view) {
		this.view = view;
	}

	public void loadBooks(String gender, String type, String major, int pageIndex) {
		final String url = ServerUrls.getTopUrl(gender, type, major, String.valueOf(pageIndex));
		booksTask = new AsyncTask<Void, Void, List<Book>>() {
			// Written in doInBackground and read in onPostExecute; AsyncTask orders the two, so no
			// locking is needed.
			private boolean hasNext;

			@Override
			protected List<Book> doInBackground(Void... params) {
				List<Book> books = null;
				JSONObject json = HttpHelper.getJsonCached(url, true);
				if (json != null) {
					try {
						// optJSONObject returns null when the reply has no data object; the next
						// line then throws, the catch keeps books null, and onPostExecute shows
						// the error.
						JSONObject dataObj = json.optJSONObject("data");
						hasNext = dataObj.optBoolean("HasNext");
						JSONArray data = dataObj.optJSONArray("BookList");
						books = GsonDataHelper.formClassListToBook(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return books;
			}

			@Override
			protected void onPostExecute(List<Book> books) {
				super.onPostExecute(books);
				if (books != null) {
					view.showBooks(books, hasNext);
				} else {
					view.showError();
				}
			}
		};
		// The thread pool is used rather than the default serial executor, so this load does not
		// queue behind other AsyncTasks.
		booksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void loadPagedBooks(String gender, String major, int pageIndex) {
		final String url = ServerUrls.getCategoryListUrl(gender, major, String.valueOf(pageIndex));
		pagedBooksTask = new AsyncTask<Void, Void, List<Book>>() {
			private boolean hasNext;

			@Override
			protected List<Book> doInBackground(Void... params) {
				List<Book> books = null;
				// The outer try also catches failures thrown by the fetch itself, which leave
				// books null and end in showError.
				try {
					JSONObject json = HttpHelper.getJsonWithOptions(url, true,
							false, true);
					if (json != null) {
						try {
							JSONObject dataObj = json.optJSONObject("data");
							hasNext = dataObj.optBoolean("HasNext");
							JSONArray data = dataObj.optJSONArray("BookList");
							books = GsonDataHelper.formClassListToBook(data);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return books;
			}

			@Override
			protected void onPostExecute(List<Book> books) {
				super.onPostExecute(books);
				if (books != null) {
					view.showBooks(books, hasNext);
				} else {
					view.showError();
				}
			}
		};
		pagedBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void loadElements(final String listId, final int pageIndex, final boolean refresh) {
		// cancel(false) lets the running request finish, but AsyncTask then calls onCancelled
		// instead of onPostExecute, so an older page cannot reach the view after a refresh. A
		// non-refresh load leaves the earlier task running.
		if (refresh && elementsTask != null)
			elementsTask.cancel(false);
		elementsTask = new AsyncTask<Void, Void, List<BookElement>>() {

			private boolean hasItems;

			@Override
			protected List<BookElement> doInBackground(Void... params) {
				// Starts as an empty list: with no JSON reply, or when parsing throws, the view
				// gets an empty list and hasItems false rather than showError. Only a null from
				// formClassListToBookElement leads to showError.
				List<BookElement> items = new ArrayList<>();
				String mUrl = ServerUrls.getBookListUrl(listId, String.valueOf(pageIndex));
				JSONObject json = HttpHelper.getJsonCachedOrNetwork(mUrl, true, true);
				if (json != null) {
					try {
						items = GsonDataHelper.formClassListToBookElement(json.optJSONArray("data"));
						hasItems = items != null && items.size() > 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return items;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// onPreExecute runs before doInBackground, so hasItems is still false when the
				// null list is passed here.
				if (refresh)
					BookListPresenter.this.view.showBookElements(null, hasItems);
			}

			@Override
			protected void onPostExecute(List<BookElement> items) {
				super.onPostExecute(items);
				if (items != null) {
					BookListPresenter.this.view.showBookElements(items, hasItems);
				} else {
					BookListPresenter.this.view.showError();
				}
			}
		};
		elementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void loadLocalBooks(final String type) {
		draftsTask = new AsyncTask<Void, Void, List<BookElement>>() {

			@Override
			protected List<BookElement> doInBackground(Void... params) {
				// Stays empty for any type other than the three handled, so the view then gets an
				// empty list.
				LinkedList<BookElement> items = new LinkedList<>();
				if ("my_draftBox".equals(type)) {
					try {
						// Drafts come newest first by saveTime, and each is copied into a
						// BookElement so all three sources use the same element type.
						List<CreateBookList> drafts = DataSupport.order("saveTime desc").find(CreateBookList.class);
						if (drafts != null) {
							for (CreateBookList draft : drafts) {
								// This per-draft try skips only a draft whose conversion throws;
								// the rest are still added.
								try {
									BookElement element = new BookElement();
									element.setListId(String.valueOf(draft.getBookListId()));
									element.setTitle(draft.getTitle());
									element.setDescription(draft.getIntro());
									// Cover and book count are copied only when the draft's books
									// string is non-empty; otherwise they keep BookElement's
									// defaults.
									if (!TextUtils.isEmpty(draft.getBooks())) {
										element.setCover(draft.getCover());
										element.setBookCount(draft.getBookCount());
									}
									items.add(element);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("my_release".equals(type)) {
					try {
						// 我的发布
						List<BookElement> released = DataSupport
								.where("type = ?", "my_release")
								.find(BookElement.class);
						if (released != null) {
							// Sorted by BookElement's own compareTo, since the query sets no
							// order.
							Collections.sort(released);
							items.addAll(released);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if ("my_collect".equals(type)) {
					try {
						// 我的收藏
						List<BookElement> collected = DataSupport
								.where("type = ?", "my_collect")
								.find(BookElement.class);
						if (collected != null) {
							Collections.sort(collected);
							items.addAll(collected);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return items;
			}

			@Override
			protected void onPostExecute(List<BookElement> items) {
				super.onPostExecute(items);
				if (items != null) {
					// Passes false because the local queries set no limit and return every
					// matching row, so there is no further page.
					BookListPresenter.this.view.showBookElements(items, false);
				} else {
					BookListPresenter.this.view.showError();
				}
			}
		};
		draftsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
