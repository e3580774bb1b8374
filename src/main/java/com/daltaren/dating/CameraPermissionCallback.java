/*
 * Turns each outcome of the camera permission check into an action on the recording screen. On
 * first launch it asks the system for the permissions. When a rationale is needed, or the
 * permission is disabled for good, it shows a dialog whose click listener is given this callback.
 * A grant sets up and starts the camera preview.
 */
package com.daltaren.dating;

import android.support.v4.app.ActivityCompat;

import com.daltaren.dating.adapter.ImagePagerAdapter;
import com.daltaren.dating.util.PermissionUtils;

import java.io.IOException;

/**
 * Handles PermissionUtils' outcomes for the camera screen. Requests go out with request code 1
 * for all permissions passed in, here CAMERA and RECORD_AUDIO.
 */
class CameraPermissionCallback implements PermissionUtils.PermissionCallback {

  /**
   * Package-visible so RetryClickListener can repeat the same request.
   */
  final CreateVideoActivity activity;
  final String[] permissions;

  CameraPermissionCallback(CreateVideoActivity activity, String[] permissions) {
    this.activity = activity;
    this.permissions = permissions;
  }

  @Override
  public void onRationaleNeeded() {
    ImagePagerAdapter.showPermissionDialog(
        activity,
        R.string.permissionDeniedCamera,
        new RetryClickListener(this),
        R.string.tryAgain,
        R.string.yes);
  }

  @Override
  public void onGranted() {
    try {
      // Skipped when a camera is already held, so an open camera is not opened a second time.
      if (activity.camera == null) {
        activity.setupCameraPreview();
        activity.startCameraPreview();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onFirstLaunch() {
    ActivityCompat.requestPermissions(activity, permissions, 1);
  }

  @Override
  public void onPermissionDisabled() {
    ImagePagerAdapter.showPermissionDialog(
        activity,
        R.string.permissionFinallyDeniedCamera,
        new FinallyDeniedClickListener(this),
        R.string.yes,
        R.string.cancel);
  }

}
