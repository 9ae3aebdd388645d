/*
 * Targets a RoundImageView through a weak reference, so a pending load does not keep a closed
 * screen's view alive. Once the view is collected, both show methods do nothing. Its url and size
 * are null, with the default decode type.
 */
package com.duapps.ad.v;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;

import com.duapps.ad.video.views.RoundImageView;

import java.lang.ref.WeakReference;

/**
 * Shows a loaded image in a RoundImageView.
 */
public class RoundImageTarget extends ImageRequest {
    private final WeakReference<RoundImageView> view;

    public RoundImageTarget(RoundImageView view) {
        super(null, null, ImageType.DEFAULT);
        this.view = new WeakReference<RoundImageView>(view);
    }

    @Override
    void showDrawable(Drawable drawable) {
        RoundImageView imageView = view.get();
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    @Override
    void showBitmap(Bitmap bitmap, boolean fadeIn) {
        RoundImageView imageView = view.get();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            if (fadeIn) {
                // With fadeIn, the bitmap is set at once and the view then goes from transparent
                // to opaque over 300 ms.
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(300);
                imageView.startAnimation(animation);
            }
        }
    }
}
