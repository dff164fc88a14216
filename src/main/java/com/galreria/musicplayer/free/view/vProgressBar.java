/*
 * onDraw works from the padding box and the stored progress; setProgressAndThumb only stores a new
 * value and asks for a redraw. The thumb's radius is half the inner width, and the fill rectangle
 * runs from the thumb centre down, so the circle caps it.
 */
package com.galreria.musicplayer.free.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical level meter: a track filled from the bottom up to progress (0 to 100), with a round
 * thumb on top of the fill.
 */
public class vProgressBar extends View {

    private int progress;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public vProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x40808080);
        fillPaint.setColor(0xFFE53935);
    }

    public void setProgressAndThumb(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = w / 2;
        float left = getPaddingLeft();
        float bottom = getPaddingTop() + h;
        // The thumb centre runs from radius above the bottom (0) to radius below the top (100).
        float thumbY = bottom - radius - (h - 2 * radius) * progress / 100f;
        canvas.drawRect(left, getPaddingTop(), left + w, bottom, trackPaint);
        canvas.drawRect(left, thumbY, left + w, bottom, fillPaint);
        canvas.drawCircle(left + radius, thumbY, radius, fillPaint);
    }
}
