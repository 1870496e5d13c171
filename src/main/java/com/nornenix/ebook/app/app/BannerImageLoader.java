/*
 * Adapts the banner library's image loader to BookImageLoader, stretching each image to fill its
 * view.
 */
package com.nornenix.ebook.app.app;

import android.content.Context;
import android.widget.ImageView;

import com.youth.banner.loader.ImageLoader;

/**
 * Banner 图片加载器
 */

public class BannerImageLoader extends ImageLoader {
    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // A path that is not a String throws ClassCastException here, and nothing in this method
        // catches it.
        String url = (String) path;
        BookImageLoader.loadImage(url, imageView, 0);
    }
}
