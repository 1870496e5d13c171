/*
 * Stores one file per URL under the app cache's http folder, named by the MD5 hex of the URL; put
 * overwrites that file and get splits it back into type and body.
 */
package com.nornenix.ebook.app.net.interceptor.store;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okio.ByteString;

/**
 * 把GET请求的文本响应按url保存在应用缓存目录中，第一行是Content-Type
 */
public class CacheStore {
    private final File dir;

    public CacheStore(Application application) {
        dir = new File(application.getCacheDir(), "http");
    }

    private File fileOf(String url) {
        return new File(dir, ByteString.encodeUtf8(url).md5().hex());
    }

    public void put(String url, String contentType, String body) {
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(fileOf(url))) {
            // Write errors are only logged; put never throws.
            out.write((contentType + "\n" + body).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return {Content-Type, body}，没有缓存时为null
     */
    public String[] get(String url) {
        File file = fileOf(url);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // Loops because read may return fewer bytes than asked; a file shorter than expected
            // ends the loop early.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            // The limit of 2 splits only at the first newline, so newlines in the body survive:
            // "text/plain\na\nb" gives {"text/plain", "a\nb"}.
            return new String(data, 0, read, StandardCharsets.UTF_8).split("\n", 2);
        } catch (IOException e) {
            return null;
        }
    }
}
