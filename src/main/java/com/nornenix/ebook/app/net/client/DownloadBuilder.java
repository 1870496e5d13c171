/*
 * Configures and starts one file download: the setters store the URL, a file label and some flags,
 * and start passes them to doDownload, which enqueues a GET through OkHttpManager with a
 * FileCallback. The URL serves as the OkHttp tag and as the key in HttpHelper.pendingUrls, which
 * stops a URL from being fetched twice at once; the key is removed again on error, on response and
 * when setup throws. The FileCallback events drive an optional loading dialog, an optional
 * progress notification keyed by the URL's hash, the caller's DownloadCallback and, on success, an
 * optional APK install. setTag must be called before start.
 */
package com.nornenix.ebook.app.net.client;

import okhttp3.Call;
import okhttp3.Request;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.nornenix.ebook.app.net.OkHttpManager;
import com.nornenix.ebook.app.net.builder.GetBuilder;
import com.nornenix.ebook.app.net.callback.FileCallback;
import com.nornenix.ebook.app.net.utils.DownloadNotifier;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.utils.AppUtils;

import java.io.File;
import java.util.Map;

public class DownloadBuilder {
    private Context context;
    /**
     * When true, the saved file is handed to AppUtils.installApk after the success callbacks have
     * run.
     */
    private boolean installApk;
    /**
     * Time of the last notification update in milliseconds; it starts at 0, so the first progress
     * event always updates the notification.
     */
    private long lastUpdateTime;
    /**
     * The download URL, which is also the request tag and the pendingUrls key.
     */
    private String tag;
    private Map<String, String> headers = null;
    private String fileName;
    private Map<String, String> params = null;
    private boolean showProgress;
    /**
     * Hash of tag, used as the notification id so that show, update and cancel all reach the same
     * notification.
     */
    private int tagHash = 0;
    private boolean showNotification;
    private LoadingDialog progressDialog = null;

    public DownloadBuilder(Context context) {
        this.context = context;
    }


    /**
     * tag must not be null, because its hashCode is taken here; start reads the URL from this
     * field, so set it first.
     */
    public DownloadBuilder setTag(String tag) {
        this.tagHash = tag.hashCode();
        this.tag = tag;
        return this;
    }


    public DownloadBuilder setInstallApk(boolean installApk) {
        this.installApk = installApk;
        return this;
    }


    public DownloadBuilder setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        return this;
    }


    /**
     * Here fileName only labels the notification; if it is left empty, doDownload fills it with
     * the last path segment of the URL, and the file on disk is named from the URL either way.
     */
    public DownloadBuilder setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }


    /**
     * Reads the fields at call time, so every setter must run before this; showProgress selects
     * the loading dialog.
     */
    public void start(DownloadCallback callback) {
        doDownload(this.context, this.tag, this.params, this.headers, this.showProgress, this.showNotification, callback);
    }

    /**
     * Returns at once without any callback when the URL is already pending; otherwise it enqueues
     * the request, and the result arrives later through the FileCallback methods below.
     */
    private void doDownload(Context context, String tag, Map<String, String> params, Map<String, String> headers, boolean showDialog, final boolean showNotification, final DownloadCallback callback) {
        // Ignore a URL that is already being downloaded
        if (!HttpHelper.pendingUrls.containsKey(tag)) {
            // The URL is marked before any other work, so a second start for it is ignored until
            // this download ends.
            HttpHelper.pendingUrls.put(tag, tag);
            if (showDialog) {
                showDialog(context);
            }
            try {
                GetBuilder getBuilder = OkHttpManager.get().url(tag).tag(this.tag);
                if (params != null && params.size() > 0) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        getBuilder.addParam(entry.getKey(), entry.getValue());
                    }
                }
                if (headers != null && headers.size() > 0) {
                    for (Map.Entry<String, String> entry2 : headers.entrySet()) {
                        getBuilder.addHeader(entry2.getKey(), entry2.getValue());
                    }
                }
                // Fallback name, kept if extracting the last path segment throws.
                String name = "temp";
                try {
                    name = tag.substring(tag.lastIndexOf("/") + 1, tag.length());
                    if (TextUtils.isEmpty(this.fileName)) {
                        this.fileName = name;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String fileDir = StorageHelper.getInstance().getFileDir();
                // APK files go to the public Download directory when external storage is emulated;
                // other files stay in the app's "file" directory.
                if (name.endsWith(".apk") || name.endsWith(".APK")) {
                    if (Environment.isExternalStorageEmulated()) {
                        fileDir = StorageHelper.getInstance().getDownloadDir();
                    }
                    // getDownloadDir does not create its directory, whereas getFileDir does, so a
                    // missing Download directory falls back to the app directory.
                    if (!new File(fileDir).exists()) {
                        fileDir = StorageHelper.getInstance().getFileDir();
                    }
                }
                final String url = tag;
                // FileCallback receives the target directory and the name taken from the URL.
                getBuilder.build().enqueue(new FileCallback(fileDir, name) {
                    @Override
                    public void onStart(Request request, int id) {
                        if (showNotification) {
                            DownloadNotifier.getInstance().showDownloadNotification(context, DownloadBuilder.this.tagHash, DownloadBuilder.this.fileName);
                        }
                    }

                    @Override
                    public void onProgress(long progress, long total, int id) {
                        if (showNotification) {
                            // Throttles notification updates: with the last update at t=1000, an
                            // event at t=1300 (300 ms later) is skipped and one at t=1600 (600 ms)
                            // is shown; a negative gap also updates.
                            long currentTime = System.currentTimeMillis();
                            long duringTime = currentTime - DownloadBuilder.this.lastUpdateTime;
                            // Drop updates that arrive within 500 ms of the previous one
                            if (duringTime <= 0 || duringTime >= 500) {
                                DownloadBuilder.this.lastUpdateTime = currentTime;
                                // The byte counts are cast to int, so sizes above
                                // Integer.MAX_VALUE overflow in the notification.
                                DownloadNotifier.getInstance().updateProgress(DownloadBuilder.this.tagHash, (int) total, (int) progress);
                            }
                        }
                        if (callback != null) {
                            // The caller's callback receives every progress event, without the
                            // throttle.
                            callback.onProgress(progress, total);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (showNotification) {
                            DownloadNotifier.getInstance().cancelNotification(DownloadBuilder.this.tagHash);
                        }
                        // On error the notification is removed first, then the dialog, then
                        // onError and onFinish run.
                        DownloadBuilder.this.dismissDialog();
                        if (callback != null) {
                            callback.onError(e, DownloadBuilder.this.tag);
                            callback.onFinish();
                        }
                        // The URL is released only after the callbacks, so a retry started inside
                        // onError or onFinish is still seen as pending and ignored.
                        HttpHelper.pendingUrls.remove(url);
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        if (showNotification) {
                            DownloadNotifier.getInstance().cancelNotification(DownloadBuilder.this.tagHash);
                        }
                        DownloadBuilder.this.dismissDialog();
                        if (callback != null) {
                            callback.onSuccess(response, DownloadBuilder.this.tag);
                            callback.onFinish();
                        }
                        // The install runs after onSuccess and onFinish, using the file that
                        // FileCallback returned.
                        if (DownloadBuilder.this.installApk) {
                            AppUtils.installApk(context, response);
                        }
                        HttpHelper.pendingUrls.remove(url);
                    }
                });
            } catch (Exception e2) {
                e2.printStackTrace();
                // When request setup throws, no DownloadCallback method runs; only the pending
                // mark and the dialog are cleared.
                HttpHelper.pendingUrls.remove(tag);
                dismissDialog();
            }
        }
    }

    private void showDialog(Context context) {
        if (context != null) {
            try {
                // Each call creates a new dialog, replacing any earlier reference.
                this.progressDialog = LoadingDialog.create(context, false);
                this.progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when no dialog was shown; exceptions from dismissal are only printed.
     */
    private void dismissDialog() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
