/*
 * Holds a rectangle given by its top-left corner and size, and reports it as the target's centre
 * point and bounding Rect.
 */
package com.daltaren.dating.intro;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import co.mobiwise.materialintro.target.Target;

/**
 * Fixed screen rectangle used as an intro target; it has no backing view.
 */
class TargetBounds implements Target
{
    private int left = 0;
    private int top = 0;
    private int width = 0;
    private int height = 0;

    TargetBounds(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Integer division floors odd sizes: left 10, top 34, width 36, height 36 give centre (28, 52)
     * and Rect (10, 34, 46, 70).
     */
    @Override
    public Point getPoint() {
        return new Point(left+width/2, top+height/2);
    }

    @Override
    public Rect getRect() {
        return new Rect(left, top, left+width, top+height);
    }

    @Override
    public View getView() {
        return null;
    }
}
