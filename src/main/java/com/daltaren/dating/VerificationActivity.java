/*
 * Guides the user through photo verification. onCreate asks the server for a verification code,
 * which is shown across the pages of a ViewFlipper, and the next buttons step through those pages.
 * Taking the picture goes through a camera permission check, ImagePickActivity, a decode into a
 * temp file with a 500 by 500 size request, JPEG re-encoding and an "addVerification" upload.
 * Which boxes are visible depends on the "profil_pic" and "verified" values in the default shared
 * preferences and on the server's alreadyUploaded flag, and refreshState must run again after any
 * of these change. Request codes are 1 for the camera activity, 2 for the app settings page and 3
 * for the permission prompt.
 */
package com.daltaren.dating;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daltaren.dating.adapter.ImagePagerAdapter;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.images.ImagePickActivity;
import com.daltaren.dating.images.TempImageFiles;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.PermissionUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.yalantis.ucrop.callback.BitmapLoadCallback;
import com.yalantis.ucrop.model.ExifInfo;
import com.yalantis.ucrop.util.BitmapLoadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends FingerprintLockActivity {

    private static final String TAG = VerificationActivity.class.getSimpleName();

    /**
     * Set only from the createVerification answer. Once true, the next button stays hidden and
     * navigate refuses to move.
     */
    private boolean alreadyUploaded = false;
    /**
     * Derived in refreshState from a non-empty "profil_pic" preference. It is false until
     * refreshState first runs, so navigate sends the user to PicturesActivity if next2 is tapped
     * before the server answers.
     */
    private boolean hasPicture;
    private SharedPreferences prefs;
    /**
     * Assigned in onCreate and assigned again on every refreshState call.
     */
    private ViewFlipper flipper;


    /**
     * With no picture, only noPicBox shows. With a picture that is not yet verified, unverifiedBox
     * shows, and with a verified picture, verifiedBox shows and the picture loads at size "l".
     * Next becomes INVISIBLE rather than GONE, so it keeps its space. For example, an empty
     * "profil_pic" with verified true shows only noPicBox and hides next.
     */
    public void refreshState() {
        flipper = findViewById(R.id.viewFlipper);

        View unverifiedBox = findViewById(R.id.unverifiedBox);
        View verifiedBox = findViewById(R.id.verifiedBox);
        View noPicBox = findViewById(R.id.noPicBox);
        ImageView picture = findViewById(R.id.profilePic);
        Button next = findViewById(R.id.next);

        String picURL = prefs.getString("profil_pic", "");
        boolean isVerified = prefs.getBoolean("verified", false);
        hasPicture = !picURL.equals("");

        unverifiedBox.setVisibility(isVerified || !hasPicture ? View.GONE : View.VISIBLE);
        verifiedBox.setVisibility(!isVerified || !hasPicture ? View.GONE : View.VISIBLE);
        noPicBox.setVisibility(hasPicture ? View.GONE : View.VISIBLE);
        next.setVisibility(isVerified || alreadyUploaded ? View.INVISIBLE : View.VISIBLE);

        if (isVerified && hasPicture) {
            ImageLoader.getInstance(this).display(picture, picURL, "l");
        }
    }

    /**
     * Decodes the chosen image into a fresh temp file, rewrites that same file as JPEG at quality
     * 80, then uploads it. The progress dialog is dismissed in both the success and the failure
     * callback.
     */
    public void cropImage(Uri imageUri) {
        try {
            final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.processing));
            final File tempFile = TempImageFiles.createTempImageFile(this);

            if (tempFile != null) {
                // Decoding runs off the main thread, and its result arrives through the callback
                // methods below.
                BitmapLoadUtils.decodeBitmapInBackground(this, imageUri, Uri.fromFile(tempFile), 500, 500, new BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(@NonNull Bitmap bitmap, @NonNull ExifInfo exifInfo, @NonNull String imageInputPath, @Nullable String imageOutputPath) {
                        Log.e(TAG, "onBitmapLoaded: imageInputPath" + imageInputPath + " imageOutputPath: " + imageOutputPath + " tmpFileUri: " + tempFile);
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        try {
                            FileOutputStream fstream = new FileOutputStream(tempFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fstream);
                            fstream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The upload sits in finally, so even if writing the JPEG failed, the
                            // file still reaches uploadImage. There, the empty-file check decides
                            // whether a request is sent.
                            uploadImage(tempFile);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Exception e) {
                        FirebaseCrash.report(e);
                        Log.e(TAG, "onFailure: ", e);
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once for a null or zero-length file. Otherwise it sends the file path under
     * "file" with a progress text. Both outcomes post their UI work through runOnUiThread.
     */
    public void uploadImage(final File file) {
        if (file == null || file.length() == 0) {
            Log.d(TAG, "file is null");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                final HashMap<String, String> data = new HashMap<String, String>();

                data.put("file", file.getPath());
                new ApiClient(VerificationActivity.this).sendRequest("addVerification", data, true, getString(R.string.uploadProgress), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject responseObject) {
                        // The activity closes only after the user acknowledges the success dialog.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.showOkDialog(VerificationActivity.this, getString(R.string.verificationUploadSuccess), new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        });

                    }

                    @Override
                    public void onSuccessArray(JSONArray responseArray) {

                    }

                    @Override
                    public void onFailure(final Object errorResponse, final Exception exception, final String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failure answered by the server has no exception, only its
                                // message.
                                if (exception != null) {
                                    String stackTrace = Arrays.toString(exception.getStackTrace());
                                    AppUtils.reportError(VerificationActivity.this, "create_image_onerror", stackTrace);
                                }
                                // Falls back to a fixed English text when the server message is
                                // null or empty.
                                AppUtils.showMessageDialog(VerificationActivity.this, message != null && !message.isEmpty() ? message : "Picture upload failed");
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFinish() {

                    }
                });

            }
        }.run();
    }

    /**
     * Checks run in priority order. An upload that was already made blocks any move. A missing
     * picture opens PicturesActivity. Otherwise the flipper moves forward or back, with slide
     * animations that match the direction.
     */
    public void navigate(boolean forward) {
        if (alreadyUploaded) {
            AppUtils.showMessageDialog(this, getString(R.string.verificationAlreadyUploaded));
        } else if (!hasPicture) {
            Intent intent = new Intent(this, PicturesActivity.class);
            startActivity(intent);
        } else if (forward) {
            this.flipper.setInAnimation(this, R.anim.in_from_right);
            this.flipper.setOutAnimation(this, R.anim.out_to_left);
            this.flipper.showNext();
        } else {
            this.flipper.setInAnimation(this, R.anim.in_from_left);
            this.flipper.setOutAnimation(this, R.anim.out_to_right);
            this.flipper.showPrevious();
        }
    }

    /**
     * Requests a fresh verification code. The optional "self" object in the answer refreshes the
     * stored profile before refreshState reads it.
     */
    public void loadVerification() {
        final TextView code = findViewById(R.id.code_step2);
        new ApiClient(this).sendRequest("createVerification", null, true, getString(R.string.pleaseWait), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                try {
                    JSONObject self = responseObject.optJSONObject("self");

                    if (self != null) {
                        try {
                            // The fields read with getString throw JSONException when absent. The
                            // whole profile save is then skipped, but the code below is still
                            // shown. mail and profil_pic go through AppUtils.getJsonString
                            // instead.
                            AppUtils.saveUserProfile(
                                    VerificationActivity.this,
                                    AppUtils.getJsonString(self, "mail"),
                                    self.getString("activated").equals("1"),
                                    self.getString("verified").equals("1"),
                                    self.getString("gender"),
                                    AppUtils.getJsonString(self, "profil_pic"),
                                    self.getString("orientation"),
                                    self.getString("birthday"),
                                    self.getString("city"),
                                    self.getString("lat"),
                                    self.getString("lon")
                            );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String verifCode = responseObject.getString("code");
                    // A six-character code is split into two groups of three, so "123456" shows as
                    // "123 456". A code of any other length is shown unchanged.
                    if (verifCode.length() == 6) {
                        verifCode = verifCode.substring(0, 3) + " " + verifCode.substring(3, 6);
                    }

                    code.setText(verifCode);

                    // getBoolean throws when "alreadyUploaded" is missing. Control then jumps to
                    // the outer catch, and refreshState is skipped.
                    if (responseObject.getBoolean("alreadyUploaded")) {
                        alreadyUploaded = true;
                        Button next = findViewById(R.id.next);
                        next.setVisibility(View.INVISIBLE);
                        AppUtils.showMessageDialog(VerificationActivity.this, getString(R.string.verificationAlreadyUploaded));
                    }

                    // Runs after the profile save, so the boxes reflect the server's current
                    // picture and verified values.
                    refreshState();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccessArray(JSONArray responseArray) {

            }

            // A failed request shows nothing, and the code view keeps its layout text.
            @Override
            public void onFailure(Object errorResponse, Exception exception, String message) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Handles four outcomes. If permission is granted, the camera opens. On first launch, the
     * system prompt is shown. If a rationale is needed, a dialog asks again. If the permission is
     * disabled, the app's system settings page is offered. Answers to request code 3 come back to
     * onRequestPermissionsResult, which runs this check again.
     */
    public void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        PermissionUtils.checkPermission(VerificationActivity.this, permissions[0], new PermissionUtils.PermissionCallback() {

            @Override
            public void onGranted() {
                openCamera();
            }

            @Override
            public void onFirstLaunch() {
                ActivityCompat.requestPermissions(VerificationActivity.this, permissions, 3);
            }

            @Override
            public void onRationaleNeeded() {
                ImagePagerAdapter.showPermissionDialog(VerificationActivity.this, R.string.permissionDeniedVerificationCamera, (dialog, which) -> {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(VerificationActivity.this, permissions, 3);
                }, R.string.tryAgain, R.string.yes);
            }

            @Override
            public void onPermissionDisabled()
            {
                ImagePagerAdapter.showPermissionDialog(VerificationActivity.this, R.string.permissionFinallyDeniedVerificationCamera, (dialog, which) -> {
                    dialog.dismiss();
                    final Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    final Uri uri = Uri.fromParts("package", getPackageName(), null);
                    appDetailsIntent.setData(uri);
                    // onActivityResult acts only on code 1, so coming back from settings does
                    // nothing until the user taps createPicture again.
                    startActivityForResult(appDetailsIntent, 2);
                }, R.string.yes, R.string.cancel);
            }
        });
    }

    /**
     * The "action-camera" extra is passed to ImagePickActivity, and its result comes back under
     * request code 1.
     */
    public void openCamera() {
        try {
            Intent profileIntent = new Intent(this, ImagePickActivity.class);
            profileIntent.putExtra("action", "action-camera");
            startActivityForResult(profileIntent, 1);
        } catch (Exception e) {
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    /**
     * For code 1, a RESULT_OK with data goes on to cropImage. Any other result that carries data
     * shows its "error_msg" extra, and a result without data is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The picked image's Uri comes back as the "image-path" parcelable extra.
                Uri imageUri = data.getParcelableExtra("image-path");
                Log.d(TAG, requestCode + " " + resultCode + " " + imageUri);
                cropImage(imageUri);
            } else if (data != null) {
                Log.d(TAG, "onActivityResult error");
                AppUtils.showToast(this, data.getStringExtra("error_msg"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_verification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Button next = findViewById(R.id.next);
        Button next2 = findViewById(R.id.next2);
        Button createPicture = findViewById(R.id.createPicture);

        // Starts hidden, and refreshState decides its visibility once the server has answered.
        next.setVisibility(View.INVISIBLE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(true);
            }
        });
        next2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(true);
            }
        });
        createPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission();
            }
        });
        // Restores the page index saved in onSaveInstanceState, so a recreated activity returns to
        // the same step.
        flipper = findViewById(R.id.viewFlipper);
        if (savedInstanceState != null && flipper != null) {
            flipper.setDisplayedChild(savedInstanceState.getInt("viewFlipperPos"));
        }
        // Runs on every creation, including recreation, so a new code is requested each time.
        loadVerification();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean out = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                out = super.onOptionsItemSelected(item);
                break;
        }
        return out;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is not read. Calling requestCameraPermission again lets the permission
        // check itself decide what happens next.
        switch (requestCode) {
            case 3:
                requestCameraPermission();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only when the flipper exists, and onCreate restores it under the same
        // "viewFlipperPos" key.
        if (flipper != null) {
            outState.putInt("viewFlipperPos", flipper.getDisplayedChild());
        }
        super.onSaveInstanceState(outState);
    }

}
