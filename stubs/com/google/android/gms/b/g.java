/*
 * Small stand-in of a Play-services tasks internal (no registry serves these obfuscated classes);
 * only what the first-commit files com/google/android/gms/b/{c,d,h}.java call, doing the real work.
 */
package com.google.android.gms.b;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Queue of completion callbacks: a(f) adds one, a(task) hands each queued one the task once and
 * empties the queue.
 */
final class g<TResult> {

    private final Object lock = new Object();
    private final Queue<f<TResult>> queue = new ArrayDeque<>();

    public void a(f<TResult> callback) {
        synchronized (lock) {
            queue.add(callback);
        }
    }

    public void a(b_2<TResult> task) {
        while (true) {
            f<TResult> callback;
            synchronized (lock) {
                callback = queue.poll();
            }
            if (callback == null) {
                return;
            }
            callback.a(task);
        }
    }
}
