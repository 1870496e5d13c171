package com.nornenix.ebook.app.cache;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CacheFailedBean;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.ChapterSaver;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the chapters of a book for offline reading, one book after another on a worker
 * thread: the chapter list is fetched, then every chapter from the given one on that is not cached
 * yet is saved by ChapterSaver; a chapter that fails is kept as a CacheFailedBean row and tried
 * again by the next download of the book. The shelf row (CollectBook) keeps the chapter count in max, the
 * cached count in progress and the state (0 downloading, 1 stopped, 2 finished).
 */
public class CacheDownloader {

    public interface DownloadListener {
        void onComplete(boolean success);
    }

    public interface DownloadCallback extends DownloadListener {
    }

    private static final int STATE_DOWNLOADING = 0;
    private static final int STATE_STOPPED = 1;
    private static final int STATE_FINISHED = 2;

    private static CacheDownloader instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Raised by stopAll; the downloads queued before it end at their next chapter. */
    private volatile int generation;

    public static synchronized CacheDownloader getInstance() {
        if (instance == null) {
            instance = new CacheDownloader();
        }
        return instance;
    }

    public void download(Context context, String bookId, String bookName, boolean showTips, DownloadCallback callback) {
        download(context, bookId, bookName, null, showTips, callback);
    }

    /**
     * @param fromChapterId the first chapter to save; null or empty starts at the first chapter
     * @param showTips      toasts when the download starts and ends
     */
    public void download(Context context, final String bookId, final String bookName, final String fromChapterId,
                         final boolean showTips, final DownloadListener listener) {
        final Context appContext = context.getApplicationContext();
        final int startGeneration = generation;
        if (showTips) {
            ToastUtils2.show(appContext, ResourceUtils.getString(appContext, R.string.cache_download_start_txt, bookName));
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final int[] result = downloadBook(bookId, fromChapterId, startGeneration);
                final boolean success = result != null && result[2] == STATE_FINISHED;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showTips) {
                            ToastUtils2.show(appContext, ResourceUtils.getString(appContext, success
                                    ? R.string.cache_download_finish_txt : R.string.cache_download_failed_txt, bookName));
                        }
                        if (listener != null) {
                            listener.onComplete(success);
                        }
                        // the listener may have just put the book on the shelf
                        if (result != null) {
                            updateBook(bookId, result[0], result[1], result[2]);
                        }
                    }
                });
            }
        });
    }

    /** Returns {chapter count, cached count, state}, or null when the chapter list could not be had. */
    private int[] downloadBook(String bookId, String fromChapterId, int startGeneration) {
        JSONObject json = HttpHelper.getJsonWithOptions(ServerUrls.getBookChapterDirUrl(bookId), false, false, true);
        List<ChapterBean> chapters = json == null ? null : GsonDataHelper.formListToChapterBean(bookId, json);
        if (chapters == null || chapters.isEmpty()) {
            return null;
        }
        // chapters that failed before are tried again, wherever this download starts
        List<String> retry = new ArrayList<>();
        for (CacheFailedBean failedBean : DataSupport.where("novelId = ?", bookId).find(CacheFailedBean.class)) {
            retry.add(failedBean.getOid());
        }
        int max = 0;
        for (ChapterBean chapter : chapters) {
            max += chapter.isHasContent() ? 1 : 0;
        }
        boolean started = TextUtils.isEmpty(fromChapterId);
        int cached = 0;
        int failed = 0;
        for (ChapterBean chapter : chapters) {
            if (generation != startGeneration) {
                updateBook(bookId, max, cached, STATE_STOPPED);
                return new int[]{max, cached, STATE_STOPPED};
            }
            started = started || chapter.getOid().equals(fromChapterId);
            if (!chapter.isHasContent()) {
                continue;
            }
            boolean wanted = started || retry.contains(chapter.getOid());
            if (ChapterSaver.isChapterCached(bookId, chapter.getOid())
                    || (wanted && ChapterSaver.downloadChapter(bookId, chapter.getOid()))) {
                cached++;
                if (retry.contains(chapter.getOid())) {
                    DataSupport.deleteAll(CacheFailedBean.class, "novelId = ? and oid = ?", bookId, chapter.getOid());
                }
            } else if (wanted) {
                failed++;
                if (!retry.contains(chapter.getOid())) {
                    new CacheFailedBean(bookId, chapter.getOid()).save();
                }
            }
            updateBook(bookId, max, cached, STATE_DOWNLOADING);
        }
        int state = failed == 0 ? STATE_FINISHED : STATE_STOPPED;
        updateBook(bookId, max, cached, state);
        return new int[]{max, cached, state};
    }

    private void updateBook(String bookId, int max, int progress, int state) {
        ContentValues values = new ContentValues();
        values.put("max", max);
        values.put("progress", progress);
        values.put("state", state);
        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", bookId);
    }

    /** Stops the running and queued downloads. */
    public void stopAll() {
        generation++;
    }

    /** Lets downloads start afresh after the caches were cleared. */
    public void refresh() {
        stopAll();
    }

    /** Stops everything and ends the worker thread, when the app exits. */
    public void release() {
        stopAll();
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }
}
