/*
 * Implements a one-shot task whose state (done flag c, result d, error e) is guarded by lock a. It
 * completes through a(result), a(Exception) or b(Exception), and each completion flushes the
 * listener queue g. Listeners added with a(executor, listener) are queued and, if the task is
 * already done, flushed at once, so late listeners still fire.
 */
package com.google.android.gms.b;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.internal.ac;

import java.util.concurrent.Executor;

final class h<TResult> extends b_2<TResult> {

    private boolean c;
    private Exception e;
    private TResult d;
    private final g<TResult> b = new g<>();
    private final Object a = new Object();

    private final void c() {
        // True only while incomplete; it is passed to ac.a as the check against a second
        // completion.
        boolean expression = !c;
        ac.a(expression, "Task is already complete");
    }

    private final void d() {
        synchronized (a) {
            if (!c) {
                return;
            }
        }
        // Flushes outside the lock; when already done, queued listeners fire now rather than
        // waiting for a completion that will not come.
        b.a(this);
    }

    @Override
    @NonNull
    public final b_2<TResult> a(@NonNull Executor executor,
            @NonNull a_2<TResult> listener) {
        b.a(new d<>(executor, listener));
        d();
        return this;
    }

    public final void a(@NonNull Exception exception) {
        ac.a(exception, "Exception must not be null");
        synchronized (a) {
            c();
            c = true;
            this.e = exception;
        }
        // Notifies after releasing a, so listener code does not run under the task's lock.
        b.a(this);
    }

    public final void a(TResult result) {
        synchronized (a) {
            c();
            c = true;
            this.d = result;
        }
        b.a(this);
    }

    @Override
    public final boolean a() {
        synchronized (a) {
            // Success means completed with no exception; a null result still counts.
            return c && e == null;
        }
    }

    @Override
    @Nullable
    public final Exception b() {
        synchronized (a) {
            return e;
        }
    }

    public final boolean b(@NonNull Exception exception) {
        ac.a(exception, "Exception must not be null");
        synchronized (a) {
            // Already complete: returns false and leaves the stored result or error untouched.
            if (c) {
                return false;
            }
            c = true;
            this.e = exception;
        }
        b.a(this);
        return true;
    }

}
