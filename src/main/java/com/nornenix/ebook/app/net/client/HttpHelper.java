/*
 * Static entry point for the networking layer. init builds the shared OkHttp client (SSL config
 * from SslHelper, a CacheInterceptor, 10-second connect and read timeouts), and the factory
 * methods hand out FormRequest and DownloadBuilder objects; pendingUrls is the map that
 * DownloadBuilder uses to skip duplicate downloads. The getString and getJson overload chains all
 * end in getStringWithOptions (GET) or getStringWithHeaders (POST). These use OkHttp's blocking
 * execute, revalidate through a LitePal CacheBean table keyed by URL using If-Modified-Since and
 * Last-Modified, and can fall back to the stored data when a request fails.
 */
package com.nornenix.ebook.app.net.client;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.net.OkHttpManager;
import com.nornenix.ebook.app.net.interceptor.CacheInterceptor;
import com.nornenix.ebook.app.net.interceptor.store.CacheStore;
import com.nornenix.ebook.app.net.ssl.SslHelper;
import com.nornenix.ebook.app.utils.date.DateUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class HttpHelper {
    // URLs with a download in progress
    public static Map<String, String> pendingUrls = new HashMap<>();

    public static FormRequest createFormRequest(Context context, RequestMethod method) {
        return new FormRequest(context, method);
    }

    public static DownloadBuilder createDownload(Context context) {
        return new DownloadBuilder(context);
    }

    /**
     * FormRequest and DownloadBuilder both tag their calls with the URL, so passing that URL here
     * cancels them.
     */
    public static void cancel(Object tag) {
        OkHttpManager.getInstance().cancelTag(tag);
    }

    /**
     * Builds the client that OkHttpManager.getInstance() later returns to the blocking helpers
     * below.
     */
    public static void init(Application application) {
        SslHelper.SslConfig sslConfig = SslHelper.getSslConfig(null, null, null);
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.sslSocketFactory(sslConfig.sslSocketFactory, sslConfig.trustManager);
        builder.addInterceptor(new CacheInterceptor(new CacheStore(application)));
        // Connect and read both time out after 10,000 ms.
        builder.connectTimeout(10000, TimeUnit.MILLISECONDS);
        builder.readTimeout(10000, TimeUnit.MILLISECONDS);
        OkHttpManager.initClient(builder.build());
    }


    public static JSONObject getJson(String url) {
        return getJsonCached(url, false);
    }


    public static JSONObject getJsonCached(String url, boolean cached) {
        return getJsonCachedOrNetwork(url, cached, false);
    }


    public static JSONObject getJsonCachedOrNetwork(String url, boolean cached, boolean cachedOrNetwork) {
        return getJsonWithOptions(url, cached, cachedOrNetwork, false);
    }

    /**
     * Returns null when the string is empty or null, or when it is not valid JSON; parse errors
     * are only printed.
     */
    public static JSONObject getJsonWithOptions(String url, boolean cached, boolean cachedOrNetwork, boolean isClear) {
        JSONObject json = null;
        try {
            String responseString = getStringWithOptions(url, cached, cachedOrNetwork, isClear);
            if (!TextUtils.isEmpty(responseString)) {
                json = new JSONObject(responseString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }


    public static JSONObject getJsonWithParams(String url, Map<String, String> headers) {
        return getJsonWithParamsCached(url, headers, false);
    }


    /**
     * The header map becomes form fields of the POST body and the params are null; see
     * getStringWithHeaders.
     */
    public static JSONObject getJsonWithParamsCached(String url, Map<String, String> headers, boolean cached) {
        return getJsonWithHeaders(url, headers, null, cached);
    }

    public static JSONObject getJsonWithHeaders(String url, Map<String, String> headers, Map<String, String> params, boolean cached) {
        JSONObject json = null;
        try {
            String responseString = getStringWithHeaders(url, headers, params, cached);
            if (!TextUtils.isEmpty(responseString)) {
                json = new JSONObject(responseString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }


    public static String getString(String url) {
        return getStringCached(url, false);
    }


    public static String getStringCached(String url, boolean cached) {
        return getStringCachedOrNetwork(url, cached, false);
    }


    public static String getStringCachedOrNetwork(String url, boolean cached, boolean cachedOrNetwork) {
        return getStringWithOptions(url, cached, cachedOrNetwork, false);
    }

    /**
     * cached enables If-Modified-Since and fallback to stored data; cachedOrNetwork returns fresh
     * stored data without any request; isClear marks the row that gets stored. The call blocks the
     * calling thread.
     */
    public static String getStringWithOptions(String url, boolean cached, boolean cachedOrNetwork, boolean isClear) {
        String responseData = null;
        boolean available = true;
        // At most one row per URL is expected, because cacheResponse deletes the old rows before
        // saving.
        CacheBean bean = DataSupport.where("url = ?", url).findFirst(CacheBean.class);
        if (cachedOrNetwork && bean != null) {
            // Cached data stays valid for 7 days, 3 for the search engine URL
            int cacheDays = 7;
            // Example: data stored 5 days ago is served for a normal URL (5 ≤ 7) but refetched for
            // the search engine URL (5 > 3).
            int period = DateUtils.daysBetween(bean.getTime(), System.currentTimeMillis());
            if (ServerUrls.getSearchEngineUrl().equals(url)) {
                cacheDays = 3;
            }
            if (period > cacheDays) {
                available = false;
            }
            if (cacheDays == 0) {
                available = false;
            }
            if (available) {
                responseData = bean.getData();
                // Stored data that is empty falls through to a network request.
                if (!TextUtils.isEmpty(responseData)) {
                    return responseData;
                }
            }
        }
        try {
            Request.Builder builder = new Request.Builder().url(url).tag(url).get();
            // The conditional header is sent only when a row has both a Last-Modified value and
            // data to fall back on.
            if (cached && (bean != null && !TextUtils.isEmpty(bean.getLastModified()) && !TextUtils.isEmpty(bean.getData()))) {
                builder.header("If-Modified-Since", bean.getLastModified());
            }
            Request request = builder.build();
            Call client = OkHttpManager.getInstance().getOkHttpClient().newCall(request);
            try {
                Response response = client.execute();
                if (response.isSuccessful()) {
                    responseData = response.body().string();
                    cacheResponse(response, url, responseData, isClear);
                } else if (cached && bean != null && response.code() == 304) {
                    responseData = bean.getData();
                    cacheResponse(response, url, responseData, isClear);
                }
                // On any other error status nothing is stored, and responseData stays as the cache
                // branch left it, usually null.
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
                // When execute or the body read throws, a cached call returns the stored data;
                // otherwise null is returned.
                if (cached && bean != null) {
                    return bean.getData();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return responseData;
    }

    /**
     * Stores a row only when the response carries a Last-Modified header; otherwise any existing
     * row is left unchanged.
     */
    private static void cacheResponse(Response response, String url, String responseData, boolean isClear) {
        try {
            Headers headers = response.headers();
            if (headers != null && headers.size() > 0) {
                String lastModified = headers.get("Last-Modified");
                if (!TextUtils.isEmpty(lastModified)) {
                    try {
                        // Old rows for the URL are deleted first, so only the newest copy remains.
                        DataSupport.deleteAll(CacheBean.class, "url = ?", url);
                        CacheBean bean = new CacheBean();
                        bean.setUrl(url);
                        bean.setData(responseData);
                        bean.setTime(System.currentTimeMillis());
                        bean.setLastModified(lastModified);
                        if (isClear) {
                            // Stored as the string "true"; rows saved without isClear leave this
                            // field unset.
                            bean.setClear("true");
                        }
                        bean.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Blocking POST variant: the entries of headers become form fields of the body, and the
     * entries of params become request headers. Stored data is returned on error statuses and
     * exceptions when cached is true.
     */
    public static String getStringWithHeaders(String url, Map<String, String> headers, Map<String, String> params, boolean cached) {
        CacheBean bean = DataSupport.where("url = ?", url).findFirst(CacheBean.class);
        FormBody.Builder headersBuilder = new FormBody.Builder();
        if (headers != null) {
            for (String key : headers.keySet()) {
                // Null keys are skipped, since the form builder needs a field name.
                if (key != null) {
                    headersBuilder.add(key, headers.get(key));
                }
            }
        }
        Request.Builder builder = new Request.Builder().url(url).tag(url).post(headersBuilder.build());
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        // Unlike the GET variant, this needs only a Last-Modified value, not stored data.
        if (cached && (bean != null && !TextUtils.isEmpty(bean.getLastModified()))) {
            builder.header("If-Modified-Since", bean.getLastModified());
        }
        Request request = builder.build();
        Call client = OkHttpManager.getInstance().getOkHttpClient().newCall(request);
        try {
            Response response = client.execute();
            String responseData;
            if (response.isSuccessful()) {
                responseData = response.body().string();
                try {
                    Headers heads = response.headers();
                    // A success without a Last-Modified header is returned without touching the
                    // cache.
                    if (heads == null || heads.size() <= 0) {
                        return responseData;
                    }
                    String lastModified = heads.get("Last-Modified");
                    if (TextUtils.isEmpty(lastModified)) {
                        return responseData;
                    }
                    // On success, any isClear mark on the old row is lost, since the new row never
                    // sets it.
                    DataSupport.deleteAll(CacheBean.class, "url = ?", url);
                    bean = new CacheBean();
                    bean.setUrl(url);
                    bean.setData(responseData);
                    bean.setTime(System.currentTimeMillis());
                    bean.setLastModified(lastModified);
                    bean.save();
                    return responseData;
                } catch (Exception e) {
                    e.printStackTrace();
                    return responseData;
                }
            } else if (cached && bean != null) {
                // Any non-2xx status, 304 included, returns the stored copy when cached is true.
                response.body().close();
                return bean.getData();
            } else {
                response.body().close();
                return null;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            if (cached && bean != null) {
                return bean.getData();
            }
        }
        return null;
    }

    /**
     * execute in FormRequest maps each value to a send method; post is the default case.
     */
    public static enum RequestMethod {
        get,
        post,
        postString,
        put,
        delete
    }
}
