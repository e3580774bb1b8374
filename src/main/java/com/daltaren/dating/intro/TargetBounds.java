package com.daltaren.dating.intro;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Fixed screen rectangle used as an intro target; it has no backing view.
 */
class TargetBounds implements a.a.a.d.a_2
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

    @Override
    public Point a() {
        // Integer centre, since width/2 truncates: left 10 and width 45 give x 32.
        return new Point(left+width/2, top+height/2);
    }

    @Override
    public Rect b() {
        return new Rect(left, top, left+width, top+height);
    }

    @Override
    public View c() {
        // No view backs these bounds, so this always returns null.
        return null;
    }
}
