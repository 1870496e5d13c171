/*
 * Forwards both overloads unchanged to ToastUtils2, which picks the context and the main thread.
 */
package com.nornenix.ebook.app.utils;

import android.content.Context;

/**
 * The same toasts as ToastUtils2.
 */
public class ToastUtils {

    public static void show(Context context, String text) {
        ToastUtils2.show(context, text);
    }

    public static void show(Context context, int resId) {
        ToastUtils2.show(context, resId);
    }
}
