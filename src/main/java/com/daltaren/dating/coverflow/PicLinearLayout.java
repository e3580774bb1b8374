/*
 * Draws its content scaled by one factor on both axes, pivoting on the view's center. setScaleBoth
 * stores the factor and calls invalidate, so the next onDraw uses the new value.
 */
package com.daltaren.dating.coverflow;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PicLinearLayout extends LinearLayout {

    private float scale = 1.0f;

    public PicLinearLayout(Context context) {
        super(context);
    }

    public PicLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        // A scale of 0.7 on a 200 by 100 view shrinks the drawing toward the point (100, 50).
        canvas.scale(scale, scale, width / 2, height / 2);

        super.onDraw(canvas);
    }

    public void setScaleBoth(float factor) {
        scale = factor;
        invalidate();
    }
}
