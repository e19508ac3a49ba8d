/*
 * Draws a grey ring, a blue arc whose sweep animates toward a percentage, and text in the middle.
 * setProgress stores the target and starts a background thread. That thread raises the volatile
 * shown counter one step every 10 ms and posts a redraw each time, while onDraw on the UI thread
 * reads the counter.
 */
package cn.talnono.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** 圆环进度：setProgress 后由线程从 0 走到目标值，环中显示数值（或给定的文字）和单位 */
public class CircleProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile int shown;
    private int progress;
    private String unit = "", text;
    private Thread thread;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress, String unit) {
        setProgress(progress, unit, null);
    }

    public void setProgress(final int progress, String unit, String text) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        this.unit = unit;
        this.text = text;
        // Interrupting the previous animation makes it stop at its next check or sleep.
        if (thread != null) thread.interrupt();
        thread = new Thread() {
            @Override
            public void run() {
                // Counts from 0 up to the target, so 85 takes about 850 ms; an interrupt ends the
                // loop early.
                for (shown = 0; shown < CircleProgressView.this.progress && !isInterrupted(); shown++) {
                    postInvalidate();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // A final redraw so the last value is shown; it is skipped when the sleep was
                // interrupted.
                postInvalidate();
            }
        };
        thread.start();
    }

    public Thread getThread() {
        return thread;
    }

    /** 环中的文字，如 "85分" */
    public String getText() {
        return (text != null ? text : String.valueOf(progress)) + unit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 120 by 120 view the stroke is 10 and r is 50, so the ring's centre line is a
        // circle of radius 50 around the middle.
        float stroke = getWidth() / 12f, r = Math.min(getWidth(), getHeight()) / 2f - stroke;
        RectF oval = new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.parseColor("#F0F0F0"));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#3399ff"));
        // The arc starts at -90, the top, and sweeps clockwise; shown 85 gives 306 degrees.
        canvas.drawArc(oval, -90, 360f * shown / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(r / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size is half the radius, and the baseline sits r/6 below centre so the glyphs sit
        // roughly in the middle.
        canvas.drawText(getText(), getWidth() / 2f, getHeight() / 2f + r / 6, paint);
    }
}
