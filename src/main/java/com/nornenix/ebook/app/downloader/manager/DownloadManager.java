package com.nornenix.ebook.app.downloader.manager;

import com.nornenix.ebook.app.downloader.config.DownloadConfig;
import com.nornenix.ebook.app.downloader.task.DownloadTask;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载管理器：任务以 url 的 hashCode 为 id 保存，线程池运行
 */
public class DownloadManager {

    private final DownloadConfig config;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Integer, DownloadTask> tasks = new ConcurrentHashMap<>();

    public DownloadManager(DownloadConfig config) {
        this.config = config;
    }

    public DownloadTask getTask(int id) {
        return tasks.get(id);
    }

    /**
     * Makes the task for url, saving to file, and starts it.
     */
    public DownloadTask addTask(String url, File file, DownloadTask.Listener listener) {
        DownloadTask task = new DownloadTask(url, file, config, executor, listener);
        tasks.put(task.getId(), task);
        task.start();
        return task;
    }

    /**
     * Stops the task and forgets it; a file that is not complete is deleted.
     */
    public void removeTask(DownloadTask task) {
        task.pause();
        tasks.remove(task.getId());
        if (task.getState() != DownloadTask.STATE_FINISHED) {
            task.getFile().delete();
        }
    }
}
