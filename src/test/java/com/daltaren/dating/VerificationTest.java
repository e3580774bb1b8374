package com.daltaren.dating;

import static com.daltaren.dating.TestBackend.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daltaren.dating.images.ImagePickActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/** Photo verification: the code, the camera picture through ImagePickActivity, the upload. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    private BackendServer server;
    private String annaId, pictureId, sessionId;
    private VerificationActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        annaId = server.createUser("anna", "secret1", "anna@example.com", "FEMALE");
        pictureId = server.addPicture(annaId, new byte[]{1, 2, 3});
        sessionId = TestBackend.login(server, "anna", "secret1").getString("session_id");
        activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // debounced click listeners re-enable themselves here
        server.stop();
    }

    private void click(int id) {
        ShadowLooper.idleMainLooper();
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the code of createVerification, shown split in two. */
    private void showCode() throws Exception {
        TextView shown = activity.findViewById(R.id.code_step2);
        TestBackend.idleUntil(() -> shown.getText().length() > 0);
        String code = server.user(annaId).getString("verification_code");
        assertEquals(code.substring(0, 3) + " " + code.substring(3), shown.getText().toString());
    }

    /** Goes to the camera step and hands back a photo as ImagePickActivity does. */
    private void takePicture() throws Exception {
        click(R.id.next);
        click(R.id.next2);
        assertEquals(2, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.createPicture);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("action-camera", camera.getStringExtra("action"));

        File photo = new File(activity.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("image-path", Uri.fromFile(photo)));
        TestBackend.idleUntil(() -> latestAlert() != null);
    }

    @Test
    public void pictureWithCodeIsUploaded() throws Exception {
        showCode();
        takePicture();

        assertEquals(activity.getString(R.string.verificationUploadSuccess), shadowOf(latestAlert()).getMessage().toString());
        assertEquals("1", server.user(annaId).getString("verified"));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverFailureShowsItsMessage() throws Exception {
        showCode();
        // the profile picture is removed elsewhere before the photo is sent
        JSONObject removed = TestBackend.post(server, "removePic", "session_id=" + sessionId + "&id=" + pictureId);
        assertTrue(removed.getBoolean("success"));
        takePicture();

        assertEquals("Please upload a profile picture first.", shadowOf(latestAlert()).getMessage().toString());
        assertEquals("0", server.user(annaId).getString("verified"));
    }
}
