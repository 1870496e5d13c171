package com.nornenix.ebook.app.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.URLUtil;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.downloader.DownloadService;
import com.nornenix.ebook.app.downloader.manager.DownloadManager;
import com.nornenix.ebook.app.downloader.task.DownloadTask;
import com.nornenix.ebook.app.net.client.StorageHelper;
import com.nornenix.ebook.app.ui.book.ChapterSaver;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import java.io.File;
import java.util.LinkedList;

/**
 * App 后台服务：随应用启动，退出时停止。
 * 导入书籍时 ChapterCache 未保存的章节在后台线程写入；TXT 下载任务交给下载管理器，
 * 任务 id 为 url 的 hashCode（TaskDownloadAdapter 按此查找），进度通过 EventBus 通知列表
 */
public class AppService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Writes, on a worker thread, every chapter text whose file is not there yet, with the same
     * rule as ChapterCache: a text with fewer than 10 visible characters is stored as the error
     * message. The book is marked for refresh when all are written.
     */
    public static void cacheChapters(final String bookId, final LinkedList<ChapterBean> chapters, final LinkedList<String> texts) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < chapters.size() && i < texts.size(); i++) {
                    try {
                        ChapterBean bean = chapters.get(i);
                        if (ChapterSaver.isChapterCached(bookId, bean.getOid())) {
                            continue;
                        }
                        String text = texts.get(i);
                        if (text.replaceAll("\\s*|\t|\r|\n", "").length() < 10) {
                            text = ResourceUtils.getString(null, R.string.tips_sorry_chapter_error_txt);
                        }
                        ChapterSaver.saveRawText(bookId, bean.getOid(), text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GenderManager.getInstance().refresh(bookId);
            }
        }).start();
    }

    /**
     * Stores the task (once per url), tells the list and starts the download into the download
     * folder under the task's name. Returns false, with a toast, for a url that is not http(s).
     */
    public static boolean addTask(TaskInfo info) {
        String url = info.getUrl();
        if (!URLUtil.isNetworkUrl(url)) {
            ToastUtils2.show(AppContext.getInstance(), R.string.download_url_invalid_txt);
            return false;
        }
        if (DataSupport.where("url = ?", url).findFirst(TaskInfo.class) == null) {
            info.save();
            post(AppKeys.refreshDownloadTxtKey, info);
        }
        DownloadManager manager = DownloadService.getDownloadManager(AppContext.getInstance());
        DownloadTask task = manager.getTask(url.hashCode());
        if (task == null) {
            File file = new File(StorageHelper.getInstance().getDownloadDir(), info.getName());
            manager.addTask(url, file, progressListener);
        } else {
            task.start();
        }
        return true;
    }

    public static void pauseTask(TaskInfo info) {
        DownloadTask task = DownloadService.getDownloadManager(AppContext.getInstance()).getTask(info.getUrl().hashCode());
        if (task != null) {
            task.pause();
        }
    }

    public static void resumeTask(TaskInfo info) {
        DownloadTask task = DownloadService.getDownloadManager(AppContext.getInstance()).getTask(info.getUrl().hashCode());
        if (task != null) {
            task.start();
        }
    }

    private static final DownloadTask.Listener progressListener = new DownloadTask.Listener() {
        @Override
        public void onChanged(DownloadTask task) {
            post(AppKeys.refreshDownloadTxtProgressKey, null);
        }
    };

    private static void post(String name, Object value) {
        ValueHolder<Object> holder = new ValueHolder<>();
        holder.setName(name);
        holder.setValue(value);
        EventBus.getDefault().post(holder);
    }
}
