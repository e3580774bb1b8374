/*
 * Draws a red disc inside a white ring whose arc grows clockwise from the top as progress rises.
 * setProgress clamps the value and asks for a redraw through postInvalidate, which works from any
 * thread, and onDraw sizes the disc and ring from the smaller side of the view.
 */
package com.daltaren.dating.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round record button with a ring that fills with the recording progress (0..1). setProgress may
 * be called from any thread.
 */
public class RecordingButtonView extends View {

    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    /**
     * volatile, so a value set on a worker thread is seen by onDraw on the main thread.
     */
    private volatile float progress = 0f;

    public RecordingButtonView(Context context) {
        super(context);
        init();
    }

    public RecordingButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordingButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        buttonPaint.setColor(Color.RED);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(float progress) {
        // Values outside 0..1 are clamped: -0.2 draws no arc and 1.5 a full ring.
        this.progress = Math.max(0f, Math.min(1f, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        ringPaint.setStrokeWidth(stroke);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Example for a 120 px view: stroke 10, disc radius 40, and ring bounds inset by 5, so the
        // ring covers radii 50 to 60 and leaves a 10 px gap around the disc.
        canvas.drawCircle(cx, cy, size / 2f - 2 * stroke, buttonPaint);
        ringBounds.set(cx - size / 2f + stroke / 2f, cy - size / 2f + stroke / 2f,
                cx + size / 2f - stroke / 2f, cy + size / 2f - stroke / 2f);
        // -90 degrees is the top; progress 0.25 sweeps 90 degrees clockwise, ending at the right
        // side.
        canvas.drawArc(ringBounds, -90f, 360f * progress, false, ringPaint);
    }
}
