package com.daltaren.dating;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The permission can no longer be asked for, so the button opens the app's settings page, where the
 * user can grant it. The camera screen checks again when it resumes.
 */
class FinallyDeniedClickListener implements DialogInterface.OnClickListener {

  final CameraPermissionCallback callback;

  FinallyDeniedClickListener(CameraPermissionCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    i.setData(Uri.fromParts("package", callback.activity.getPackageName(), null));
    callback.activity.startActivity(i);
  }

}
