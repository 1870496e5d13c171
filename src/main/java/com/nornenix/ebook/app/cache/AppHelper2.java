/*
 * Holds one shared instance of app-wide settings taken from server JSON and uses them for feedback
 * email, share text, store rating and the hot-book list. The site config's "data" object is kept
 * in `config`: synchronous getters fetch it on the calling thread when it is missing, while
 * `sendFeedback` and `shareLink` load it through `loadConfig` behind a loading dialog and then
 * read the field again in their callbacks. `parseConfig` fills the public display fields from a
 * separate JSON object, and `showRatingPlatforms` and `refreshTopBooks` each fetch their own
 * server data off the UI thread. The two dialog-showing tasks share one `loadingDialog` field.
 */
package com.nornenix.ebook.app.cache;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.AppraisePlatform;
import com.nornenix.ebook.app.bean.SearchStr;
import com.nornenix.ebook.app.bean.TopBook;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.net.utils.LoadingDialog;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.AppUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.PlatformDialog;
import com.nornenix.ebook.app.widget.TipsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Instances come only from getInstance because the constructor is private.
 */
public class AppHelper2 {

    private static AppHelper2 instance;

    /**
     * 是否启用
     */
    public boolean enabled;
    /**
     * 内容连接
     */
    public String defaultUrl;
    /**
     * 标题
     */
    public String title;
    /**
     * 图标
     */
    public String iconUrl;

    private LoadingDialog loadingDialog;
    /**
     * The "data" object of the site config response; it is set only by fetchConfig and read by the
     * getters and by the callbacks in sendFeedback and shareLink.
     */
    private JSONObject config;
    /**
     * Once this holds a non-empty key it is never replaced, by either setBdzKey or getBdzKey.
     */
    private String bdzKey;
    /**
     * 下载链接域名
     */
    private String downloadHost;
    private String channel;
    /**
     * 热门书籍是否正在刷新或已刷新成功
     */
    private boolean refreshing;

    public static AppHelper2 getInstance() {
        if (instance == null) {
            synchronized (AppHelper2.class) {
                if (instance == null) {
                    instance = new AppHelper2();
                }
            }
        }

        return instance;
    }

    private AppHelper2() {
    }

    /**
     * The first non-empty key wins: a call with "A" and then one with "B" leaves "A", while a call
     * with an empty key leaves the field empty so a later key can still be stored.
     */
    public void setBdzKey(String key) {
        if (TextUtils.isEmpty(bdzKey)) {
            bdzKey = key;
        }
    }

    /**
     * 获取配置中的 bdznkey
     */
    public String getBdzKey() {
        // The key is resolved lazily; when config has not been loaded yet, fetchConfig runs on the
        // calling thread, so callers should expect it to block there.
        if (TextUtils.isEmpty(bdzKey)) {
            if (config == null) {
                fetchConfig();
            }
            if (config != null) {
                // optString gives an empty string when the key is absent, so the field stays empty
                // and the next call tries again.
                bdzKey = config.optString("bdznkey");
            }
        }

        return bdzKey;
    }

    /**
     * 加载下载域名
     */
    public String getDownloadHost() {
        // Like getBdzKey, this may call fetchConfig on the calling thread the first time.
        if (TextUtils.isEmpty(downloadHost)) {
            if (config == null) {
                fetchConfig();
            }
            if (config != null) {
                downloadHost = config.optString("downloadhost");
            }
            // Falls back to the built-in host when the config could not be loaded or has no
            // "downloadhost" value, and caches the result so the config is not consulted again.
            if (TextUtils.isEmpty(downloadHost)) {
                downloadHost = "https://download.example";
            }
        }

        return downloadHost;
    }

    public void sendFeedback(final Context context, final String subject, final String body) {
        // When config is already loaded the mail is composed at once; otherwise loadConfig shows a
        // loading dialog and the mail is composed when it finishes.
        if (config != null) {
            String email = config.optString("email");
            sendEmail(context, subject, body, email);
        } else {
            loadConfig(context, new JsonCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    // The callback receives null, so the address is read from the config field
                    // that loadConfig has just filled.
                    String email = config.optString("email");
                    sendEmail(context, subject, body, email);
                }

                @Override
                public void onFailure(String error) {
                    // An empty address makes sendEmail fall back to its built-in recipient, so
                    // feedback can still be written when the config cannot be loaded.
                    sendEmail(context, subject, body, "");
                }
            });
        }
    }

    public String getFeedbackEmail() {
        return "support@shop.example";
    }

    public void sendEmail(final Context context, String subject, String body, String to) {
        // An empty or null recipient is replaced by the fixed contact address.
        if (TextUtils.isEmpty(to)) {
            to = "contact@app.example";
        }
        try {
            // ACTION_SENDTO with a mailto: URI lets only mail apps handle the intent; when none is
            // installed startActivity throws and the catch shows a toast instead.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + to));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(context,
                    ResourceUtils.getString(context, R.string.share_start_email_txt));
        }
    }

    public void shareLink(final Context context, final String bookName, final int shareType) {
        // Follows the same load-then-read pattern as sendFeedback, but a failed load only shows a
        // toast and no dialog.
        if (config != null) {
            String indexTitle = config.optString("indexTitle");
            String bookTitle = config.optString("bookTitle");
            showCopyDialog(context, bookName, shareType, indexTitle, bookTitle);
        } else {
            loadConfig(context, new JsonCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    String indexTitle = config.optString("indexTitle");
                    String bookTitle = config.optString("bookTitle");
                    showCopyDialog(context, bookName, shareType, indexTitle, bookTitle);
                }

                @Override
                public void onFailure(String error) {
                    ToastUtils2.show(context, "获取数据失败");
                }
            });
        }
    }

    private void showCopyDialog(final Context context, String bookName, int shareType,
                                String indexTitle, String bookTitle) {
        TipsDialog dialog = new TipsDialog(context);
        dialog.setTitleText(ResourceUtils.getString(context, R.string.tips_tip_title_txt));
        final String copyText;
        // Type 2 with both a book template and a book name fills in the template, e.g. bookTitle
        // "Read $BookName$ now" and bookName "Dune" give "Read Dune now"; every other case copies
        // the index title.
        if (shareType == 2 && !TextUtils.isEmpty(bookTitle) && !TextUtils.isEmpty(bookName)) {
            copyText = bookTitle.replace("$BookName$", bookName);
        } else {
            copyText = indexTitle;
        }
        dialog.setMessage(ResourceUtils.getString(context, R.string.share_copy_success_txt)
                + copyText);
        dialog.setOkButton(ResourceUtils.getString(context, R.string.share_copy_link_txt), new TipsDialog.OkListener() {

            @Override
            public void onOk() {
                try {
                    // The text reaches the clipboard only when the user presses OK, and any
                    // failure there is printed and swallowed.
                    ClipboardManager cmb = (ClipboardManager) context
                            .getSystemService(context.CLIPBOARD_SERVICE);
                    cmb.setText(copyText);
                    Toast.makeText(
                            context,
                            ResourceUtils.getString(context,
                                    R.string.share_send_friend_txt),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Back presses and outside touches do not close the dialog, so it ends through its own
        // buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 获取网站初始化信息
     */
    private void loadConfig(final Context context, final JsonCallback callback) {
        // onPreExecute and onPostExecute run on the main thread, so the dialog is created and
        // dismissed there while fetchConfig runs on the thread pool.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = LoadingDialog.create(context, false);
                loadingDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    fetchConfig();
                    // Success means the config field is non-null after the fetch; an exception or
                    // a missing "data" object reports failure.
                    if (config != null) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (callback != null) {
                    if (result) {
                        // Both callbacks get null, so callers must read the config field
                        // themselves.
                        callback.onSuccess(null);
                    } else {
                        callback.onFailure(null);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void fetchConfig() {
        // If nothing is returned the previous config is kept; if the response has no "data"
        // object, optJSONObject sets config to null.
        JSONObject cached = HttpHelper.getJsonCached(ServerUrls.getWebInfoUrl(), true);
        if (cached != null) {
            config = cached.optJSONObject("data");
        }
    }

    /**
     * The parameter shadows the config field, so this only fills enabled, defaultUrl, title and
     * iconUrl and leaves the shared config untouched.
     */
    public void parseConfig(String appId, JSONObject config) {
        if (config != null) {
            defaultUrl = config.optString("default");
            title = config.optString("title");
            iconUrl = config.optString("icon");
            // A non-empty default link sets enabled, but an empty one does not clear a value set
            // by an earlier call.
            if (!TextUtils.isEmpty(defaultUrl)) {
                this.enabled = true;
            }
            JSONArray conf = config.optJSONArray("conf");
            if (conf != null) {
                int length = conf.length();
                // Only the first entry whose "apid" equals appId applies; e.g.
                // {"apid":"7","url":"u","showflag":"0"} for appId "7" sets defaultUrl to "u" but
                // disables it, and an entry with an empty url disables it whatever the flag.
                for (int i = 0; i < length; i++) {
                    JSONObject json = conf.optJSONObject(i);
                    String id = json.optString("apid");
                    if (appId.equals(id)) {
                        String link = json.optString("url");
                        if (TextUtils.isEmpty(link)) {
                            this.enabled = false;
                        } else {
                            this.enabled = "1".equals(json.optString("showflag"));
                            this.defaultUrl = link;
                        }
                        return;
                    }
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getChannel() {
        return channel;
    }

    public void showRatingPlatforms(final Context context) {
        final String packageName = context.getPackageName();
        new AsyncTask<Void, Void, List<AppraisePlatform>>() {

            // Written on the worker thread in doInBackground and read in onPostExecute as the web
            // fallback when no store can be offered.
            private String defaultWeb;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = LoadingDialog.create(context, false);
                loadingDialog.show();
            }

            @Override
            protected List<AppraisePlatform> doInBackground(Void... voids) {
                JSONObject cached = HttpHelper.getJsonCached(ServerUrls.getReviewConfUrl(), true);
                if (cached != null) {
                    // Anything other than status 1, including a missing status (-1), ends with
                    // null, which leads onPostExecute to the web fallback.
                    int status = cached.optInt("status", -1);
                    if (status == 1) {
                        try {
                            // Maps each store id from "mktlist" to its platform so the ids listed
                            // in "tomkt" can be resolved.
                            Map<String, AppraisePlatform> platformMap = new HashMap<>();
                            JSONArray mktList = cached.optJSONArray("mktlist");
                            int length = mktList.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject json = mktList.optJSONObject(i);
                                if (json != null) {
                                    String mktId = json.optString("id");
                                    AppraisePlatform platform = new AppraisePlatform();
                                    platform.setDefaultX(json.optString("default"));
                                    platform.setId(mktId);
                                    platform.setMktname(json.optString("mktname"));
                                    platform.setMktpgk(json.optString("mktpgk"));
                                    platformMap.put(mktId, platform);
                                }
                            }

                            JSONArray appList = cached.optJSONArray("applist");
                            for (int i = 0; i < appList.length(); i++) {
                                JSONObject appJson = appList.optJSONObject(i);
                                String pkg = appJson.optString("apkg");
                                // Overwritten for every entry scanned before the match, so it ends
                                // as the matching entry's "defweb", or the last entry's when no
                                // package matches.
                                defaultWeb = appJson.optString("defweb");
                                if (packageName.equals(pkg)) {
                                    JSONArray tomkt = appJson.optJSONArray("tomkt");
                                    // An entry for this package without a "tomkt" array is skipped
                                    // and the loop keeps looking.
                                    if (tomkt != null) {
                                        List<AppraisePlatform> list = new ArrayList<>();
                                        for (int j = 0; j < tomkt.length(); j++) {
                                            String id = tomkt.optString(j);
                                            if (platformMap.containsKey(id)) {
                                                AppraisePlatform appraisePlatform = platformMap.get(id);
                                                String marketPkg = appraisePlatform.getMktpgk();
                                                boolean appInstalled = AppUtils.isAppInstalled(marketPkg);
                                                if (appInstalled) {
                                                    list.add(appraisePlatform);
                                                }
                                            }
                                        }
                                        //没有找到
                                        if (list.size() == 0) {
                                            Set<Map.Entry<String, AppraisePlatform>> entrySet = platformMap.entrySet();
                                            for (Map.Entry<String, AppraisePlatform> entry : entrySet) {
                                                AppraisePlatform appraisePlatform = entry.getValue();
                                                String marketPkg = appraisePlatform.getMktpgk();
                                                boolean appInstalled = AppUtils.isAppInstalled(marketPkg);
                                                if (appInstalled) {
                                                    list.add(appraisePlatform);
                                                }
                                            }
                                        } else {
                                            // Stores chosen from "tomkt" are pointed at this app's
                                            // own package, which openMarket puts into the details
                                            // link.
                                            for (AppraisePlatform appraisePlatform : list) {
                                                appraisePlatform.setDefaultX(packageName);
                                            }
                                        }
                                        return list;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<AppraisePlatform> platforms) {
                super.onPostExecute(platforms);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // One store opens directly, several go to a picker dialog, and an empty or null
                // list opens the default web page if there is one.
                if (platforms != null && platforms.size() > 0) {
                    if (platforms.size() == 1) {
                        AppraisePlatform appraisePlatform = platforms.get(0);
                        openMarket(context, appraisePlatform.getMktpgk(), appraisePlatform.getDefaultX());
                    } else {
                        PlatformDialog dialog = new PlatformDialog(context, platforms);
                        dialog.show();
                    }
                } else {
                    if (!TextUtils.isEmpty(defaultWeb)) {
                        ResourceUtils.openWebPage(context, defaultWeb);
                    }
                }
            }
        }.execute();
    }

    public void openMarket(Context context, String marketPackage, String appPackage) {
        // The market: URI names the app to show, while marketPackage, when non-empty, pins the
        // intent to that store app.
        String url = "market://details?id=" + appPackage;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!TextUtils.isEmpty(marketPackage)) {
            intent.setPackage(marketPackage);
        }
        // NEW_TASK allows the intent to start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void refreshTopBooks() {
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The flag check and set are done inside the task, so a call made while an earlier
                // run is in progress or has already succeeded does nothing.
                if (!refreshing) {
                    refreshing = true;
                    try {
                        JSONObject cached = HttpHelper.
                                getJsonCachedOrNetwork(ServerUrls.getHotBookUrl(), true,true);
                        if (cached != null) {
                            JSONArray data = cached.optJSONArray("data");
                            int length = data.length();
                            List<TopBook> books = new ArrayList<>();
                            List<SearchStr> searchStrs = new ArrayList<>();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObject = data.optJSONObject(i);
                                TopBook book = new TopBook();
                                book.setbId(jsonObject.optString("Id"));
                                book.setName(jsonObject.optString("Name"));
                                book.setAuthor(jsonObject.optString("Author"));
                                books.add(book);
                                searchStrs.add(new SearchStr(book.getName()));
                            }
                            // Both tables are cleared and rewritten in full, so they always mirror
                            // the latest list; the search strings are the book names in the same
                            // order.
                            DataSupport.deleteAll(TopBook.class);
                            DataSupport.saveAll(books);
                            DataSupport.deleteAll(SearchStr.class);
                            DataSupport.saveAll(searchStrs);

                            ValueHolder holder = new ValueHolder();
                            // Subscribers tell this event apart by its name and can reload the hot
                            // search words from the saved rows.
                            holder.setName("REFRESH_SEARCH_HOT_KEY");
                            EventBus.getDefault().post(holder);
                        } else {
                            // A missing response, or an exception such as a missing "data" array,
                            // resets the flag so a later call can retry.
                            refreshing = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        refreshing = false;
                    }
                }
            }
        });
    }
}
