/*
 * Reports a download's progress, then the file or the error, and then onFinish after either
 * outcome.
 */
package com.nornenix.ebook.app.net.client;

import java.io.File;

public interface DownloadCallback {
    void onError(Exception e, String tag);

    void onFinish();

    void onProgress(long progress, long total);

    void onSuccess(File file, String tag);
}
