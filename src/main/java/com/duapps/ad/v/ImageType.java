/*
 * Each decode type carries the Bitmap.Config used for it; DEFAULT decodes as ARGB_8888.
 */
package com.duapps.ad.v;

import android.graphics.Bitmap;

/**
 * How an image is decoded.
 */
public enum ImageType {
    DEFAULT(Bitmap.Config.ARGB_8888);

    final Bitmap.Config config;

    ImageType(Bitmap.Config config) {
        this.config = config;
    }
}
