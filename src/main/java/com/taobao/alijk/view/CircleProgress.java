/*
 * Each setter stores its value, or changes a Paint, and calls invalidate so onDraw repaints with
 * it. The constructors give both paints stroke style and the same default width. onMeasure makes
 * the view square. onDraw insets the arc bounds by half the wider stroke, draws the full
 * unfinished ring, and then draws the finished arc over it with a sweep taken from the clamped
 * progress.
 */
package com.taobao.alijk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: the unfinished stroke runs the whole circle and the finished stroke covers
 * progress/max of it, clockwise from the starting degree (0 is three o'clock, 270 twelve o'clock).
 */
public class CircleProgress extends View {

    private int max = 100;
    private int progress = 0;
    private int startingDegree = 0;
    /**
     * Kept alongside the paints because onDraw needs both widths to compute the inset.
     */
    private float finishedStrokeWidth;
    private float unfinishedStrokeWidth;

    private Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        finishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        // 10 dp in pixels: at density 2.0 this gives a 20 px stroke.
        setFinishedStrokeWidth(10 * context.getResources().getDisplayMetrics().density);
        setUnfinishedStrokeWidth(10 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Zero or a negative max draws no finished arc at all.
     */
    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Kept as given; the ring is capped at max when drawn, so the order of setProgress and setMax
     * does not matter.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedPaint.setColor(color);
        invalidate();
    }

    /**
     * The width also changes the inset in onDraw, so a wider stroke shrinks the ring's radius.
     */
    public void setFinishedStrokeWidth(float width) {
        finishedStrokeWidth = width;
        finishedPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float width) {
        unfinishedStrokeWidth = width;
        unfinishedPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    /**
     * Rounds both ends of the finished arc.
     */
    public void showStartEndArc(boolean show) {
        finishedPaint.setStrokeCap(show ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured first so the sides the parent allows are known before squaring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square: the smaller side wins.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on the arc path, so half the wider width keeps both outer edges
        // inside the view. A 20 px and a 10 px stroke give a 10 px inset.
        float inset = Math.max(finishedStrokeWidth, unfinishedStrokeWidth) / 2;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Drawn first so the finished arc paints over it.
        canvas.drawArc(rect, 0, 360, false, unfinishedPaint);
        // Example: progress 25 of 100 gives 90 degrees; 150 is capped to 360; -5 gives 0. A max of
        // 0 or less skips the division entirely.
        float sweep = max > 0 ? 360f * Math.max(0, Math.min(progress, max)) / max : 0;
        // At zero sweep nothing is drawn over the unfinished ring.
        if (sweep > 0) {
            canvas.drawArc(rect, startingDegree, sweep, false, finishedPaint);
        }
    }
}
