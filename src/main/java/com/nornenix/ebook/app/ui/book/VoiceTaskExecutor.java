/*
 * Holds one lazily created single-thread executor, so voice tasks run one at a time, in submission
 * order, off the caller's thread.
 */
package com.nornenix.ebook.app.ui.book;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 朗读专用的后台线程: 语音的切换和重读按提交顺序逐个执行, 不与章节加载的任务排队
 */
public class VoiceTaskExecutor {

    private static VoiceTaskExecutor instance;
    /**
     * A task that blocks delays every later one; nothing here shuts the thread down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private VoiceTaskExecutor() {
    }

    public static synchronized VoiceTaskExecutor getInstance() {
        if (instance == null) {
            instance = new VoiceTaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
