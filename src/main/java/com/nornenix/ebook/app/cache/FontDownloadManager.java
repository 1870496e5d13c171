/*
 * Tracks font downloads keyed by url, in a map guarded by this object's monitor, and runs each
 * download through HttpHelper with the url as its tag. startDownload registers the font and raises
 * its started flag before the first event. The error callback, the success callback and
 * stopDownload each clear that flag and post the same font object again, so subscribers read the
 * state off the font itself. Progress callbacks only update the font's max and progress fields and
 * post nothing.
 */
package com.nornenix.ebook.app.cache;

import android.content.ContentValues;
import android.content.Context;

import com.nornenix.ebook.app.bean.ReadFont;
import com.nornenix.ebook.app.net.client.DownloadCallback;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.utils.ValueHolder;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 阅读字体的下载: 按 url 记下本次运行中下载过的字体, 文件落在 ReadFont.localPath
 * (StorageHelper 的文件目录); 开始、完成、失败和停止时都发出 "cache_download_font_start" 事件,
 * 值为该字体. 下载完成后 ReadFont 表里同 url 的行记为 finish.
 */
public class FontDownloadManager {

    private static FontDownloadManager instance;
    /**
     * Keyed by url; an entry stays after its download ends, so getFont still returns it with its
     * final state.
     */
    private final Map<String, ReadFont> fonts = new HashMap<>();

    public static synchronized FontDownloadManager getInstance() {
        if (instance == null) {
            instance = new FontDownloadManager();
        }
        return instance;
    }

    /**
     * 本次运行中下载过的字体(带下载状态), 没有时为 null
     */
    public synchronized ReadFont getFont(String url) {
        return fonts.get(url);
    }

    public synchronized boolean isDownloading(String url) {
        ReadFont font = fonts.get(url);
        return font != null && font.isStartDownload();
    }

    public void startDownload(Context context, final ReadFont font) {
        synchronized (this) {
            font.setStartDownload(true);
            font.setFinish(false);
            fonts.put(font.getUrl(), font);
        }
        post(font);
        // The url is the tag that stopDownload later passes to HttpHelper.cancel to end this
        // request.
        HttpHelper.createDownload(context).setTag(font.getUrl()).start(new DownloadCallback() {
            @Override
            public void onError(Exception e, String tag) {
                font.setStartDownload(false);
                post(font);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onProgress(long progress, long total) {
                font.setMax((int) total);
                font.setProgress((int) progress);
            }

            @Override
            public void onSuccess(File file, String tag) {
                // The font's fields are updated before the table and the event, so the posted font
                // already carries the path and finish set to true.
                font.setLocalPath(file.getAbsolutePath());
                font.setFinish(true);
                font.setStartDownload(false);
                ContentValues values = new ContentValues();
                values.put("finish", true);
                values.put("localpath", file.getAbsolutePath());
                DataSupport.updateAll(ReadFont.class, values, "url = ?", font.getUrl());
                post(font);
            }
        });
    }

    /**
     * Works even without a running download: the flag is cleared and an event is posted either
     * way, and the font stays in the map.
     */
    public void stopDownload(ReadFont font) {
        HttpHelper.cancel(font.getUrl());
        font.setStartDownload(false);
        post(font);
    }

    private void post(ReadFont font) {
        ValueHolder<ReadFont> holder = new ValueHolder<>();
        holder.setName("cache_download_font_start");
        holder.setValue(font);
        EventBus.getDefault().post(holder);
    }
}
