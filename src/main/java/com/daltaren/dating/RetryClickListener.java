/*
 * Dialog button handler that closes the dialog and asks the system again for the callback's
 * permissions, using request code 1, as on first launch.
 */
package com.daltaren.dating;

import android.content.DialogInterface;

import android.support.v4.app.ActivityCompat;

class RetryClickListener implements DialogInterface.OnClickListener {

  final CameraPermissionCallback callback;

  RetryClickListener(CameraPermissionCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    ActivityCompat.requestPermissions(callback.activity, callback.permissions, 1);
  }

}
