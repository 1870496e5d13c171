/*
 * Holds the URL, tag, parameters and headers that every builder shares. Its setters return the
 * concrete builder type so calls chain, as in OkHttpManager.get().url(u).addParam(k, v).build().
 */
package com.nornenix.ebook.app.net.builder;

import com.nornenix.ebook.app.net.request.RequestCall;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求构建的公共部分: url、tag、参数和Header
 */
public abstract class FormBuilder<T extends FormBuilder<T>> {
    protected String url;
    protected Object tag;
    /**
     * Insertion order is kept; adding a key twice keeps its first position but the last value.
     */
    protected Map<String, String> params = new LinkedHashMap<>();
    protected Map<String, String> headers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addParam(String key, String value) {
        params.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addHeader(String key, String value) {
        headers.put(key, value);
        return (T) this;
    }

    public abstract RequestCall build();

    /**
     * 表单中上传的文件
     */
    public static class FilePart {
        public String key;
        public String fileName;
        public File file;
    }
}
