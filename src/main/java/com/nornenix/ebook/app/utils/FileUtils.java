package com.nornenix.ebook.app.utils;

import com.nornenix.ebook.app.net.OkHttpManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reading files whole, and fetching a url into a file.
 */
public class FileUtils {

    /**
     * The file's bytes, or null when it can't be read.
     */
    public static byte[] readBytes(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(in);
        }
        return null;
    }

    /**
     * The file's text in the charset, or null when it can't be read.
     */
    public static String readFile(String path, String charset) {
        byte[] bytes = readBytes(path);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, charset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String readFile(File file, String charset) {
        return readFile(file.getAbsolutePath(), charset);
    }

    /**
     * Fetches the url with the app's http client and writes the body to the file. Blocks, so it
     * runs off the main thread. True when the answer was 2xx and all of it was written.
     */
    public static boolean downloadFile(String url, File file) {
        Response response = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            Request request = new Request.Builder().url(url).get().build();
            response = OkHttpManager.getInstance().getOkHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                return false;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = response.body().byteStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(in);
            close(out);
            if (response != null) {
                response.close();
            }
        }
        return false;
    }

    static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
