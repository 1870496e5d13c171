/*
 * A small working replacement of the banner library's ImageLoader (com.youth.banner.loader), which is not
 * served here: the app subclasses it to load each banner image into the ImageView the banner made.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
