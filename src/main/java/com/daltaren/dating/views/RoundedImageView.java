/*
 * Draws the image clipped to a circle centred in the view, with a diameter equal to the shorter
 * side, and can add a coloured ring around it. onDraw rebuilds the clip from the current size on
 * every draw, so a resize needs no extra hook. setBorderColor creates the stroke paint on first
 * use, and onDraw checks that paint for null before drawing the ring.
 */
package com.daltaren.dating.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that shows its picture clipped to a circle.
 */
public class RoundedImageView extends AppCompatImageView {

    /**
     * Reused on every draw so no path is allocated per frame, which is why it is reset before use.
     */
    private final Path clipPath = new Path();
    /**
     * Null until setBorderColor is first called, and while it is null no ring is drawn.
     */
    private Paint borderPaint;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // save and restore keep the circular clip to the superclass drawing only, so the ring
        // below is drawn on the canvas as it was handed in.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (borderPaint != null) {
            // A stroke is centred on its path, so the radius shrinks by half the width to keep the
            // ring inside the view: a 3dp stroke at density 2 is 6px wide and moves the radius in
            // by 3px.
            float inset = borderPaint.getStrokeWidth() / 2f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f - inset, borderPaint);
        }
    }

    /**
     * Draws a ring of this colour around the picture (ContactListAdapter marks chat requests so).
     */
    public void setBorderColor(int color) {
        if (borderPaint == null) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            // 3 density-independent pixels, turned into pixels once when the paint is created.
            borderPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        }
        borderPaint.setColor(color);
        // Redraws so the new colour shows without waiting for another invalidation.
        invalidate();
    }
}
