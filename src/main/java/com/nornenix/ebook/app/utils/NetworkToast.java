package com.nornenix.ebook.app.utils;

import android.content.Context;

/**
 * The toast that tells of a lost network; shown as ToastUtils2 shows it.
 */
public class NetworkToast {

    public static void show(Context context, String text) {
        ToastUtils2.show(context, text);
    }
}
