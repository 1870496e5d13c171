/*
 * Small stand-in of a Play-services tasks internal (no registry serves these obfuscated classes);
 * only what the first-commit files com/google/android/gms/b/{c,d,h}.java call, doing the real work.
 */
package com.google.android.gms.b;

import java.util.concurrent.Executor;

/**
 * A task: a(Executor, a_2) adds a completion listener, a() tells success, b() the failure.
 */
public abstract class b_2<TResult> {

    public abstract b_2<TResult> a(Executor executor, a_2<TResult> listener);

    public abstract boolean a();

    public abstract Exception b();
}
