package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.daltaren.dating.views.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** CreateVideoActivity: camera preview, press-and-hold recording through MediaRecorder, playback, upload. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void holdingTheButtonRecordsAClipThatPlaysBackAndUploads() throws Exception {
        BackendServer server = TestBackend.start();
        String userId = server.createUser("vera", "secret1", "vera@example.org", "FEMALE");
        TestBackend.login(server, "vera", "secret1");
        shadowOf((Application) TestBackend.context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(4000, 0));

        CreateVideoActivity activity = Robolectric.buildActivity(CreateVideoActivity.class).setup().get();
        FrameLayout surface = activity.findViewById(R.id.cameraSurface);
        assertTrue(surface.getChildAt(0) instanceof CameraPreview);
        assertTrue(shadowOf(activity.camera).isPreviewing());

        View record = activity.findViewById(R.id.btnStartRecording);
        touch(record, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordingInfo).getVisibility());
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
        touch(record, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordingInfo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoSurface).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playback).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upload).getVisibility());
        assertEquals(View.INVISIBLE, record.getVisibility());

        // the device's recorder would have written the clip at its output path
        Field outputPath = CreateVideoActivity.class.getDeclaredField("outputPath");
        outputPath.setAccessible(true);
        Files.write(Paths.get((String) outputPath.get(activity)), "clip-bytes".getBytes(StandardCharsets.ISO_8859_1));
        activity.findViewById(R.id.upload).performClick();
        TestBackend.idleUntil(activity::isFinishing);
        assertEquals("clip-bytes", server.user(userId).getString("video"));
        server.stop();
    }
}
