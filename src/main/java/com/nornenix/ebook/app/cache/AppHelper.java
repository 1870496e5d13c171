/*
 * Static helpers for the app's background checks and prompts. The update check fetches the
 * server's package list and offers either to install a verified earlier download or to download
 * anew; otherwise it may fall through to a rating prompt. The class also syncs news against the
 * LitePal News table and posts EventBus notices, reports chapter errors with a cooldown, and loads
 * two rank lists. Most work runs off the main thread through AsyncTask, ThreadTaskExecutor or
 * HttpHelper callbacks, and prompt timing is kept in SpUtils preferences. The update path runs
 * checkAppUpdate, then showUpdateDialog, then downloadUpdate, and downloadUpdate stores the file
 * path that showUpdateDialog later looks up by buildKey.
 */
package com.nornenix.ebook.app.cache;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.bean.Rank;
import com.nornenix.ebook.app.net.client.DownloadCallback;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.listener.ObjectListener;
import com.nornenix.ebook.app.ui.activity.PayActivity;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.AppUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.nornenix.ebook.app.widget.TipsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class AppHelper {

    /**
     * Shared by all update checks. It is set only when a check starts with showDialog and is
     * dismissed in that check's onPostExecute, so a second visible check started meanwhile
     * replaces the reference.
     */
    private static LoadingDialog progressDialog;

    /**
     * Asks the server for update data on the thread pool. showDialog marks a user-started check,
     * which shows a loading dialog, reports "already newest" when nothing is newer, and never
     * leads to the rating prompt.
     */
    public static void checkAppUpdate(final Context context, final boolean showDialog) {
        // Read on the calling thread before the task starts, then compared with the server's
        // integer version in onPostExecute.
        final int versionCode = AppUtils.getVersionCode(context);

        new AsyncTask<Void, Void, JSONObject> () {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (showDialog) {
                    progressDialog = LoadingDialog.create(context, false);
                    progressDialog.show();
                }
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    // Only status 1 is used. data.newAndroid is scanned for the first entry whose
                    // appid equals this package name, and that entry is the task result. Any parse
                    // error, such as a missing data or newAndroid, is caught and yields null,
                    // which means no update.
                    JSONObject json = HttpHelper.getJsonCached(ServerUrls.getUpdateUrl(), true);
                    if (json != null && json.optInt("status") == 1) {
                        try {
                            String packageName = context.getPackageName();
                            JSONArray newAndroid = json.optJSONObject("data").optJSONArray("newAndroid");
                            int len = newAndroid.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject item = newAndroid.optJSONObject(i);
                                if (packageName.equals(item.optString("appid"))) {
                                    return item;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                super.onPostExecute(json);
                boolean showGradeDialog = true;
                if (json != null) {
                    // optString returns an empty string for a missing key, so md5 is never null
                    // when showUpdateDialog compares it.
                    String version = json.optString("new"),
                            rawUrl = json.optString("file"),
                            md5 = json.optString("md5"),
                            info = json.optString("info");
                    // "yes" in any letter case makes the update forced.
                    boolean forceUpdate = "yes".equalsIgnoreCase(json.optString("isForce"));

                    // 解析版本号
                    int newVersion = 1;
                    try {
                        // An empty version counts as 1. A non-numeric one fails the parse and also
                        // leaves newVersion at 1. For example, "2.1" against an installed code of
                        // 5 offers no update, while "6" offers one.
                        version = version == null || version.equals("") ? "1" : version.trim();
                        newVersion = Integer.parseInt(version);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Offering an update suppresses the rating prompt for this check.
                    if (newVersion > versionCode) {
                        showGradeDialog = false;
                        showUpdateDialog(context, forceUpdate, info, rawUrl, version, md5);
                    } else {
                        if (showDialog) {
                            ToastUtils2.show(context, ResourceUtils.getString(context, R.string.app_new_version_txt));
                        }
                    }
                }

                // A user-initiated check closes its loading dialog and skips the rating prompt.
                if (showDialog) {
                    showGradeDialog = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                try {
                    // The grade check runs first and short-circuits, so shouldShowPurchaseDialog,
                    // which may record its own start date, is consulted only once the rating wait
                    // is over. A due purchase prompt blocks the rating prompt.
                    if (showGradeDialog && shouldShowGradeDialog() && !shouldShowPurchaseDialog()) {
                        showGradeDialog(context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 是否应该显示评分的界面
     */
    public static boolean shouldShowGradeDialog() {
        boolean result = false;
        // SP_IS_GRADE_KEY is set when the user accepts the rating dialog, and from then on this
        // returns false.
        if (!SpUtils.getInstance().getBoolean("SP_IS_GRADE_KEY", false)) {
            String first_open_time = SpUtils.getInstance().getString("SP_SHOW_GRADE_DATE_KEY", "");
            if (TextUtils.isEmpty(first_open_time)) {
                // The first call stores the current time as the start, so the wait counts from
                // then.
                first_open_time = String.valueOf(System.currentTimeMillis());
                SpUtils.getInstance().putString("SP_SHOW_GRADE_DATE_KEY", first_open_time);
            }
            // The first prompt comes after six days. After the user declines, the cancel handler
            // resets the start date and the wait becomes thirty days. For example, start on day 0
            // and decline on day 6, and the next prompt is due on day 36.
            int judgeDateThreshold = 3 * 2;
            boolean isShowed = SpUtils.getInstance().getBoolean("SP_IS_SHOW_GRADE_DIALOG_KEY", false);
            if (isShowed) {
                judgeDateThreshold = 3 * 10;
            }
            // parseLong throws if the stored value is not a number, and checkAppUpdate catches
            // that around its call.
            long firstDate = Long.parseLong(first_open_time);
            long currDate = System.currentTimeMillis();
            int days = DateUtils.daysBetween(firstDate, currDate);
            result = days >= judgeDateThreshold;
        }
        return result;
    }

    /**
     * 是否应该显示再次赞助的界面
     */
    public static boolean shouldShowPurchaseDialog() {
        // VIP users never get the purchase prompt.
        if (UserManager.getInstance().isVip()) {
            return false;
        }
        // The wait is ten days from the first call, and thirty once SP_IS_SHOW_PURCHASE_DIALOG_KEY
        // is true. Unlike the rating check, the start date here is written only when empty, so the
        // thirty days also count from that first call: with a start on day 0 and the flag set, the
        // prompt is due on day 30.
        int judgeDateThreshold = 2 * 5;
        String first_open_time = SpUtils.getInstance().getString("SP_SHOW_PURCHASE_DIALOG_DATE_KEY", "");
        if (TextUtils.isEmpty(first_open_time)) {
            first_open_time = String.valueOf(System.currentTimeMillis());
            SpUtils.getInstance().putString("SP_SHOW_PURCHASE_DIALOG_DATE_KEY", first_open_time);
        }
        boolean isShowed = SpUtils.getInstance().getBoolean("SP_IS_SHOW_PURCHASE_DIALOG_KEY", false);
        if (isShowed) {
            judgeDateThreshold = 3 * 10;
        }
        long firstDate = Long.parseLong(first_open_time);
        long currDate = System.currentTimeMillis();
        int days = DateUtils.daysBetween(firstDate, currDate);
        return days >= judgeDateThreshold;
    }

    /**
     * Back and outside touch are disabled, so the user must pick a button. Confirm opens
     * PayActivity, and cancel has no listener. The message embeds the donate amount from
     * UserManager.
     */
    public static void showPurchaseDialog(Activity activity) {
        TipsDialog tipsDialog = new TipsDialog(activity);
        tipsDialog.setMessage(ResourceUtils.getString(activity, R.string.app_vip_again_donate_message, UserManager.getInstance().getDonateAmount()));
        tipsDialog.setOkButton(ResourceUtils.getString(activity, R.string.app_vip_again_confirm), new TipsDialog.OkListener() {

            @Override
            public void onOk() {
                activity.startActivity(new Intent(activity, PayActivity.class));
            }
        });
        tipsDialog.setCancelButton(ResourceUtils.getString(activity, R.string.app_vip_donate_cancel), (TipsDialog.CancelListener) null);
        tipsDialog.setCancelable(false);
        tipsDialog.setCanceledOnTouchOutside(false);
        tipsDialog.show();
    }


    /**
     * 检查是否有未读的新闻，有则通知
     */
    public static void checkUnreadNews() {
        // Scans all stored News rows off the caller's thread. A single notice is posted if any row
        // has delete equal to the string "false" and is unread; otherwise nothing is posted.
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean notification = false;
                    List<News> list = DataSupport.findAll(News.class);
                    for (News news : list) {
                        if ("false".equals(news.getDelete()) && !news.isRead()) {
                            notification = true;
                        }
                    }
                    if (notification) {
                        ValueHolder<Boolean> notificationHolder = new ValueHolder<>();
                        notificationHolder.setName(AppKeys.refreshNewsNotificationKey);
                        notificationHolder.setValue(true);
                        EventBus.getDefault().post(notificationHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 同步新闻
     */
    public static void syncNews(final boolean isOnlyNotification) {

        // Downloads the news index, inserts unseen ids as unread and undeleted rows, and updates
        // stored rows whose pubtime changed. The read and delete flags of existing rows stay as
        // they are, because updateAll writes only the four listed columns.
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = HttpHelper.getJsonCached(ServerUrls.getNewsIndexUrl(), true);

                if (json != null && json.optInt("status") == 1) {

                    JSONArray data = json.optJSONArray("data");
                    if (data != null && data.length() > 0) {

                        // Entries that are not JSON objects are skipped, and missing fields become
                        // empty strings.
                        List<News> temps = new ArrayList<>();

                        for (int i = 0, len = data.length(); i < len; i++) {
                            JSONObject obj = data.optJSONObject(i);
                            if (obj != null) {
                                String nid = obj.optString("id"),
                                        title = obj.optString("title"),
                                        description = obj.optString("description"),
                                        pubtime = obj.optString("pubtime"),
                                        type = obj.optString("type");

                                News news = new News(nid, title, description, pubtime, type);
                                temps.add(news);
                            }
                        }

                        List<News> cacheList = DataSupport.findAll(News.class);
                        // Keyed by nid, so if the table holds duplicate nids, the last one read is
                        // used for the comparison.
                        Map<String, News> cacheMap = new HashMap<>();
                        for (News news : cacheList) {
                            cacheMap.put(news.getNid(), news);
                        }

                        boolean notification = false;
                        for (News news : temps) {
                            if (cacheMap.containsKey(news.getNid())) {
                                // 判断是否要更新
                                try {
                                    News item = cacheMap.get(news.getNid());
                                    // pubtime is the change marker: an edited title with an
                                    // unchanged pubtime is not written.
                                    if (!item.getPubtime().equals(news.getPubtime())) {
                                        ContentValues values = new ContentValues();
                                        values.put("title", news.getTitle());
                                        values.put("description", news.getDescription());
                                        values.put("pubtime", news.getPubtime());
                                        values.put("type", news.getType());
                                        DataSupport.updateAll(News.class, values, "nid = ?", news.getNid());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                news.setDelete("false");
                                news.setRead(false);
                                news.save();
                                // Any id not found in the cache counts as new news and triggers a
                                // notice.
                                notification = true;
                            }
                        }

                        try {
                            // With isOnlyNotification, a notice is posted only when new ids
                            // arrived. Otherwise a notice is always posted: with value true on a
                            // sync into an empty table or when new ids came in, and with no value
                            // set when nothing was new.
                            if (isOnlyNotification) {
                                if (notification) {
                                    ValueHolder<Boolean> notificationHolder = new ValueHolder<>();
                                    notificationHolder.setName(AppKeys.refreshNewsNotificationKey);
                                    notificationHolder.setValue(notification);
                                    EventBus.getDefault().post(notificationHolder);
                                }
                            } else {
                                ValueHolder<Boolean> notificationHolder = new ValueHolder<>();
                                notificationHolder.setName(AppKeys.refreshNewsNotificationKey);
                                if (cacheMap.size() == 0) {
                                    notificationHolder.setValue(true);
                                } else if (notification) {
                                    notificationHolder.setValue(true);
                                }

                                EventBus.getDefault().post(notificationHolder);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // This load-finished event is posted even when the response is null, has another
                // status or has an empty data array, so listeners can stop waiting in every one of
                // those cases.
                ValueHolder<Boolean> emptyHolder = new ValueHolder<>();
                emptyHolder.setName(AppKeys.refreshLoadNewsKey);
                EventBus.getDefault().post(emptyHolder);
            }
        });

    }

    /**
     * Offers to install an already downloaded package at path. The dialog cannot be closed by back
     * or outside touch.
     */
    private static void showInstallDialog(final Context context, final String path) {
        TipsDialog tipsDialog = new TipsDialog(context);
        tipsDialog.setTitleText(ResourceUtils.getString(context, R.string.app_find_new_app_txt));
        tipsDialog.setMessage(ResourceUtils.getString(context, R.string.app_speediness_install_txt));
        tipsDialog.setCancelable(false);
        tipsDialog.setCanceledOnTouchOutside(false);
        tipsDialog.setCancelListener(null);
        tipsDialog.setOkListener(new TipsDialog.OkListener() {
            @Override
            public void onOk() {
                AppUtils.installApk(context, path);
            }
        });
        tipsDialog.show();
    }

    private static void showUpdateDialog(final Context context, final boolean isForceUpdate, final String info, final String rawUrl, final String version, final String md5) {
        try {
            // buildKey joins the url and version, the same key downloadUpdate writes on success,
            // so a finished earlier download of this exact version is found here.
            final String key = buildKey(rawUrl, version);
            if (SpUtils.getInstance().contains(key))
            {
                String path = SpUtils.getInstance().getString(key, "");
                String expectMd5 = ResourceUtils.getMd5(path);
                // The saved file is reused only if its MD5 equals the server's and its package
                // name and signatures match the installed app. Otherwise, for example when the
                // file was replaced, the download dialog is shown again.
                if(md5.equals(expectMd5) && isSignedLikeInstalledApp(context, path)) {
                    showInstallDialog(context, path);
                    return;
                }
            }

            TipsDialog tipsDialog = new TipsDialog(context);
            tipsDialog.setTitleText(ResourceUtils.getString(context, R.string.app_find_new_app_txt));
            tipsDialog.setCancelable(false);
            tipsDialog.setCanceledOnTouchOutside(false);
            tipsDialog.setMessage(info);
            // Only optional updates call setCancelListener. A forced update skips it and, like
            // every update dialog here, cannot be closed by back or outside touch.
            if (!isForceUpdate) {
                tipsDialog.setCancelListener(null);
            }
            tipsDialog.setOkListener(new TipsDialog.OkListener() {
                @Override
                public void onOk() {
                    downloadUpdate(context, version, rawUrl);
                }
            });
            tipsDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepting opens the rating platforms through AppHelper2 and sets SP_IS_GRADE_KEY, so
     * shouldShowGradeDialog stays false afterwards. Declining marks the prompt as shown and
     * restarts the wait from now, which gives the thirty-day interval.
     */
    public static void showGradeDialog(final Context context) {
        try {
            TipsDialog tipsDialog = new TipsDialog(context);
            tipsDialog.setMessage(ResourceUtils.getString(context, R.string.show_grade_message));
            tipsDialog.setOkButton(ResourceUtils.getString(context, R.string.show_grade_ok), new TipsDialog.OkListener() {

                @Override
                public void onOk() {
                    AppHelper2.getInstance().showRatingPlatforms(context);
                    SpUtils.getInstance().putBoolean("SP_IS_GRADE_KEY", true);
                }
            });
            tipsDialog.setCancelButton(ResourceUtils.getString(context, R.string.show_grade_cancel), new TipsDialog.CancelListener() {
                @Override
                public void onCancel() {
                    SpUtils.getInstance().putBoolean("SP_IS_SHOW_GRADE_DIALOG_KEY", true);
                    SpUtils.getInstance().putString("SP_SHOW_GRADE_DATE_KEY", String.valueOf(System.currentTimeMillis()));
                }
            });
            tipsDialog.setCanceledOnTouchOutside(false);
            tipsDialog.show();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for an empty URL. The download is tagged with the URL, shows a notification and
     * is set to install when done.
     */
    public static void downloadUpdate(final Context context, final String version, final String rawUrl) {
        if (!TextUtils.isEmpty(rawUrl)) {
            HttpHelper.createDownload(context)
                    .setTag(rawUrl)
                    .setFileName(ResourceUtils.getString(context, R.string.app_new_txt))
                    .setShowNotification(true)
                    .setInstallApk(true)
                    .start(new DownloadCallback() {
                        @Override
                        public void onProgress(long currentSize, long totalSize) {

                        }

                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onSuccess(File file, String url) {
                            // The path is saved under buildKey(url, version) so showUpdateDialog
                            // can offer the file later. The lookup matches only when the
                            // callback's url equals the rawUrl passed in.
                            SpUtils.getInstance().putString(buildKey(url, version), file.getAbsolutePath());
                        }

                        @Override
                        public void onError(Exception ex, String msg) {
                            // Only a failure gives feedback here; the progress and finish
                            // callbacks do nothing.
                            ToastUtils2.show(context, ResourceUtils.getString(context, R.string.download_faild_txt));
                        }
                    });
        }
    }

    private static String buildKey(String rawUrl, String version) {
        // Plain concatenation with no separator: for example, "a.apk" and version "12" give
        // "a.apk12".
        return rawUrl + version;
    }

    /**
     * 安装包的包名和签名是否与当前应用一致
     */
    private static boolean isSignedLikeInstalledApp(Context context, String path) {
        // Reads the signatures of the archive at path and of the installed package. A missing or
        // unparsable archive, an empty signature array or a different package name returns false.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Compared as sets, so the order of signatures does not matter, but every signer must
            // appear on both sides.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            // Any failure, such as an unreadable path, counts as not matching.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Time of the last accepted error report, shared by all callers and zero until one succeeds.
     */
    private static long lastReportTime;

    public static void reportError(final Context context, final String bookId, final String chapterId) {
        // A report within 30 seconds of the last accepted one gets only a toast. For example,
        // after an acceptance at t, a tap at t+20s is refused and one at t+31s is sent. Failed or
        // rejected reports do not start the cooldown.
        if (System.currentTimeMillis() - lastReportTime < 30*1000) {
            ToastUtils.show(context, ResourceUtils.getString(context, R.string.tips_couple_back_txt));
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("action", "error");
            map.put("chapterid", chapterId);
            map.put("bookid", bookId);
            HttpHelper.createFormRequest(context, HttpHelper.RequestMethod.post)
                    .setShowDialog(true)
                    .setUrl(ServerUrls.getBookSaveUrl())
                    .setParams(map)
                    .execute(new JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            try {
                                // data.result must parse as an integer. A missing or non-numeric
                                // value throws and is caught, so neither the dialog nor the
                                // failure toast appears.
                                int result = Integer.parseInt(json.optJSONObject("data").optString("result"));
                                if (result == 1) {
                                    lastReportTime = System.currentTimeMillis();
                                    // The cooldown starts and the chapter is marked through
                                    // GenderManager only when the result is 1.
                                    GenderManager.getInstance().markChapterReported(bookId, chapterId);
                                    String info = json.optString("info");
                                    TipsDialog tipsDialog = new TipsDialog(context);
                                    tipsDialog.setTitleText(ResourceUtils.getString(context, R.string.tips_tip_title_txt));
                                    tipsDialog.setMessage(info);
                                    tipsDialog.setOkListener(null);
                                    tipsDialog.setCanceledOnTouchOutside(false);
                                    tipsDialog.show();
                                } else {
                                    ToastUtils.show(context, ResourceUtils.getString(context, R.string.tips_couple_back_faild_txt));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(String message) {
                            ToastUtils2.show(context, message);
                        }
                    });
        }
    }

    public static void openBookChapter(Context context, String bookId, int chapterIndex) {
        // Forwards the same three arguments to AppHelper2.shareLink.
        AppHelper2.getInstance().shareLink(context, bookId, chapterIndex);
    }

    public static void openBookDetail(Context context, String sourceCode, String bookId) {
        // Forwards to AppHelper2.sendFeedback with sourceCode and bookId in the same order.
        AppHelper2.getInstance().sendFeedback(context, sourceCode, bookId);
    }

    /**
     * Each key/value pair of the response's data object becomes one Rank, in the order JSONObject
     * iterates its keys.
     */
    public static void loadRanksPrimary(final Context context, final ObjectListener listener) {
        HttpHelper.createFormRequest(context, HttpHelper.RequestMethod.get)
                .setUrl(ServerUrls.getMaleMoreTopUrl())
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        List<Rank> ranks = new ArrayList<>();
                        try {
                            JSONObject data = json.optJSONObject("data");
                            if(data != null) {
                                Iterator<String> iterator = data.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String value = data.getString(key);
                                    Rank rank = new Rank(key, value);
                                    ranks.add(rank);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The listener gets an empty list when data is missing and null only when
                        // the request fails, so callers can tell a failed request from an empty
                        // result.
                        if(listener != null) {
                            listener.onObject(ranks);
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        if(listener != null) {
                            listener.onObject(null);
                        }
                    }
                });
    }

    /**
     * Same parsing and listener contract as loadRanksPrimary, but requests the female top URL.
     */
    public static void loadRanksSecondary(final Context context, final ObjectListener listener) {
        HttpHelper.createFormRequest(context, HttpHelper.RequestMethod.get)
                .setUrl(ServerUrls.getFemaleMoreTopUrl())
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        List<Rank> ranks = new ArrayList<>();
                        try {
                            JSONObject data = json.optJSONObject("data");
                            if(data != null) {
                                Iterator<String> iterator = data.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String value = data.getString(key);
                                    Rank rank = new Rank(key, value);
                                    ranks.add(rank);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if(listener != null) {
                            listener.onObject(ranks);
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        if(listener != null) {
                            listener.onObject(null);
                        }
                    }
                });
    }

    public static void openRankListWeek(Context context, String title, String categoryId, String type) {
        Intent intent = new Intent(context, RankListWeekActivity.class);
        intent.putExtra("title", title);
        // categoryId travels under the extra key category, not categoryId.
        intent.putExtra("category", categoryId);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

}
