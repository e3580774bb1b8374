/*
 * Runs a pick flow with no layout of its own, chosen by the "action" extra: "action-camera" takes
 * a photo and "action-gallery" picks a JPEG. It returns the image Uri under the "image-path" extra
 * with RESULT_OK, or returns RESULT_CANCELED. The camera path shares a temp file through a
 * FileProvider and returns that content Uri. The gallery path decodes the chosen image within a
 * maximum bitmap size, rewrites it as JPEG into a temp file and returns that file Uri.
 * onSaveInstanceState keeps the capture Uri and file, and it sets a flag so that a recreated
 * activity waits for the pending result instead of launching the picker again.
 */
package com.daltaren.dating.images;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.daltaren.dating.R;
import com.google.firebase.crash.FirebaseCrash;
import com.yalantis.ucrop.callback.BitmapLoadCallback;
import com.yalantis.ucrop.model.ExifInfo;
import com.yalantis.ucrop.util.BitmapLoadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ImagePickActivity extends AppCompatActivity {

	public static final String TAG = ImagePickActivity.class.getSimpleName();

	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_CAMERA = 2;

	private Uri imageCaptureUri = null;
	private File imageCaptureFile = null;
	private File tempFile = null;
	

	/**
	 * Make a camera-photo, store it and return path
	 */
	private void openCamera() {

		// The photo is written into a file under the app's private tmp directory.
		imageCaptureFile = TempImageFiles.createTempImageFile(this);

		if (imageCaptureFile == null) {
			Toast.makeText(this, "Can't create temp file. Check free space and try again.", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getPackageManager()) != null) {
			try {
				// FileProvider.getUriForFile throws IllegalArgumentException if the file is
				// outside the paths configured for this authority; the catch below reports that.
				imageCaptureUri = FileProvider.getUriForFile(this, "com.daltaren.dating.provider", imageCaptureFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
				intent.putExtra("return-data", true);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// Grants read and write on the Uri to every camera app that can handle the intent,
				// so whichever one the system picks can write the photo.
				List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					grantUriPermission(packageName, imageCaptureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				// The outcome arrives in onActivityResult under REQUEST_CAMERA.
				startActivityForResult(intent, REQUEST_CAMERA);
			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrash.report(e);
				Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "Can't take picture", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pick an image from gallery, resize, store and return path
	 */
	private void openGallery() {
		Intent intent = new Intent();
		intent.setType("image/jpeg");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// EXTRA_MIME_TYPES is only honored from KitKat on; older versions rely on setType alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final String[] mimeTypes = {"image/jpeg"};
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		}
		// CATEGORY_OPENABLE limits results to Uris that can be opened as a stream, which the
		// decoder below needs.
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.actionChooser)),  REQUEST_GALLERY);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(ImagePickActivity.this, "No image source available", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CAMERA) {

			if (resultCode == RESULT_OK) {

				Log.d(TAG, "take picture: " + imageCaptureUri);

				Intent intent = new Intent();
				// The extra holds a Uri (a Parcelable), not a path string, so callers read it with
				// getParcelableExtra.
				intent.putExtra("image-path", imageCaptureUri);
				setResult(RESULT_OK, intent);
				finish();

			} else {
				// Delete the capture file
				try {
					// Deleting through the content resolver removes the FileProvider-backed file
					// that the cancelled capture left behind.
					if (imageCaptureUri != null)
						getContentResolver().delete(imageCaptureUri, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}

				setResult(RESULT_CANCELED);
				finish();
			}

		} else if (requestCode == REQUEST_GALLERY) {

			// jpeg required at the moment
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {

				try {

					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String ext = mime.getExtensionFromMimeType(getContentResolver().getType(data.getData()));
					Log.d(TAG, "MimeType " + ext);
					// Only a known non-JPEG extension is rejected; for example "image/png" maps to
					// "png" and is refused, while an unknown type (null) is let through.
					if (ext != null && !ext.equals("jpeg") && !ext.equals("jpg")) {
						Toast.makeText(ImagePickActivity.this, "File type not supported. Please select JPEG-Image.", Toast.LENGTH_SHORT).show();
						setResult(RESULT_CANCELED);
						finish();
					} else {

						// The dialog stays up until one of the decode callbacks dismisses it.
						final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.processing));
						tempFile = TempImageFiles.createTempImageFile(this);

						if (tempFile == null) {
							Toast.makeText(this, "Can't create temp file. Check free space and try again.", Toast.LENGTH_SHORT).show();
							setResult(RESULT_CANCELED);
							finish();
							return;
						}

						final Uri tempUri = Uri.fromFile(tempFile);

						// The same limit bounds both width and height, so the decoded bitmap fits
						// within maxSize in each dimension.
						int maxSize = BitmapLoadUtils.calculateMaxBitmapSize(this);
						BitmapLoadUtils.decodeBitmapInBackground(this, data.getData(), tempUri, maxSize, maxSize, new BitmapLoadCallback() {
							@Override
							public void onBitmapLoaded(@NonNull Bitmap bitmap, @NonNull ExifInfo imageExifInfo, @NonNull String imageInputPath, @Nullable String imageOutputPath) {
								Log.d(TAG, "onBitmapLoaded: " + imageOutputPath + " uri: " + tempUri);
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								FileOutputStream os = null;
								try {
									os = new FileOutputStream(tempFile);

									// Overwrites the temp file with the decoded, size-limited
									// bitmap at JPEG quality 100.
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

								} catch (Exception e) {
									FirebaseCrash.report(e);
									e.printStackTrace();
								} finally {
									if (os != null) {
										try {
											os.flush();
											os.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}

								// File exists?
								if (tempUri != null && tempFile != null && tempFile.exists() && tempFile.canRead() && tempFile.length() > 0) {
									Intent intent = new Intent();
									intent.putExtra("image-path", tempUri);
									setResult(RESULT_OK, intent);
									finish();
								} else {
									Log.e(TAG, "file or file uri is null");
									finish();
								}
							}

							@Override
							public void onFailure(@NonNull Exception e) {
								// A decode failure is reported and logged, and the screen ends with RESULT_CANCELED.
								try {
									FirebaseCrash.report(e);
								} catch (Exception err) {
									err.printStackTrace();
								}
								Log.e(TAG, "onFailure: setImageUri", e);
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								setResult(RESULT_CANCELED);
								finish();
							}
						});
					}
				} catch (Exception e2) {
					// Errors while setting up the decode show a toast and are reported.
					Toast.makeText(ImagePickActivity.this, R.string.picFileError, Toast.LENGTH_SHORT).show();

					try {
						FirebaseCrash.report(e2);
					} catch (Exception err) {
						err.printStackTrace();
					}
					e2.printStackTrace();
				}
			} else if (resultCode == RESULT_CANCELED) {
				if (tempFile != null)
					try {
						tempFile.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}

				setResult(RESULT_CANCELED);
				finish();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
	
	
	/* ---------------- Lifecycle ---------------- */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the capture Uri and file after recreation, so a camera result that arrives
		// later can still be returned.
		if (savedInstanceState != null) {
			imageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
			imageCaptureFile = (File) savedInstanceState.getSerializable("mImageCaptureFile");
		}

		// The flag is set by every onSaveInstanceState call, so a recreated instance only waits
		// for onActivityResult and does not open the camera or gallery again.
		if (savedInstanceState != null && savedInstanceState.getBoolean("restoreState")) {
			return;
		}

		Intent intent = getIntent();
		String action = intent.getStringExtra("action");

		if (action != null) {
			switch (action) {
				case "action-camera":
					getIntent().removeExtra("action");
					openCamera();
					break;

				case "action-gallery":
					getIntent().removeExtra("action");
					openGallery();
					break;

				// An unknown action finishes without setResult, which the caller sees as
				// RESULT_CANCELED; a missing action starts nothing.
				default:
					Log.e(TAG, "action required");
					finish();
					break;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("restoreState", true);
		savedInstanceState.putParcelable("mImageCaptureUri", imageCaptureUri);
		savedInstanceState.putSerializable("mImageCaptureFile", imageCaptureFile);
	}

}
