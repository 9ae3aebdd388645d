/*
 * Holds the display choices an image load carries. The builder's public fields can be set in any
 * order, and build() copies them once into final fields, so later changes to the builder never
 * reach an ImageOptions already built.
 */
package com.duapps.ad.v;

import android.graphics.drawable.Drawable;

/**
 * How ImageLoader shows an image: placeholder while loading, drawable on error, memory cache,
 * fade-in.
 */
public final class ImageOptions {
    final Drawable placeholder;
    final Drawable errorDrawable;
    final boolean useCache;
    final boolean fadeIn;

    private ImageOptions(ImageOptionsBuilder builder) {
        placeholder = builder.placeholder;
        errorDrawable = builder.errorDrawable;
        useCache = builder.useCache;
        fadeIn = builder.fadeIn;
    }

    public static final class ImageOptionsBuilder {
        public Drawable placeholder;
        public Drawable errorDrawable;
        public boolean useCache;
        public boolean fadeIn;

        public ImageOptions build() {
            return new ImageOptions(this);
        }
    }
}
