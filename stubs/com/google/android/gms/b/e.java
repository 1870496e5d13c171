/*
 * Small stand-in of a Play-services tasks internal (no registry serves these obfuscated classes);
 * only what the first-commit files com/google/android/gms/b/{c,d,h}.java call, doing the real work.
 */
package com.google.android.gms.b;

/**
 * Runs the listener of d for a completed task on d's executor; a listener cleared meanwhile is
 * skipped.
 */
final class e<TResult> implements Runnable {

    private final d<TResult> listener;
    private final b_2<TResult> task;

    e(d<TResult> listener, b_2<TResult> task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public void run() {
        a_2<TResult> callback;
        synchronized (listener.b) {
            callback = listener.c;
        }
        if (callback != null) {
            callback.a(task);
        }
    }
}
