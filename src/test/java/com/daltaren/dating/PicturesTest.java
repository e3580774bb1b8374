/*
 * Tests the picture screens end to end. PicturesActivity lists the server's pictures in a grid,
 * and its add buttons ask to accept the upload terms and then start ImagePickActivity. The pick
 * result goes on to the UCrop screen, and the cropped file is uploaded. The tests stand in for the
 * gallery, the settings screen and the crop screen by answering the started-for-result intents
 * through the activity shadows. setUp logs ben in, sets the activated flag in preferences and
 * gives him one picture on the server, so every grid starts with one item. The jpeg and file
 * helpers supply real image bytes in the cache directory.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;

import com.daltaren.dating.images.ImagePickActivity;
import com.yalantis.ucrop.UCrop;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** PicturesActivity (sync, upload through ImagePickActivity and the crop) and PicturesDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    private BackendServer server;
    private String userId;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        userId = server.createUser("ben", "secret1", "ben@example.org", "MALE");
        TestBackend.login(server, "ben", "secret1");
        app = TestBackend.context();
        // Written before any activity starts, so the screens read it when they are created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("activated", true).commit();
        server.addPicture(userId, jpeg(Color.ORANGE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A small JPEG made here, as a camera or gallery would hold it. */
    static byte[] jpeg(Color color) throws Exception {
        // A 64 by 48 RGB image filled with one colour; ImageIO encodes it as a real JPEG so
        // decoders in the app accept it.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static File file(Context context, String name, byte[] bytes) throws Exception {
        // The file goes to the app's cache directory so it can be handed over as a file Uri; an
        // existing file of the same name is overwritten.
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    private PicturesActivity openPictures(int expected) throws Exception {
        PicturesActivity activity = Robolectric.buildActivity(PicturesActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridView);
        // Waits for the expected item count and for no dialog showing, since a progress dialog can
        // still be open when the adapter fills.
        TestBackend.idleUntil(() -> grid.getAdapter().getCount() == expected && !busy());
        return activity;
    }

    /** True while a progress or message dialog shows. */
    private static boolean busy() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so an older dialog still open behind a newer,
        // dismissed one is not seen.
        return d != null && d.isShowing();
    }

    /** Presses the add button (camera or gallery), accepts the upload terms and returns the next request. */
    private static Intent add(PicturesActivity activity, int button) {
        activity.findViewById(button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Null when nothing was started for result, as when the permission has been finally denied
        // and an alert is shown instead.
        return next == null ? null : next.intent;
    }

    /** Answers the crop screen with its output file holding the given bytes. */
    private static void crop(PicturesActivity activity, byte[] cropped) throws Exception {
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The crop request must target UCrop's activity; its output Uri names the file the app
        // uploads afterwards.
        assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The bytes are written where the crop screen would put them, then RESULT_OK is returned
        // with the same output Uri.
        Files.write(new File(output.getPath()).toPath(), cropped);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    @Test
    public void uploadsAPictureFromTheGalleryAndListsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PicturesActivity activity = openPictures(1);

        Intent pickRequest = add(activity, R.id.action_add_from_gallery);
        assertEquals(ImagePickActivity.class.getName(), pickRequest.getComponent().getClassName());
        // The pick request is replayed into a real ImagePickActivity, which at once starts its own
        // chooser for result.
        ImagePickActivity pick = Robolectric.buildActivity(ImagePickActivity.class, pickRequest).setup().get();
        Intent chooser = shadowOf(pick).getNextStartedActivityForResult().intent;
        File source = file(app, "beach.jpg", jpeg(Color.BLUE));
        // The chooser answers with a file Uri to a JPEG made in the cache.
        shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        TestBackend.idleUntil(pick::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // ImagePickActivity hands back a Uri under "image-path", and the file it points to must
        // hold data.
        Uri picked = shadowOf(pick).getResultIntent().getParcelableExtra("image-path");
        assertTrue(new File(picked.getPath()).length() > 0);

        // That result goes back to PicturesActivity, which then starts the crop screen that crop()
        // answers.
        shadowOf(activity).receiveResult(pickRequest, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        crop(activity, Files.readAllBytes(new File(picked.getPath()).toPath()));
        GridView grid = activity.findViewById(R.id.gridView);
        TestBackend.idleUntil(() -> grid.getAdapter().getCount() == 2 && !busy());

        assertEquals(2, server.user(userId).getJSONArray("pictures").length());
        // Two pictures on the server, and the action bar subtitle shows the new count out of ten.
        assertEquals("2 of 10 pictures", String.valueOf(activity.getSupportActionBar().getSubtitle()));
    }

    @Test
    public void aGalleryPictureThatCannotBeReadEndsThePickCancelled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent pickRequest = add(openPictures(1), R.id.action_add_from_gallery);
        ImagePickActivity pick = Robolectric.buildActivity(ImagePickActivity.class, pickRequest).setup().get();
        Intent chooser = shadowOf(pick).getNextStartedActivityForResult().intent;
        // No file is ever created, so reading the picked image fails; the pick must end with
        // RESULT_CANCELED and leave no dialog showing.
        File gone = new File(app.getCacheDir(), "gone.jpg");   // removed before it could be decoded
        shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        TestBackend.idleUntil(pick::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
        assertFalse(busy());
    }

    @Test
    public void failedUploadShowsTheServersMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PicturesActivity activity = openPictures(1);
        Intent pickRequest = add(activity, R.id.action_add_from_gallery);
        Uri picked = Uri.fromFile(file(app, "picked.jpg", jpeg(Color.GREEN)));
        // The pick step is skipped by giving PicturesActivity an "image-path" result directly.
        shadowOf(activity).receiveResult(pickRequest, Activity.RESULT_OK, new Intent().putExtra("image-path", picked));
        // An empty crop output makes the upload fail; the toast must carry the message from the
        // server's reply, and the server keeps only the first picture.
        crop(activity, new byte[0]);

        TestBackend.idleUntil(() -> "No picture received.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.user(userId).getJSONArray("pictures").length());
    }

    @Test
    public void returningFromTheAppSettingsAfterADenialRetries() throws Exception {
        // Marks the camera permission as already asked once; with it still not granted, the add
        // button shows the final-denial alert instead of a request.
        app.getSharedPreferences("preference_permission", Context.MODE_PRIVATE).edit()
                .putBoolean("is_app_launched_first_time_" + Manifest.permission.CAMERA, false).commit();
        PicturesActivity activity = openPictures(1);
        // No request for result is started when the permission is finally denied.
        assertNull(add(activity, R.id.action_add_from_camera));
        AlertDialog denied = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permissionFinallyDeniedCamera), String.valueOf(shadowOf(denied).getMessage()));
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The alert's positive button opens this app's details settings for result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Permission is granted before the settings result arrives, and the result code is
        // RESULT_CANCELED, so the retry must depend on the permission, not on the code.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickActivity.class.getName(), pick.getComponent().getClassName());
        // The retry starts ImagePickActivity with "action-camera" as its action extra.
        assertEquals("action-camera", pick.getStringExtra("action"));
    }

    @Test
    public void detailMakesProfilePictureRotatesAndDeletes() throws Exception {
        server.addPicture(userId, jpeg(Color.RED));
        PicturesActivity pictures = openPictures(2);
        // Position 1 is the red picture added above, which is not the profile picture.
        shadowOf((GridView) pictures.findViewById(R.id.gridView)).performItemClick(1);
        Intent open = shadowOf(pictures).getNextStartedActivityForResult().intent;
        PicturesDetailActivity detail = Robolectric.buildActivity(PicturesDetailActivity.class, open).setup().get();
        View profileBadge = detail.findViewById(R.id.isProfilePic);
        // INVISIBLE badge: the opened picture is not the profile picture yet.
        assertEquals(View.INVISIBLE, profileBadge.getVisibility());

        detail.findViewById(R.id.action_set_profile).performClick();
        TestBackend.idleUntil(() -> profileBadge.getVisibility() == View.VISIBLE && !busy());
        JSONArray onServer = server.user(userId).getJSONArray("pictures");
        // The server now marks the picture at index 1 as the profile picture.
        assertTrue(onServer.getJSONObject(1).getBoolean("profile"));

        detail.findViewById(R.id.action_rotate_right).performClick();
        TestBackend.idleUntil(() -> !busy());
        // One rotation to the right is stored as 90.
        assertEquals(90, server.user(userId).getJSONArray("pictures").getJSONObject(1).getInt("rotation"));

        detail.findViewById(R.id.action_delete).performClick();
        TestBackend.idleUntil(detail::isFinishing);
        // Deleting finishes the detail screen with RESULT_OK and leaves one picture on the server.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(1, server.user(userId).getJSONArray("pictures").length());
    }
}
