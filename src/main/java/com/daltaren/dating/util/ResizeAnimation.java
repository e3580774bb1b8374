/*
 * Animates a view's layout width from its width at construction to a target width, setting the
 * layout params and requesting layout on every frame.
 */
package com.daltaren.dating.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    final int startWidth;
    final int targetWidth;
    View view;

    public ResizeAnimation(View view, int targetWidth) {
        this.view = view;
        this.targetWidth = targetWidth;
        startWidth = view.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend by interpolated time: from 100 to 300 at 0.5 gives 100 + (int)(200 * 0.5) =
        // 200. startWidth is read in the constructor, so a view not yet laid out starts from 0.
        int newWidth = startWidth + (int)((targetWidth - startWidth) * interpolatedTime);
        view.getLayoutParams().width = newWidth;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
