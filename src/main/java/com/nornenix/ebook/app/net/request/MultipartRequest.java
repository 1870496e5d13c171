/*
 * Builds a POST whose body depends on parts. With at least one file part it is multipart/form-data
 * holding every param as a text field followed by each file; otherwise it is a URL-encoded form of
 * the params. When a callback is given, wrapBody wraps that body so upload progress is reported
 * through OkHttpManager's executor together with this request's id.
 */
package com.nornenix.ebook.app.net.request;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.nornenix.ebook.app.net.OkHttpManager;
import com.nornenix.ebook.app.net.builder.FormBuilder;
import com.nornenix.ebook.app.net.callback.RequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class MultipartRequest extends BaseRequest {
    private List<FormBuilder.FilePart> parts;

    public MultipartRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, List<FormBuilder.FilePart> parts, int id) {
        super(url, tag, params, headers, id);
        this.parts = parts;
    }

    @Override
    protected RequestBody createBody() {
        // A null or empty parts list falls through to the plain form, so uploads without files
        // still post their params.
        if (parts != null && !parts.isEmpty()) {
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            addMultipartParams(multipartBuilder);
            for (int i = 0; i < parts.size(); i++) {
                FormBuilder.FilePart part = parts.get(i);
                // The MIME type is guessed from the file name, not from the file's contents.
                RequestBody body = RequestBody.create(MediaType.parse(guessMimeType(part.fileName)), part.file);
                multipartBuilder.addFormDataPart(part.key, part.fileName, body);
            }

            return multipartBuilder.build();
        } else {
            FormBody.Builder formBuilder = new FormBody.Builder();
            addFormParams(formBuilder);
            return formBuilder.build();
        }
    }

    @Override
    protected RequestBody wrapBody(RequestBody requestBody, final RequestCallback listener) {
        return listener != null ? new ProgressRequestBody(requestBody, new ProgressRequestBody.ProgressListener() {
            public void onProgress(final long bytesWritten, final long contentLength) {
                // Each progress tick is posted as a separate task, so listener.onProgress runs
                // wherever the manager's executor runs it, not directly inside the write.
                OkHttpManager.getInstance().getExecutor().execute(new Runnable() {
                    public void run() {
                        listener.onProgress(bytesWritten, contentLength, MultipartRequest.this.id);
                    }
                });
            }
        }) : requestBody;
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        return this.builder.post(requestBody).build();
    }

    private String guessMimeType(String path) {
        String contentTypeFor;
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        try {
            // The name is URL-encoded before lookup and the JDK map decides by extension, e.g. a
            // name ending in .png may yield image/png; an unknown extension yields null and falls
            // back to application/octet-stream.
            contentTypeFor = fileNameMap.getContentTypeFor(URLEncoder.encode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            contentTypeFor = null;
        }
        if (contentTypeFor == null) {
            return "application/octet-stream";
        }
        return contentTypeFor;
    }

    private void addMultipartParams(MultipartBody.Builder multipartBuilder) {
        if (this.params != null && !this.params.isEmpty()) {
            for (String key : this.params.keySet()) {
                // Each param becomes its own part with only a Content-Disposition header naming
                // it; the null media type sends the value without a Content-Type.
                multipartBuilder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""), RequestBody.create(null, this.params.get(key)));
            }
        }
    }

    private void addFormParams(FormBody.Builder builder) {
        if (this.params != null) {
            for (String key : this.params.keySet()) {
                builder.add(key, this.params.get(key));
            }
        }
    }
}
