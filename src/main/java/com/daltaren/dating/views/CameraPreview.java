/*
 * Shows a camera's preview on this surface. The surface callbacks, registered in the constructor,
 * start the preview when the surface is created and stop and restart it on every size or format
 * change. The owner opens, hands over and releases the camera; setCamera only swaps the reference,
 * so a new camera starts previewing at the next surface creation or change.
 */
package com.daltaren.dating.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface that shows the live picture of a camera. The owner opens and releases the camera and
 * hands a new one over with setCamera; the preview is restarted whenever the surface changes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();

    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Both a surface and a camera are needed; without either nothing is touched.
        if (holder.getSurface() == null || camera == null) return;
        try {
            // The preview is stopped before it is pointed at the changed surface.
            camera.stopPreview();
        } catch (Exception e) {
            // the preview was not running
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // the owner stops the preview and releases the camera
    }

    private void startPreview(SurfaceHolder holder) {
        // Without a camera nothing starts; a failing setPreviewDisplay or startPreview is logged
        // and the preview stays off.
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "starting camera preview failed", e);
        }
    }
}
