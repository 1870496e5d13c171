package com.nornenix.ebook.app.utils;

import com.nornenix.ebook.app.net.client.StorageHelper;

/**
 * Where the books' chapter files are kept: booksDir/bookId/source/chapterId.txt.
 */
public class PathUtils {

    public static String getBooksDir() {
        return StorageHelper.getInstance().getDir("books");
    }
}
