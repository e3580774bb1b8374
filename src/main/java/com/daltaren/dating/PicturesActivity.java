/*
 * Shows the user's own pictures from the local database in a grid and lets them add new ones. The
 * add path runs from a camera or gallery button, which records the action, through a terms dialog
 * and a note when no picture is marked as the profile picture. It then runs a permission check,
 * the image picker (request 1), a square crop with UCrop, and an "addPicture" upload, after which
 * the list is resynced from the server. A database cursor backs the grid and the picture count;
 * loadPictures replaces it and onDestroy closes it. onResume resyncs when the last sync is more
 * than 15 minutes old. Picked and cropped files are deleted after an upload, a crop error or a
 * cancel.
 */
package com.daltaren.dating;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.ads.AdHelper;
import com.daltaren.dating.adapter.ImagePagerAdapter;
import com.daltaren.dating.adapter.ProfileCardAdapter;
import com.daltaren.dating.images.ImagePickActivity;
import com.daltaren.dating.images.TempImageFiles;
import com.daltaren.dating.model.Picture;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.ApiRequest;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;
import com.daltaren.dating.util.PermissionUtils;
import com.github.clans.fab.FloatingActionMenu;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@link Activity} that handles the management of the own chat pictures
 */
public class PicturesActivity extends FingerprintLockActivity {

    private static final String TAG = PicturesActivity.class.getSimpleName();

    /**
     * Cursor over the stored own pictures
     */
    private Cursor cursor;
    /**
     * Built once in onCreate; loadPictures clears and refills it in place, so the grid keeps the
     * same adapter.
     */
    private ProfileCardAdapter pictureAdapter;
    /**
     * Opened in onCreate and closed in onDestroy together with the cursor.
     */
    private ChatDatabaseHelper pictureDatabase;
    private SharedPreferences preferences;
    /**
     * Both dialogs are built once in onCreate and shown again as needed.
     */
    private AlertDialog notActivatedDialog, addDialog;
    /**
     * Either "action-camera" or "action-gallery", set by the add buttons before the terms dialog.
     * It selects which permissions are checked and is passed to the picker; it is null until a
     * button is pressed.
     */
    private String action;

    /* ---  UI --- */

    @BindView(R.id.gridView)
    GridView gridView;
    @BindView(R.id.emptyView)
    View emptyView;
    @BindView(R.id.action_add)
    FloatingActionMenu actionAdd;

    /**
     * Destination file for the cropped image; the cancel branch of onActivityResult deletes it,
     * and uploadPicture deletes it by path.
     */
    private File tempFile;
    /**
     * Picked source image, kept so it can be deleted through the content resolver once it is no
     * longer needed.
     */
    private Uri imageUri;

    /**
     * Does nothing while imageUri is null; a failed delete is only printed.
     */
    private void deleteTempImageUri() {
        try {
            if (imageUri != null) {
                getContentResolver().delete(imageUri, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictures);
        ButterKnife.bind(this);

        // settings for action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        pictureDatabase = new ChatDatabaseHelper(this);

        // popup dialog for not activated accounts
        notActivatedDialog = new AlertDialog.Builder(this).create();
        notActivatedDialog.setCanceledOnTouchOutside(false);
        notActivatedDialog.setTitle(getString(R.string.uploadPicture));
        notActivatedDialog.setMessage(getString(R.string.notActivated, preferences.getString("mail", "")));
        notActivatedDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.resendActivation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                // Opens the preferences screen with the resendActivation flag set, and leaves this
                // screen open.
                Intent i = new Intent(PicturesActivity.this, PreferencesActivity.class);
                i.putExtra("resendActivation", true);
                startActivity(i);
            }
        });
        notActivatedDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                PicturesActivity.this.finish();
            }
        });
        notActivatedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                PicturesActivity.this.finish();
            }
        });

        // dialog that shows the rules and asks if user agrees,
        // thus it will handle the choice if he wants to add a picture
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_upload_terms, null);
        builder.setView(view);
        addDialog = builder.create();
        addDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Scans the currently listed pictures for one flagged as the profile picture.
                boolean hasProfileImage = false;
                if (pictureAdapter != null) {
                    for (int i = 0; i < pictureAdapter.getCount(); i++) {
                        Picture picture = pictureAdapter.getItem(i);
                        if (picture != null && picture.isProfile()) {
                            hasProfileImage = true;
                            break;
                        }
                    }
                }

                // Without a profile picture the user first sees a note, and picking starts only if
                // they accept it; otherwise picking starts at once.
                if (!hasProfileImage) {
                    // alert user that he HAS to choose a profile image
                    AlertDialog noteDialog = new AlertDialog.Builder(PicturesActivity.this).create();
                    noteDialog.setMessage(getString(R.string.cropImageForProfileNote));
                    noteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    noteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            pickImageWithPermission();
                        }
                    });
                    noteDialog.show();
                } else {
                    pickImageWithPermission();
                }
                // The terms dialog is dismissed in both branches once the choice has been handled.
                dialog.dismiss();
            }
        });
        addDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });


        // Kept open for the counts in onResume and updatePictureCount, and closed when loadPictures
        // replaces it or in onDestroy.
        cursor = pictureDatabase.getPictures();

        // loads and refreshes the grid view with the fetched pictures
        pictureAdapter = new ProfileCardAdapter(this, R.layout.row_pic_item, Picture.listFromCursor(cursor));
        gridView.setAdapter(pictureAdapter);
        gridView.setDrawSelectorOnTop(true);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The picture is passed as its toString form, and request code 2 makes a RESULT_OK
                // from the detail screen trigger a resync.
                Picture picture = ((ProfileCardAdapter) parent.getAdapter()).getItem(position);
                if (picture != null) {
                    // open detail view of the picture
                    Intent i = new Intent(PicturesActivity.this, PicturesDetailActivity.class);
                    i.putExtra("picture", picture.toString());
                    startActivityForResult(i, 2);
                }
            }
        });

        AdHelper.createBanner(this, findViewById(R.id.adContent), "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Shows a cancellable progress dialog during the server sync. When the sync calls back, the
     * grid is reloaded from the database and the dialog is closed; cancelling the dialog cancels
     * the request.
     */
    private void syncPictures() {
        final ProgressDialog progressDialog = ProgressDialog.show(PicturesActivity.this, null, getString(R.string.pleaseWait));
        final ApiRequest request = DataSync.syncPictures(PicturesActivity.this, pictureDatabase, new Runnable() {
            @Override
            public void run() {
                loadPictures();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                request.cancel();
            }
        });
    }

    /**
     * Derives the controls from the cursor's row count, taking 0 when there is no cursor; 10 is
     * the picture limit. For example, with 4 pictures on an activated account the add menu is
     * shown and the subtitle reports 4 of 10; with 10 pictures, or on an unactivated account, the
     * menu is hidden.
     */
    private void updatePictureCount() {
        int count = cursor != null ? cursor.getCount() : 0;
        if (count < 10 && preferences.getBoolean("activated", false) && actionAdd != null) {
            actionAdd.setVisibility(View.VISIBLE);
        } else if (actionAdd != null) {
            actionAdd.setVisibility(View.INVISIBLE);
        }
        // With no pictures the empty placeholder takes the grid's place.
        if (count == 0) {
            emptyView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(getString(R.string.picturesCount, String.valueOf(count), String.valueOf(10)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_pictures, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database and the current cursor; loadPictures has already closed any earlier
        // cursors.
        if (pictureDatabase != null)
            pictureDatabase.close();
        if (cursor != null)
            cursor.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { // handle actionbar actions
            case android.R.id.home:
                // back button (arrow top left)
                finish();
                break;
            // Refresh forces a sync no matter how recent the last one was. Both cases still fall
            // through to the superclass, whose result is returned.
            case R.id.menu_refresh:
                syncPictures();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ask not activated users without pictures to activate their account
        if (cursor != null && !cursor.isClosed()) {
            // Only an unactivated account with no stored pictures gets the activation prompt.
            if (cursor.getCount() == 0 && !preferences.getBoolean("activated", false)) {
                notActivatedDialog.show();
            }
        }
        // Collapses the add menu whenever the screen comes back into view.
        if (actionAdd != null) actionAdd.close(false);
        long lastSyncTime = DataSync.getSyncTime(this, DataSync.SyncType.PICTURES, null);
        // The count is refreshed from the current cursor before any sync, so the screen is correct
        // even when no sync runs.
        updatePictureCount();
        // 15 * 60 * 1000 = 900000 ms, i.e. 15 minutes. A stored time of 0 means the pictures were
        // never synced; for example, a last sync 20 minutes ago is older than the cutoff and
        // triggers a sync.
        if (lastSyncTime == 0L || lastSyncTime < System.currentTimeMillis() - 15 * 60 * 1000) {
            syncPictures();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "request " + requestCode + " result " + resultCode);
        // Request codes: 1 picker, UCrop.REQUEST_CROP crop, 2 detail, 3 permissions, 4 app
        // settings. The error and cancel branches match any other request code; a return from the
        // app settings (request 4, whatever its result code) retries.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            final Uri imageUri = data.getParcelableExtra("image-path");
            if (imageUri != null) {
                Log.d(TAG, "Uri source: " + imageUri);
                // The picked uri is also stored in the field so a later cleanup can delete the
                // source image.
                PicturesActivity.this.imageUri = imageUri;
                // start cropping activity for pre-acquired image saved on the device
                UCrop.Options options = new UCrop.Options();
                options.setStatusBarColor(ContextCompat.getColor(this, R.color.colDark));
                options.setToolbarColor(ContextCompat.getColor(this, R.color.col));
                options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.col));
                // Allows zooming up to 2x, with scaling and rotation gestures.
                options.setMaxScaleMultiplier(2.0f);
                options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.ROTATE, UCropActivity.ALL);
                options.setToolbarTitle(getString(R.string.title_activity_crop_image));

                AppUtils.showToastResId(this, R.string.cropImageNote);

                // choose target file
                tempFile = TempImageFiles.createTempImageFile(this);
                if (tempFile != null) {
                    // Forces a 1:1 crop of at most 900 by 900 pixels into the temp file, and
                    // grants the crop screen read and write access to both uris.
                    Intent i = UCrop.of(imageUri, Uri.fromFile(tempFile))
                            .withOptions(options).withAspectRatio(1f, 1f).withMaxResultSize(900, 900).getIntent(this);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(i, UCrop.REQUEST_CROP);
                } else {
                    Toast.makeText(PicturesActivity.this, "Can't create temp file. Check free space and try again.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e(TAG, "imageUri is null");
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // The crop output is a file uri, so its path is what gets uploaded.
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                uploadPicture(resultUri.getPath());
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // A crop error is only printed; the picked source image is removed.
            final Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                cropError.printStackTrace();
            }
            deleteTempImageUri();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            syncPictures();
        } else if (resultCode == RESULT_CANCELED && requestCode != 4) {
            try {
                if (tempFile != null) {
                    // Cancelling any flow other than the settings screen removes the crop target
                    // and the source image.
                    tempFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            deleteTempImageUri();
        } else if (requestCode == 4) {
            // returning from application settings
            pickImageWithPermission();
        }
    }

    @OnClick(R.id.action_add_from_camera)
    void addFromCamera() {
        if (addDialog != null) {
            action = "action-camera";
            addDialog.show();
        }
    }

    @OnClick(R.id.action_add_from_gallery)
    void addFromGallery() {
        if (addDialog != null) {
            action = "action-gallery";
            addDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult " + requestCode);
        switch (requestCode) {
            // Request 3 re-runs the permission check whatever the grant results are, so the
            // outcome is routed through the same callbacks again.
            case 3: {
                pickImageWithPermission();
                break;
            }
        }
    }

    /**
     * The camera action asks only for the camera permission; other actions ask for read and write
     * storage on API 16 and up, and write only on older versions. Only the first permission in the
     * array is checked, but every one in it is requested.
     */
    public void pickImageWithPermission() {
        final String[] requested;
        if (action != null && action.equals("action-camera")) {
            requested = new String[]{Manifest.permission.CAMERA};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            requested = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            requested = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        PermissionUtils.checkPermission(this, requested[0], new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                // The picker gets the recorded action and reports back under request 1.
                Intent i = new Intent(PicturesActivity.this, ImagePickActivity.class);
                i.putExtra("action", action);
                startActivityForResult(i, 1);
            }

            @Override
            public void onFirstLaunch() {
                ActivityCompat.requestPermissions(PicturesActivity.this, requested, 3);
            }

            @Override
            public void onRationaleNeeded() {
                // The denial message is chosen from the first requested permission.
                int permissionDenied = requested[0].equals(Manifest.permission.CAMERA) ? R.string.permissionDeniedCamera : R.string.permissionDeniedPictures;
                ImagePagerAdapter.showPermissionDialog(PicturesActivity.this, permissionDenied, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(PicturesActivity.this, requested, 3);
                    }
                }, R.string.tryAgain, R.string.yes);
            }

            @Override
            public void onPermissionDisabled() {
                int permissionFinallyDenied = requested[0].equals(Manifest.permission.CAMERA) ? R.string.permissionFinallyDeniedCamera : R.string.permissionFinallyDeniedPictures;
                ImagePagerAdapter.showPermissionDialog(PicturesActivity.this, permissionFinallyDenied, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens this app's system details page under request 4; returning from it
                        // runs this method again from onActivityResult.
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", PicturesActivity.this.getPackageName(), null));
                        startActivityForResult(i, 4);
                    }
                }, R.string.yes, R.string.cancel);
            }
        });
    }

    /**
     * Upload a picture that have been taken with or without camera to the server,
     * after plugin has cropped the picture to 1:1 ratio
     *
     * @param path The picture to upload
     */
    public void uploadPicture(final String path) {
        Log.d(TAG, "upload " + path);
        // The server request carries only the local path of the cropped file under the "file" key.
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("file", path);
        new ApiClient(this).sendRequest("addPicture", args, true, getString(R.string.uploadProgress), new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(final JSONObject response) {
                // A response containing "message" is shown to the user as a dialog and no resync
                // happens; any other success resyncs the grid.
                if (response != null && response.has("message")) {
                    AppUtils.showMessageDialog(PicturesActivity.this, response.optString("message"));
                } else {
                    syncPictures();
                }
            }

            @Override
            public void onSuccessArray(final JSONArray response) {

            }

            @Override
            public void onFailure(final Object response, final Exception e, final String message) {
                if (e != null)
                    e.printStackTrace();
                // Shows the server's message when one is given; otherwise the toast helper is
                // called with null.
                if (message != null)
                    AppUtils.showToast(PicturesActivity.this, message);
                else
                    AppUtils.showToast(PicturesActivity.this, null);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {
                // Runs after the request ends, so both the picked source image and the uploaded
                // cropped file are removed.
                try {
                    // delete input and cropped image after upload
                    deleteTempImageUri();
                    new File(path).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Closes the previous cursor, requeries the database, refills the adapter in place and updates
     * the counts and visibility.
     */
    public void loadPictures() {
        if (cursor != null)
            cursor.close();
        cursor = pictureDatabase.getPictures();
        // Cleared and refilled rather than replaced, so the grid and its click listener keep
        // working with the same adapter.
        pictureAdapter.clear();
        pictureAdapter.addAll(Picture.listFromCursor(cursor));
        updatePictureCount();
    }

}
