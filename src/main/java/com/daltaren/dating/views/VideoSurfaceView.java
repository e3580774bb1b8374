/*
 * A surface whose measured height follows a clip's aspect ratio once setVideoSize has stored two
 * positive dimensions, and setVideoSize asks for a new layout so onMeasure runs again with the new
 * values.
 */
package com.daltaren.dating.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Surface for playing a recorded clip. After setVideoSize it measures itself to the clip's aspect
 * ratio, filling the width it is given.
 */
public class VideoSurfaceView extends SurfaceView {

    /**
     * Zero until setVideoSize is called, and zero in either field switches the aspect correction
     * off.
     */
    private int videoWidth;
    private int videoHeight;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for AT_MOST and EXACTLY, and the stored video size
        // only when the spec is UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Integer division truncates: a width of 1080 with a 1920x1080 clip gives
            // 1080*1080/1920 = 607.
            height = width * videoHeight / videoWidth;
        }
        setMeasuredDimension(width, height);
    }
}
