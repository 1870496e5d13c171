/*
 * Queues Runnables and hands them one at a time to a thread pool, through a Handler that runs on
 * its own Looper thread. execute adds a task to a linked list, releases a permit and posts a
 * message. The looper thread's handleMessage takes one task from the head or tail, depending on
 * order, submits it to the pool, then acquires a permit. The shared instance is built with one
 * pool thread and LIFO order, so the most recently queued task is taken first.
 */
package com.nornenix.ebook.app.ui.book;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Simple single-thread task dispatcher.
 */
public class ThreadTaskDispatcher {

    public enum DispatcherOrder { FIFO, LIFO }

    private static volatile ThreadTaskDispatcher instance;

    private volatile Semaphore permits;
    private DispatcherOrder order = DispatcherOrder.FIFO;
    private ExecutorService executor;
    private Handler handler;
    private Thread looperThread;
    private LinkedList<Runnable> taskQueue;
    /**
     * Starts at zero permits; the looper thread releases one once handler exists, and execute
     * waits on it.
     */
    private volatile Semaphore startSignal = new Semaphore(0);

    private ThreadTaskDispatcher() {
        init(1, DispatcherOrder.LIFO);
    }

    /**
     * The null check is repeated inside the lock, so two threads racing here share one
     * dispatcher.
     */
    public static ThreadTaskDispatcher getInstance() {
        if (instance == null) {
            synchronized (ThreadTaskDispatcher.class) {
                if (instance == null) {
                    instance = new ThreadTaskDispatcher();
                }
            }
        }
        return instance;
    }

    private void init(int threadCount, DispatcherOrder executeOrder) {
        looperThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // The Handler is created after Looper.prepare inside the new thread, so its
                // messages are handled on that thread.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        executor.execute(pollTask());
                        try {
                            permits.acquire();
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                };
                startSignal.release();
                Looper.loop();
            }
        };
        looperThread.start();
        executor = Executors.newFixedThreadPool(threadCount);
        permits = new Semaphore(threadCount);
        taskQueue = new LinkedList<Runnable>();
        // A null order falls back to LIFO.
        order = executeOrder != null ? executeOrder : DispatcherOrder.LIFO;
    }

    public synchronized void execute(Runnable runnable) {
        try {
            // If the looper thread has not built the handler yet, the caller blocks on startSignal
            // until it has.
            if (handler == null) startSignal.acquire();
        } catch (InterruptedException e) {
            // ignore
        }
        taskQueue.add(runnable);
        permits.release();
        handler.sendEmptyMessage(0x110);
    }

    /**
     * Shares the instance lock with execute, so adding and removing never touch the list at once;
     * an empty list makes the remove throw, which is caught, and null is returned.
     */
    private synchronized Runnable pollTask() {
        try {
            if (order == DispatcherOrder.FIFO) {
                return taskQueue.removeFirst();
            } else if (order == DispatcherOrder.LIFO) {
                return taskQueue.removeLast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
