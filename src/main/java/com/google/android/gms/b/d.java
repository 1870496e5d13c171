/*
 * Pairs one listener with an executor. When notified of a task, it does nothing if the listener
 * field c is null, read under lock b. Otherwise it hands an e runnable to the executor.
 */
package com.google.android.gms.b;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

final class d<TResult> implements f<TResult> {

    private final Executor a;
    final Object b = new Object();
    a_2<TResult> c;

    public d(@NonNull Executor executor,
            @NonNull a_2<TResult> listener) {
        this.a = executor;
        this.c = listener;
    }

    @Override
    public final void a(@NonNull b_2<TResult> task) {
        synchronized (b) {
            if (c == null) {
                return;
            }
        }
        // Runs outside the lock, so the executor never runs while b is held.
        a.execute(new e(this, task));
    }

}
