/*
 * Describes one image to fetch. Both show methods do nothing here, so a plain request draws
 * nothing, and a subclass such as RoundImageTarget overrides them to put the drawable or bitmap
 * into its own view.
 */
package com.duapps.ad.v;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * One image to load: its address, the largest size to decode it to (null: the loader's
 * default) and its type. A plain request hands its bitmap only to the load listener; a
 * subclass shows it in a view.
 */
public class ImageRequest {
    final String url;
    final ImageSizer maxSize;
    final ImageType type;

    public ImageRequest(String url, ImageSizer maxSize, ImageType type) {
        this.url = url;
        this.maxSize = maxSize;
        this.type = type;
    }

    void showDrawable(Drawable drawable) {
    }

    void showBitmap(Bitmap bitmap, boolean fadeIn) {
    }
}
