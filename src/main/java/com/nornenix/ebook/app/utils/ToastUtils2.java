package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.nornenix.ebook.app.app.AppContext;

/**
 * Short toasts. Callable from any thread: the toast is shown on the main thread, with the
 * application context when none is given. showToast and showText are the same as show.
 */
public class ToastUtils2 {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void show(Context context, final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final Context ctx = context != null ? context.getApplicationContext() : AppContext.getInstance();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void show(Context context, int resId) {
        show(context, ResourceUtils.getString(context, resId));
    }

    public static void showToast(Context context, String text) {
        show(context, text);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showText(Context context, String text) {
        show(context, text);
    }
}
