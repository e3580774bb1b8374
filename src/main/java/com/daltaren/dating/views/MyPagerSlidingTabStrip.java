/*
 * Subclass of the library's tab strip that adds no behaviour; the three constructors pass straight
 * through to the library's.
 */
package com.daltaren.dating.views;

import android.content.Context;
import android.util.AttributeSet;

import com.astuetz.PagerSlidingTabStrip;

/**
 * The app's tab strip above a ViewPager (R.id.tabs), over the pagerslidingtabstrip library.
 */
public class MyPagerSlidingTabStrip extends PagerSlidingTabStrip {

    public MyPagerSlidingTabStrip(Context context) {
        super(context);
    }

    /**
     * The constructor used when the strip is inflated from a layout file.
     */
    public MyPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
