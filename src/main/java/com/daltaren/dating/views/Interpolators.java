/*
 * Lazy singleton handing out one FastOutSlowInInterpolator, so every animation that asks for it
 * uses the same easing curve.
 */
package com.daltaren.dating.views;

import android.animation.TimeInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;

/**
 * The interpolator shared by the app's view animations.
 */
public class Interpolators {

    private static Interpolators instance;

    private final TimeInterpolator interpolator = new FastOutSlowInInterpolator();

    /**
     * synchronized, so two threads asking at once still get a single instance.
     */
    public static synchronized Interpolators getInstance() {
        if (instance == null) {
            instance = new Interpolators();
        }
        return instance;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }
}
