/*
 * An immutable width and height pair that bounds the size an image is decoded to.
 */
package com.duapps.ad.v;

/**
 * The largest size an image is decoded to.
 */
public final class ImageSizer {
    public final int width;
    public final int height;

    public ImageSizer(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
