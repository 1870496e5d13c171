/*
 * Queues Runnables and runs them on a one-thread pool, in the same way as ThreadTaskDispatcher but
 * with its own singleton, list, looper thread and pool, so the two never share tasks. execute adds
 * a task, releases a permit and posts a message. The looper thread's Handler then takes one task,
 * the newest under the default LIFO order, submits it to the pool and acquires a permit.
 */
package com.nornenix.ebook.app.ui.book;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class ThreadTaskExecutor {

    private volatile Semaphore permits;
    public enum ExecutorOrder { FIFO, LIFO }
    private ExecutorOrder order = ExecutorOrder.LIFO;
    private ExecutorService executor;
    private Handler handler;
    private Thread looperThread;
    private static volatile ThreadTaskExecutor instance;
    private LinkedList<Runnable> taskQueue;
    /**
     * Released by the looper thread once handler is assigned; execute blocks on it until then.
     */
    private volatile Semaphore startSignal = new Semaphore(0);

    private ThreadTaskExecutor() {
        init(1, ExecutorOrder.LIFO);
    }

    /**
     * The null check is repeated inside the lock, so concurrent first calls build only one
     * instance.
     */
    public static ThreadTaskExecutor getInstance() {
        if (instance == null) {
            synchronized (ThreadTaskExecutor.class) { if (instance == null) instance = new ThreadTaskExecutor(); }
        }
        return instance;
    }

    private void init(int threadCount, ExecutorOrder executeOrder) {
        looperThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // Built after Looper.prepare on the new thread, so handleMessage runs there, not
                // on the caller's thread.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        executor.execute(pollTask());
                        try { permits.acquire(); } catch (InterruptedException e) { }
                    }
                };
                startSignal.release();
                Looper.loop();
            }
        };
        looperThread.start();
        executor = Executors.newFixedThreadPool(threadCount);
        permits = new Semaphore(threadCount);
        taskQueue = new LinkedList<>();
        // A null order falls back to LIFO.
        order = executeOrder != null ? executeOrder : ExecutorOrder.LIFO;
    }

    public synchronized void execute(Runnable runnable) {
        // The first caller may block here until the looper thread has created handler.
        try { if (handler == null) startSignal.acquire(); } catch (InterruptedException e) { }
        taskQueue.add(runnable);
        permits.release();
        handler.sendEmptyMessage(0x110);
    }

    /**
     * Holds the same lock as execute; an empty list throws on remove, which is caught, and null is
     * returned.
     */
    private synchronized Runnable pollTask() {
        try {
            if (order == ExecutorOrder.FIFO) return taskQueue.removeFirst();
            else if (order == ExecutorOrder.LIFO) return taskQueue.removeLast();
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }
}
