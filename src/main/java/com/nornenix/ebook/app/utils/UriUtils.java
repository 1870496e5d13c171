/*
 * Resolves a uri to a path: file uris give their own path, content uris are asked for the media
 * data column through the content resolver, and any other scheme, a failed query or a missing
 * column gives null.
 */
package com.nornenix.ebook.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The local file path behind a file:// or content:// uri, or null when there is none.
 */
public class UriUtils {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Only the data column is requested; a provider without it can return no such
                // column or throw, and both end in null.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // getColumnIndex returns -1 when the column is absent.
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including the early return of a found path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
