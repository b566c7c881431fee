/*
 * Custom view that fills its whole area with the background paint, then draws a second bar from
 * the left edge. The second bar's width is the clamped progress share of the view width.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat progress bar drawn from two colours; progress is a percent, 0..100.
 */
public class BookDownloadProgressBar extends View {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public BookDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBgProgressColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /** The starting progress. */
    public void setDefProgress(int progress) {
        setProgress(progress);
    }

    public void setProgress(int progress) {
        // Clamped before storing, so -5 becomes 0 and 150 becomes 100, and a redraw is requested.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        // Float division keeps fractions: with a width of 250 and progress 33, 8250 / 100f puts
        // the bar's right edge at 82.5 pixels.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
    }
}
