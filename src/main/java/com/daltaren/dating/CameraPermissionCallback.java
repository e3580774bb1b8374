package com.daltaren.dating;

import androidx.core.app.ActivityCompat;

import com.daltaren.dating.images.DialogHelper;
import com.daltaren.dating.utils.PermissionHelper;

import java.io.IOException;

/**
 * Handles PermissionHelper's outcomes for the camera screen. Requests go out with request code 1
 * for all permissions passed in, here CAMERA and RECORD_AUDIO.
 */
class CameraPermissionCallback implements PermissionHelper.PermissionCallback {

  final CreateVideoActivity activity;
  final String[] permissions;

  CameraPermissionCallback(CreateVideoActivity activity, String[] permissions) {
    this.activity = activity;
    this.permissions = permissions;
  }

  @Override
  public void onShowRationale() {
    DialogHelper.showDialog(
        activity,
        R.string.permissionDeniedCamera,
        new com.daltaren.dating.RetryClickListener(this),
        R.string.tryAgain,
        R.string.yes);
  }

  @Override
  public void onPermissionGranted() {
    try {
      if (activity.camera == null) {
        activity.setupCameraPreview();
        activity.startCameraPreview();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onRequestPermission() {
    ActivityCompat.requestPermissions(activity, permissions, 1);
  }

  @Override
  public void onPermissionFinallyDenied() {
    DialogHelper.showDialog(
        activity,
        R.string.permissionFinallyDeniedCamera,
        new com.daltaren.dating.FinallyDeniedClickListener(this),
        R.string.yes,
        R.string.cancel);
  }

}
