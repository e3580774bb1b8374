// Stand-in for Diolor Swipecards (com.lorentzos.flingswipe, not served by any registry): moves the
// top card. A horizontal drag past a quarter of the width (or selectLeft/selectRight) sends the
// card off that side; a shorter drag puts it back; a tap is a click.
package com.lorentzos.flingswipe;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class FlingCardListener implements View.OnTouchListener {

    interface FlingListener {
        void onCardExited(boolean toLeft, Object dataObject);

        void onClick(Object dataObject);

        void onScroll(float scrollProgressPercent);
    }

    private final View frame;
    private final Object dataObject;
    private final FlingListener flingListener;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean exited;

    FlingCardListener(View frame, Object dataObject, FlingListener flingListener) {
        this.frame = frame;
        this.dataObject = dataObject;
        this.flingListener = flingListener;
    }

    public void selectLeft() {
        exit(true);
    }

    public void selectRight() {
        exit(false);
    }

    private void exit(boolean toLeft) {
        if (exited) {
            return;
        }
        exited = true;
        frame.setTranslationX(0);
        frame.setRotation(0);
        flingListener.onCardExited(toLeft, dataObject);
    }

    private float progress(float dx) {
        float half = Math.max(1f, frame.getWidth() / 2f);
        return Math.max(-1f, Math.min(1f, dx / half));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (exited) {
            return false;
        }
        float dx = event.getRawX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(dx, event.getRawY() - downY) > 10) {
                    dragging = true;
                }
                if (dragging) {
                    frame.setTranslationX(dx);
                    frame.setRotation(15f * progress(dx) / 2f);
                    flingListener.onScroll(progress(dx));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    flingListener.onClick(dataObject);
                } else if (Math.abs(dx) > frame.getWidth() / 4f) {
                    exit(dx < 0);
                } else {
                    frame.setTranslationX(0);
                    frame.setRotation(0);
                    flingListener.onScroll(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                frame.setTranslationX(0);
                frame.setRotation(0);
                flingListener.onScroll(0);
                return true;
            default:
                return false;
        }
    }
}
