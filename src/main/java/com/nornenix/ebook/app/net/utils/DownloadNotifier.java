/*
 * Shows and updates download progress notifications keyed by an int id. showDownloadNotification
 * posts an ongoing notification at 0 of 100 and keeps its builder in a map under the id as a
 * string. updateProgress reuses that builder to post new progress and text, and cancelNotification
 * removes both. The NotificationManager is static and fetched from the first context given to
 * showDownloadNotification, so that call must come before the other two.
 */
package com.nornenix.ebook.app.net.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DownloadNotifier {

    private static DownloadNotifier instance;
    private static NotificationManager notificationManager;
    /**
     * Keys are String.valueOf(id); an id with no entry makes updateProgress do nothing.
     */
    private Map<String, NotificationCompat.Builder> builders = new HashMap<>();

    public static DownloadNotifier getInstance(){
        if (null == instance){
            synchronized (DownloadNotifier.class) {
                instance = new DownloadNotifier();
            }
        }
        return instance;
    }

    /**
     * 显示下载通知
     */
    public void showDownloadNotification(Context context, int id, String title) {
        if (notificationManager == null){
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title)// 通知行标题
                .setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示
                .setOngoing(true)
                .setTicker(ResourceUtils.getString(context, R.string.download_begin_txt) + title)
                .setProgress(100, 0, false);
        if (notificationManager != null) {
            notificationManager.notify(id, builder.build());
            // The builder is kept only when a manager exists, so a failed lookup leaves no entry
            // for later updates.
            builders.put(String.valueOf(id), builder);
        }
    }

    /**
     * 下载的进度显示
     */
    public void updateProgress(int notifyId, int totalSize, int fileSize) {
        NotificationCompat.Builder builder = builders.get(String.valueOf(notifyId));
        if (builder != null) {
            String percent = formatPercent(totalSize, fileSize);
            // totalSize becomes the bar's maximum and fileSize its current value, replacing the
            // initial 100 scale.
            builder.setProgress(totalSize, fileSize, false);
            builder.setContentText(AppContext.getInstance().getString(R.string.download_progress_txt, percent, formatSize(fileSize)));
            notificationManager.notify(notifyId, builder.build());
        }
    }

    /**
     * 清除指定的下载通知
     */
    public void cancelNotification(int notifyId) {
        notificationManager.cancel(notifyId);
        builders.remove(String.valueOf(notifyId));
    }

    private static String formatSize(long length) {

        // Example: 1536 is above K and formats as 1.5K; exactly 1024 is not above K and stays
        // 1024B, while exactly G passes the >= test and gives 1.0G.
        long G = (1024 * 1024 * 1024);
        long M = (1024 * 1024);
        long K = 1024;
        String result = length + "B";
        if (length >= G) {
            result = String.format("%.1fG",length*1.0d/G);
        } else if (length > M) {
            result = String.format("%.1fM",length*1.0d/M);
        } else if (length > K) {
            result = String.format("%.1fK",length*1.0d/K);
        }

        return result;
    }

    /**
     * 格式化进度
     */
    private static String formatPercent(long per, float cur) {

        String percent = "";
        if (per >= 0 && cur >= 0 && per >= cur) {
            double d1 = cur * 100.0;
            double d2 = per;

            try {
                // Computes cur*100/per to two places, then cuts at the point, so fractions are
                // truncated: 50 of 200 gives 25.00, then 25%, and 2 of 3 gives 66.67, then 66%. A
                // zero total with zero current throws, is caught and yields just %; a negative
                // value or a current above the total yields an empty string.
                percent = new BigDecimal(d1 + "").divide(new BigDecimal(d2 + ""), 2, BigDecimal.ROUND_HALF_UP).toString();
                if (percent.indexOf(".") > 0) {
                    percent = percent.substring(0, percent.indexOf("."));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            percent = percent + "%";
        }

        return percent;
    }
}
