/*
 * A rounded, semi-transparent "Skip" label. setSkip both enables clicks and sets the alpha, so the
 * button starts at 0.4 alpha and ignores taps until setSkip(true).
 */
package com.duapps.ad.v;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The skip button: greyed and disabled until skipping is allowed.
 */
public class SkipView extends TextView {

    public SkipView(Context context) {
        super(context);
        setText("Skip");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x99000000);
        // The corner radius is 16 dp, turned into pixels for this screen's density.
        background.setCornerRadius(DensityUtil.dipToPx(context, 16));
        setBackground(background);
        setSkip(false);
    }

    public void setSkip(boolean skip) {
        setEnabled(skip);
        setAlpha(skip ? 1f : 0.4f);
    }
}
