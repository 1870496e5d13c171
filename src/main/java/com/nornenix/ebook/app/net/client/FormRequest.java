/*
 * Builds a single asynchronous HTTP request whose JSON reply goes to a JsonCallback. The setters
 * store the URL, headers, params, body and dialog flag; execute picks a send method by
 * RequestMethod, and each send method fills an OkHttpManager builder and enqueues it with a
 * StringCallback. Both outcomes pass through handleSuccess or handleFailure, which close the
 * shared loading dialog before reporting. Success replies are further sorted by parseResponse,
 * which reads the "status" or "code" field to decide between onSuccess and onFailure. Each request
 * is tagged with its URL, so HttpHelper.cancel(url) can cancel it.
 */
package com.nornenix.ebook.app.net.client;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.net.OkHttpManager;
import com.nornenix.ebook.app.net.builder.BodyRequestBuilder;
import com.nornenix.ebook.app.net.builder.GetBuilder;
import com.nornenix.ebook.app.net.builder.PostFormBuilder;
import com.nornenix.ebook.app.net.builder.PostStringBuilder;
import com.nornenix.ebook.app.net.callback.StringCallback;
import com.nornenix.ebook.app.net.utils.LoadingDialog;

import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class FormRequest {

    private Context context;
    /**
     * The one loading dialog shared by every send method and by dismissDialog.
     */
    private LoadingDialog progressDialog = null;
    /**
     * Chosen at construction and read only by execute.
     */
    private HttpHelper.RequestMethod method;
    private boolean showDialog;
    private String url;
    private String body;
    /**
     * Passed to each builder's addParam; the builder decides whether they go to the query or the
     * body.
     */
    private Map<String, String> params;
    private Map<String, String> headers = null;

    public FormRequest(Context context, HttpHelper.RequestMethod method) {
        this.context = context;
        this.method = method;
    }


    public FormRequest setUrl(String url) {
        this.url = url;
        return this;
    }


    public FormRequest setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }


    public FormRequest setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }


    public FormRequest setBody(String body) {
        this.body = body;
        return this;
    }


    public FormRequest setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
        return this;
    }


    /**
     * Mapping: get goes to sendGet, postString to sendPostString (through sendPutString), put to
     * sendPost, delete to sendDelete, and post or any other value to sendFormPost.
     */
    public void execute(JsonCallback callback) {
        if (this.method == HttpHelper.RequestMethod.get) {
            sendGet(this.context, this.url, this.headers, this.params, this.showDialog, callback);
        } else if (this.method == HttpHelper.RequestMethod.postString) {
            sendPutString(this.context, this.url, this.body, this.params, this.showDialog, callback);
        } else if (this.method == HttpHelper.RequestMethod.put) {
            // The put method reaches sendPost, which builds the request with OkHttpManager.put().
            sendPost(this.context, this.url, this.body, this.headers, this.params, this.showDialog, callback);
        } else if (this.method == HttpHelper.RequestMethod.delete) {
            sendDelete(this.context, this.url, this.body, this.headers, this.params, this.showDialog, callback);
        } else {
            sendFormPost(this.context, this.url, this.headers, this.params, this.showDialog, callback);
        }
    }

    /**
     * The dialog is shown before enqueuing and is closed in handleSuccess or handleFailure.
     */
    private void sendGet(Context context, String url, Map<String, String> headers, Map<String, String> params, boolean showDialog, final JsonCallback callback) {
        if (showDialog) {
            showDialog(context);
        }
        // The tag is the URL, which HttpHelper.cancel(url) can use to cancel this call.
        GetBuilder getBuilder = OkHttpManager.get().url(url).tag(url);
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
        getBuilder.build().enqueue(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                FormRequest.this.handleSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Only the exception's message is forwarded; handleFailure turns a null message
                // into "".
                FormRequest.this.handleFailure(e.getMessage(), callback);
            }
        });
    }

    /**
     * Sends the body through OkHttpManager.put() with both the params and the headers given as
     * arguments.
     */
    private void sendPost(Context context, String url, String body, Map<String, String> headers, Map<String, String> params, boolean showDialog, final JsonCallback callback) {
        if (showDialog) {
            showDialog(context);
        }
        BodyRequestBuilder postBuilder = OkHttpManager.put().url(url).tag(url);
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                postBuilder.addParam(entry.getKey(), entry.getValue());
            }
        }
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry2 : headers.entrySet()) {
                postBuilder.addHeader(entry2.getKey(), entry2.getValue());
            }
        }
        // An empty or null body is sent as "{}", so a body is always present.
        if (TextUtils.isEmpty(body)) {
            body = "{}";
        }
        postBuilder.content(body);
        postBuilder.build().enqueue(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                FormRequest.this.handleSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                FormRequest.this.handleFailure(e.getMessage(), callback);
            }
        });
    }

    /**
     * Delegates unchanged to sendPostString.
     */
    private void sendPutString(Context context, String url, String body, Map<String, String> params, boolean showDialog, JsonCallback callback) {
        sendPostString(context, url, body, params, showDialog, callback);
    }

    /**
     * Unlike the other send methods, this one reads the headers from the field rather than from a
     * parameter.
     */
    private void sendPostString(Context context, String url, String body, Map<String, String> params, boolean showDialog, final JsonCallback callback) {
        if (showDialog) {
            showDialog(context);
        }
        PostStringBuilder postBuilder = OkHttpManager.postString().url(url).tag(url);
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                postBuilder.addParam(entry.getKey(), entry.getValue());
            }
        }
        if (this.headers != null && this.headers.size() > 0) {
            for (Map.Entry<String, String> entry2 : this.headers.entrySet()) {
                postBuilder.addHeader(entry2.getKey(), entry2.getValue());
            }
        }
        // As in sendPost, an empty body becomes "{}".
        if (TextUtils.isEmpty(body)) {
            body = "{}";
        }
        postBuilder.content(body).build();
        postBuilder.build().enqueue(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                FormRequest.this.handleSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                FormRequest.this.handleFailure(e.getMessage(), callback);
            }
        });
    }

    /**
     * Same shape as sendPost, but the builder comes from OkHttpManager.delete(), and it also sends
     * "{}" when the body is empty.
     */
    private void sendDelete(Context context, String url, String body, Map<String, String> headers, Map<String, String> params, boolean showDialog, final JsonCallback callback) {
        if (showDialog) {
            showDialog(context);
        }
        BodyRequestBuilder postBuilder = OkHttpManager.delete().url(url).tag(url);
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                postBuilder.addParam(entry.getKey(), entry.getValue());
            }
        }
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry2 : headers.entrySet()) {
                postBuilder.addHeader(entry2.getKey(), entry2.getValue());
            }
        }
        if (TextUtils.isEmpty(body)) {
            body = "{}";
        }
        postBuilder.content(body);
        postBuilder.build().enqueue(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                FormRequest.this.handleSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                FormRequest.this.handleFailure(e.getMessage(), callback);
            }
        });
    }

    /**
     * Sends no body string; the params go through PostFormBuilder.addParam.
     */
    private void sendFormPost(Context context, String url, Map<String, String> headers, Map<String, String> params, boolean showDialog, final JsonCallback callback) {
        if (showDialog) {
            showDialog(context);
        }
        PostFormBuilder postBuilder = OkHttpManager.post().url(url).tag(url);
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                postBuilder.addParam(entry.getKey(), entry.getValue());
            }
        }
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry2 : headers.entrySet()) {
                postBuilder.addHeader(entry2.getKey(), entry2.getValue());
            }
        }
        postBuilder.build().enqueue(new StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                FormRequest.this.handleSuccess(response, callback);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                FormRequest.this.handleFailure(e.getMessage(), callback);
            }
        });
    }

    /**
     * Creates a dialog only when none is showing, so consecutive requests reuse the visible one; a
     * null context shows nothing.
     */
    private void showDialog(Context context) {
        try {
            if (context != null && (this.progressDialog == null || !this.progressDialog.isShowing())) {
                this.progressDialog = LoadingDialog.create(context, false);
                this.progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call when no dialog was ever shown; exceptions are only printed.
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

    /**
     * Static, so a caller can parse a reply without a FormRequest instance; it returns the parsed
     * object even when the reply counts as a failure.
     */
    public static JSONObject parseResponse(String response, JsonCallback callback) {
        JSONObject json = null;
        try {
            // Newlines are removed before parsing.
            json = new JSONObject(response.replace("\n", ""));
            int status = json.optInt("status", -1);
            // Without a "status" field, a "code" of 0 counts as success
            if (status == -1) {
                // Examples: {"status":1} succeeds; {"code":0} without a status becomes status 1
                // and succeeds; {"status":0} and {"code":2} fail. A literal "status":-1 also falls
                // through to this check.
                if (json.has("code") && json.optInt("code", -1) == 0) {
                    status = 1;
                } else {
                    status = -1;
                }
            }
            // The failure message comes from "info", which optString returns as "" when it is
            // absent.
            String errMsg = json.optString("info");
            if (1 == status) {
                if (callback != null) {
                    callback.onSuccess(json);
                }
            } else if (callback != null) {
                if (TextUtils.isEmpty(errMsg)) {
                    // With no "info" text, the whole JSON text becomes the message, so onFailure
                    // never gets an empty string here.
                    errMsg = json.toString();
                }
                callback.onFailure(errMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                // A reply that is not JSON is passed raw to onFailure, and the method returns
                // null.
                callback.onFailure(response);
            }
        }
        return json;
    }

    /**
     * Closes the dialog before any callback runs, so a callback may open a new one.
     */
    private JSONObject handleSuccess(String response, JsonCallback callback) {
        dismissDialog();
        return parseResponse(response, callback);
    }

    /**
     * Turns a null message into "", so onFailure never receives null from this path.
     */
    private void handleFailure(String errorMsg, JsonCallback callback) {
        dismissDialog();
        if (errorMsg == null) {
            errorMsg = "";
        }
        if (callback != null) {
            callback.onFailure(errorMsg);
        }
    }
}
