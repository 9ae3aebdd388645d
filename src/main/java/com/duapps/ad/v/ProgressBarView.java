/*
 * Draws a track over the whole view and, from the left, a filled part whose width is the played
 * fraction.
 */
package com.duapps.ad.v;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A thin bar showing how much of the video has played.
 */
public class ProgressBarView extends View {
    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private float fraction;

    public ProgressBarView(Context context) {
        super(context);
        trackPaint.setColor(0x66ffffff);
        progressPaint.setColor(0xff44db5e);
    }

    public void setProgress(int position, int duration) {
        // The fraction is capped at 1 and is 0 when the duration is unknown (-1) or zero; for
        // example, 15000 of 30000 ms fills half the width.
        fraction = duration > 0 ? Math.min(1f, (float) position / duration) : 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), progressPaint);
    }
}
