/*
 * Loads book and banner images into ImageView objects through BqImageLoader. loadImage is the
 * common entry point, and encodeImageUrl turns relative paths into full, escaped addresses. The
 * server address comes from a saved preference or, when that is empty, from ServerUrls.getBaseUrl.
 */
package com.nornenix.ebook.app.app;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.SpUtils;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;

/**
 * 图片加载器
 */

public class BookImageLoader {

    public static void displayCover(String coverUrl, ImageView view) {
        loadImage(coverUrl, view, R.drawable.default_cover);
    }

    /**
     * 加载图片
     *
     * @param url
     * @param view
     * @param defaultImageResId
     */
    public static void loadImage(String url, ImageView view, int defaultImageResId) {
        try {
            // The view's tag holds the last raw url requested, so a repeated call with the same
            // url does nothing; a null url throws here and is caught below.
            if (!url.equals(view.getTag())) {
                view.setTag(url);
                // Addresses containing this one host are passed on unchanged, skipping
                // encodeImageUrl.
                if (url.contains("zhuishushenqi.com")) {
                    BqImageLoader.getInstance().setImage(url, view, defaultImageResId);
                } else {
                    BqImageLoader.getInstance().setImage(encodeImageUrl(url), view, defaultImageResId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 图片地址编码
     *
     * @param url
     * @return
     */
    private static String encodeImageUrl(String url) {
        String imageUrl = url;
        if (!imageUrl.startsWith("http")) {
            // A bare file name such as "a b.jpg" goes under /BookFiles/BookImages/, while a path
            // containing a slash is appended directly to the server address.
            if (!imageUrl.contains("/")) {
                imageUrl = getImageBaseUrl() + imageUrl;
            } else {
                imageUrl = getImageServerAddress() + imageUrl;
            }
        }
        try {
            // Only the text after the last slash is escaped, so "a b.jpg" becomes "a%20b.jpg" and
            // the directory part stays as it is.
            imageUrl = imageUrl.substring(0, imageUrl.lastIndexOf("/") + 1)
                    + Uri.encode(imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageUrl;
    }

    public static String getImageBaseUrl() {
        String address = getImageServerAddress() + "/BookFiles/BookImages/";
        return address;
    }

    public static String getImageServerAddress() {
        String address = SpUtils.getInstance().getString("SP_IMAGE_SERVICE_ADDRESS_KEY", "");
        if (TextUtils.isEmpty(address)) {
            address = ServerUrls.getBaseUrl();
        }
        return address;
    }
}
