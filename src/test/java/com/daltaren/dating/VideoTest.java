package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltaren.dating.views.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** CreateVideoActivity: camera preview, press-and-hold recording through MediaRecorder, playback, upload. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** The device's recorder: keeps the orientation hint it is given, and its prepare fails while fails is set. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        static int hint = -1;
        static boolean fails;

        @Implementation
        protected void setOrientationHint(int degrees) {
            hint = degrees;
        }

        @Override
        @Implementation
        protected void prepare() {
            if (fails) throw new IllegalStateException("unsupported settings");
            super.prepare();
        }
    }

    /** Grants camera and microphone; camera 0 faces back (at 90 degrees), camera 1, if asked for, faces front (at 270). */
    private static void cameras(boolean front) {
        shadowOf(TestBackend.context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        for (int id = 0; id < (front ? 2 : 1); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Holds the record button until recording has begun (1 s). */
    private static void hold(CreateVideoActivity activity) {
        touch(activity.findViewById(R.id.btnStartRecording), MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static Object field(CreateVideoActivity activity, String name) throws Exception {
        Field f = CreateVideoActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    @Test
    public void holdingTheButtonRecordsAClipThatPlaysBackAndUploads() throws Exception {
        BackendServer server = TestBackend.start();
        String userId = server.createUser("vera", "secret1", "vera@example.org", "FEMALE");
        TestBackend.login(server, "vera", "secret1");
        shadowOf(TestBackend.context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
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
        Files.write(Paths.get((String) field(activity, "outputPath")), "clip-bytes".getBytes(StandardCharsets.ISO_8859_1));
        activity.findViewById(R.id.upload).performClick();
        TestBackend.idleUntil(activity::isFinishing);
        assertEquals("clip-bytes", server.user(userId).getString("video"));
        server.stop();
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void eachCameraRecordsWithItsOwnProfileAndOrientation() throws Exception {
        cameras(true);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_720P, 2, 2, 3000000, 30, 1280, 720, 3, 96000, 44100, 2));
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_480P, 2, 2, 1500000, 30, 640, 480, 3, 96000, 44100, 2));
        DeviceRecorder.fails = false;
        CreateVideoActivity activity = Robolectric.buildActivity(CreateVideoActivity.class).setup().get();

        hold(activity);   // the front camera, first shown
        assertEquals(480, shadowOf((MediaRecorder) field(activity, "recorder")).getVideoHeight());
        assertEquals(270, DeviceRecorder.hint);
        touch(activity.findViewById(R.id.btnStartRecording), MotionEvent.ACTION_UP);
        activity.findViewById(R.id.switchCamera).performClick();
        hold(activity);
        assertEquals(720, shadowOf((MediaRecorder) field(activity, "recorder")).getVideoHeight());
        assertEquals(90, DeviceRecorder.hint);
        touch(activity.findViewById(R.id.btnStartRecording), MotionEvent.ACTION_UP);
    }

    @Test
    public void recordingTimeCountsFromZeroAndLeavingReleasesThePlayer() throws Exception {
        cameras(true);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));   // UTC+5:30
        try {
            ActivityController<CreateVideoActivity> controller = Robolectric.buildActivity(CreateVideoActivity.class).setup();
            CreateVideoActivity activity = controller.get();
            hold(activity);
            Thread.sleep(1200);
            ShadowLooper.idleMainLooper();
            String shown = ((TextView) activity.findViewById(R.id.textRecordingTime)).getText().toString();
            assertTrue(shown, shown.startsWith("00:0"));   // not 30:0x
            touch(activity.findViewById(R.id.btnStartRecording), MotionEvent.ACTION_UP);
            ShadowLooper.idleMainLooper();

            MediaPlayer player = (MediaPlayer) field(activity, "player");
            assertNotNull(player);
            controller.pause().stop().destroy();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void aRecorderThatCannotPrepareLeavesThePreviewRunning() throws Exception {
        cameras(true);
        DeviceRecorder.fails = true;
        CreateVideoActivity activity = Robolectric.buildActivity(CreateVideoActivity.class).setup().get();

        hold(activity);
        assertTrue(shadowOf(activity.camera).isPreviewing());
        touch(activity.findViewById(R.id.btnStartRecording), MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnStartRecording).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.upload).getVisibility());
    }

    @Test
    public void aSingleCameraIsOpenedAndKeptWhenSwitching() throws Exception {
        cameras(false);
        CreateVideoActivity activity = Robolectric.buildActivity(CreateVideoActivity.class).setup().get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(activity.camera).isPreviewing());

        Camera first = activity.camera;
        activity.findViewById(R.id.switchCamera).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(first).isReleased());   // opened again
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }
}
