/*
 * Small stand-in of a Play-services tasks internal (no registry serves these obfuscated classes);
 * only what the first-commit files com/google/android/gms/b/{c,d,h}.java call, doing the real work.
 */
package com.google.android.gms.b;

/**
 * Internal completion callback that the listener queue g calls once the task is complete.
 */
interface f<TResult> {

    void a(b_2<TResult> task);
}
