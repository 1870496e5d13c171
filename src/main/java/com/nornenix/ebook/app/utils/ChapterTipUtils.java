package com.nornenix.ebook.app.utils;

import android.content.Context;

/**
 * Shows a chapter's name and its position (for example 12/340) as a toast while the reader moves
 * through the chapter list.
 */
public class ChapterTipUtils {

    public static void show(Context context, String chapterName, String position) {
        ToastUtils2.show(context, chapterName + "\n" + position);
    }
}
