/*
 * Small working replacement of the xyz ads SDK's image loader (com.xyz.mobads.sdk), whose core is not
 * in the repo and which no registry serves. It hands the work on to Universal Image Loader; the app
 * loads its book covers and the ads' images through it.
 */
package com.xyz.mobads.sdk.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.xyz.mobads.sdk.bean.BqAdView;

public class BqImageLoader {

    /** Called once an ad image has been shown. */
    public interface OnLoadImageListener {
        void onSuccess();
    }

    private static final BqImageLoader instance = new BqImageLoader();

    public static BqImageLoader getInstance() {
        return instance;
    }

    public void init(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    private DisplayImageOptions options(int defaultRes) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true);
        if (defaultRes != 0) {
            builder.showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes);
        }
        return builder.build();
    }

    /** Shows the image at url in view, with defaultRes while it loads or when it fails. */
    public void setImage(String url, ImageView view, int defaultRes) {
        ImageLoader.getInstance().displayImage(url, view, options(defaultRes));
    }

    public String getAdImageUrl(BqAdView ad) {
        return ad.getAdimg();
    }

    public void loadAdImage(String zoneId, BqAdView ad, ImageView view, String adType, long displayTime, OnLoadImageListener listener) {
        loadAdImage(zoneId, ad, view, 0, adType, displayTime, listener);
    }

    public void loadAdImage(String zoneId, BqAdView ad, ImageView view, int defaultRes, String adType, long displayTime,
                            final OnLoadImageListener listener) {
        ImageLoader.getInstance().displayImage(getAdImageUrl(ad), view, options(defaultRes), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    /** Loads the ad's image into the caches and returns it, or null; blocks, so not on the main thread. */
    public Bitmap loadImage(BqAdView ad) {
        String url = getAdImageUrl(ad);
        return TextUtils.isEmpty(url) ? null : ImageLoader.getInstance().loadImageSync(url, options(0));
    }
}
