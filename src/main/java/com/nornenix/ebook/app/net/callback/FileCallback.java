/*
 * Streams a response body into destDir/destName on the worker thread that parses it, creating the
 * directory when missing and overwriting any file already there. It then returns that File to
 * onResponse.
 */
package com.nornenix.ebook.app.net.callback;

import com.nornenix.ebook.app.net.OkHttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 把响应体写入destDir/destName，并在主线程报告下载进度
 */
public abstract class FileCallback extends RequestCallback<File> {
    private final String destDir;
    private final String destName;

    public FileCallback(String destDir, String destName) {
        this.destDir = destDir;
        this.destName = destName;
    }

    @Override
    public File parseNetworkResponse(Response response, final int id) throws Exception {
        ResponseBody body = response.body();
        // OkHttp gives -1 when the length is unknown, and that value is passed through to
        // onProgress as total.
        final long total = body.contentLength();
        File dir = new File(destDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, destName);
        byte[] buffer = new byte[8192];
        long written = 0;
        try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                written += len;
                // After each read of up to 8192 bytes, a progress update with the running byte
                // count is posted to the main thread; a steady stream reports 8192, 16384 and so
                // on.
                final long progress = written;
                OkHttpManager.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        onProgress(progress, total, id);
                    }
                });
            }
            out.flush();
        }
        return file;
    }
}
