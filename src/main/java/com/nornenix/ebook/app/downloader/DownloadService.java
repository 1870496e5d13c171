/*
 * Holds the one DownloadManager in a static field, and both methods synchronize on the class. init
 * replaces it with a manager built from the given config, and getDownloadManager makes a
 * default-config one on demand.
 */
package com.nornenix.ebook.app.downloader;

import android.app.Application;
import android.content.Context;

import com.nornenix.ebook.app.downloader.config.DownloadConfig;
import com.nornenix.ebook.app.downloader.manager.DownloadManager;

/**
 * 下载服务入口：应用启动时按配置建立唯一的下载管理器
 */
public class DownloadService {

    private static DownloadManager downloadManager;

    /**
     * Calling init again swaps in a new manager; tasks already held by the old manager are not
     * moved to it.
     */
    public static synchronized void init(Application application, DownloadConfig config) {
        downloadManager = new DownloadManager(config);
    }

    /**
     * Before init, a manager with the default config is made.
     */
    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(new DownloadConfig());
        }
        return downloadManager;
    }
}
