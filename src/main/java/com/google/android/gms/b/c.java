/*
 * Lets the producer side complete an h task with a result or an exception, while consumers see it
 * only as b_2 through a().
 */
package com.google.android.gms.b;

import android.support.annotation.NonNull;

public class c<TResult> {

    private final h<TResult> a = new h<>();

    @NonNull
    public b_2<TResult> a() {
        return a;
    }

    public void a(@NonNull Exception exception) {
        a.a(exception);
    }

    public void a(TResult result) {
        a.a(result);
    }

    /**
     * Returns false rather than running h's completion check when the task is already complete.
     */
    public boolean b(@NonNull Exception exception) {
        return a.b(exception);
    }

}
