/*
 * Records a short camera clip, plays it back and uploads it. onResume opens the camera, or asks
 * for permission, and starts the preview. Holding the record button for one second starts the
 * MediaRecorder, and releasing it stops recording. The recorder also stops on its own at 10
 * seconds or 10 MB, and a clip of at least one second moves the screen to playback, where the user
 * can upload it or revert to the preview. The camera, recorder, player, clip path and start and
 * stop timestamps are shared fields; a background RecordingTicker polls them every 100 ms to drive
 * the progress display. The camera must be unlocked while the recorder owns it and locked again
 * afterwards.
 */
package com.daltaren.dating;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.PermissionUtils;
import com.daltaren.dating.views.CameraPreview;
import com.daltaren.dating.views.Interpolators;
import com.daltaren.dating.views.RecordingButtonView;
import com.daltaren.dating.views.VideoSurfaceView;
import com.github.clans.fab.FloatingActionButton;
import android.support.design.widget.Snackbar;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class CreateVideoActivity extends AppCompatActivity {

  private static final String TAG = CreateVideoActivity.class.getSimpleName();

  ImageView iconRecording;
  View recordingInfo;
  TextView recordingTime;
  RecordingButtonView btnStartRecording;
  TextView startRecordingHelp;
  FrameLayout cameraSurface;
  VideoSurfaceView videoSurface;
  FloatingActionButton btnUpload;
  FloatingActionButton btnRevert;
  FloatingActionButton btnPlayback;
  View btnSwitchCamera;

  /**
   * Package-visible because CameraPermissionCallback checks it; null whenever the camera is
   * released, including during playback.
   */
  Camera camera;
  private CameraPreview cameraPreview;
  private MediaRecorder recorder;
  /**
   * -1 until openCamera picks a camera; afterwards it keeps the value switchCamera last set.
   */
  private int cameraId = -1;
  /**
   * Absolute path of the current clip in the cache directory; null after a successful delete or a
   * failed recording start.
   */
  private String outputPath;
  private int orientationHint = 0;
  /**
   * -1 means unset; a stop time of -1 while recording makes getRecordingDuration measure against
   * the current time.
   */
  private long recordingStartMillis = -1;
  private long recordingStopMillis = -1;
  private MediaPlayer player;
  /**
   * Set true only after recorder.start() succeeds, and it gates stopRecording.
   */
  private boolean recording;
  private RecordingTicker recordingTicker;
  Handler uiHandler = new Handler();

  /**
   * Posted one second after the record button is pressed, so only a press held that long starts
   * recording; an earlier release removes it.
   */
  private final Runnable hideHelpTask = new Runnable() {
    @Override
    public void run() {
      try {
        hideRecordingHelp();
        startRecording();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_video);
    ButterKnife.bind(this);
    // Kept hidden until startRecording shows it.
    recordingInfo.setVisibility(View.INVISIBLE);
    // Pulses the recording icon between 30% and full opacity every second, reversing forever.
    Animation anim = new AlphaAnimation(0.3f, 1.0f);
    anim.setDuration(1000);
    anim.setStartOffset(0);
    anim.setRepeatMode(Animation.REVERSE);
    anim.setRepeatCount(Animation.INFINITE);
    iconRecording.startAnimation(anim);
  }

  @Override
  protected void onDestroy() {
    releasePlayer();
    deleteOutputFile();
    releaseTicker();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Recording must stop before the camera is released, because stopRecording stops the recorder
    // and locks the camera again.
    stopRecording();
    releaseCamera();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    iconRecording.setVisibility(View.INVISIBLE);
    // Only CAMERA is checked here; RECORD_AUDIO is requested together with it by
    // requestCameraPermissions.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      try {
        setupCameraPreview();
        startCameraPreview();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    } else {
      requestCameraPermissions();
    }
  }

  void clickSurface() {
    playbackPlayPause();
  }

  /**
   * Does nothing before playback exists; the button icon always shows the action the next tap will
   * perform.
   */
  void playbackPlayPause() {
    if (player != null && player.isPlaying()) {
      btnPlayback.setImageResource(R.drawable.ic_action_playback_play);
      player.pause();
    } else if (player != null) {
      player.start();
      btnPlayback.setImageResource(R.drawable.ic_action_playback_pause);
    }
  }

  /**
   * Returns true for every event so the button keeps receiving the release after the press.
   */
  boolean record(View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      uiHandler.postDelayed(hideHelpTask, 1_000);
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      uiHandler.removeCallbacks(hideHelpTask);
      // A release before recording began pops up the help text by scaling it from 0 to full size,
      // but only when it is hidden and the record button is showing.
      if (!recording && startRecordingHelp.getVisibility() == View.INVISIBLE && btnStartRecording.getVisibility() == View.VISIBLE) {
        startRecordingHelp.setScaleX(0);
        startRecordingHelp.setScaleY(0);
        startRecordingHelp.setAlpha(1);
        startRecordingHelp.animate().scaleX(1).scaleY(1)
            .setInterpolator(Interpolators.getInstance().getInterpolator())
            .setDuration(200)
            .withStartAction(new Runnable() {
              @Override
              public void run() {
                startRecordingHelp.setVisibility(View.VISIBLE);
              }
            })
            .start();

      }
      stopRecording();
      // Example: recording starts at press + 1000 ms and the button is released 2500 ms later, so
      // the duration is 2500 and playback is prepared.
      if (getRecordingDuration() >= 1_000) {
        preparePlayback();
      }
    }
    return true;
  }

  void hideRecordingHelp() {
    // The help's visibility becomes INVISIBLE only at the end of this 300 ms animation, and
    // record's pop-up check waits for that state.
    if (startRecordingHelp.getVisibility() == View.VISIBLE) {
      startRecordingHelp.animate().scaleX(0).scaleY(0).alpha(0)
          .setInterpolator(Interpolators.getInstance().getInterpolator())
          .setDuration(300)
          .withEndAction(new Runnable() {
            @Override
            public void run() {
              startRecordingHelp.setVisibility(View.INVISIBLE);
            }
          })
          .start();
    }
  }

  /**
   * Sends the clip path as the "file" argument of the addVideo request, with a progress message.
   */
  void startUpload() {
    HashMap<String, String> args = new HashMap<String, String>();
    args.put("file", outputPath);
    new ApiClient(this).sendRequest("addVideo", args, true, getString(R.string.uploadVideoProgress), new ApiClient.ResponseCallback() {
      @Override
      public void onSuccess(JSONObject response) {
        // A response with a "message" is shown in a dialog and the screen stays open; any other
        // success shows a toast and closes the activity.
        if (response != null && response.has("message")) {
          AppUtils.showMessageDialog(CreateVideoActivity.this, response.optString("message"));
        } else {
          AppUtils.showToast(CreateVideoActivity.this, getString(R.string.videoUploadSuccess));
          finish();
        }
      }

      @Override
      public void onFailure(Object response, Exception e, String message) {
        AppUtils.showToast(CreateVideoActivity.this, message);
      }
    });
  }

  /**
   * Discards the clip and reopens the camera; startCameraPreview also restores the recording
   * controls.
   */
  void revert() {
    releasePlayer();
    deleteOutputFile();
    try {
      setupCameraPreview();
      startCameraPreview();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Toggles cameraId between the FACING_FRONT and FACING_BACK values, used as the camera index,
   * when there is more than one camera; a single camera is opened again.
   * The recorder and old camera must be released before another camera is opened.
   */
  void switchCamera() {
    // During playback the camera has already been released, so switching does nothing.
    if (camera == null) return;

    if (Camera.getNumberOfCameras() > 1 && cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    } else if (Camera.getNumberOfCameras() > 1) {
      cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    try {
      stopPreview();
      releaseRecorder();
      releaseCamera();
      setupCameraPreview();
      startCameraPreview();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Reuses an open camera and the existing preview view, adding the view to cameraSurface only
   * once; after a switch the new camera is handed to the same view.
   */
  final void setupCameraPreview() throws IOException {
    if (camera == null) {
      camera = openCamera();
    }
    if (cameraPreview == null) {
      cameraPreview = new CameraPreview(this, camera);
      cameraSurface.addView(cameraPreview);
    } else {
      cameraPreview.setCamera(camera);
    }
    updateDisplayOrientation();
  }

  /**
   * Expects the camera to be unlocked by startRecording before it is passed to the recorder.
   */
  private void prepareRecorder() throws IOException {
    if (recorder == null) {
      recorder = new MediaRecorder();
    }
    recordingStartMillis = -1;
    recordingStopMillis = -1;
    outputPath = getCacheDir().getAbsolutePath();
    // Each clip gets a new file named from the current millisecond time.
    outputPath += "/video_" + System.currentTimeMillis() + ".mp4";
    recorder.setCamera(camera);
    recorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
    // Sources are set before the profile, which MediaRecorder requires; setProfile fills in
    // format, codecs and size from the profile.
    recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
    recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
    // first supported profile in order of preference
    int[] profiles = {CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_CIF};
    // If no listed profile exists for this camera, no profile is set.
    for (int quality : profiles) {
      if (CamcorderProfile.hasProfile(cameraId, quality)) {
        recorder.setProfile(CamcorderProfile.get(cameraId, quality));
        break;
      }
    }
    recorder.setOutputFile(outputPath);
    // 10000 ms matches the 10_000f divisor in getRecordingProgress, so the progress reaches 1 at
    // this limit.
    recorder.setMaxDuration(10000);
    recorder.setMaxFileSize(10_000_000);
    recorder.setOrientationHint(orientationHint);
    recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
      @Override
      public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
            what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
          stopRecording();
          if (getRecordingDuration() >= 1_000) {
            preparePlayback();
          }
        }
      }
    });
    // A failed prepare releases the recorder and sets it to null, and is rethrown as an IOException.
    try {
      recorder.prepare();
    } catch (IllegalStateException e) {
      releaseRecorder();
      throw new IOException(e);
    } catch (IOException e) {
      releaseRecorder();
      throw e;
    }
  }

  private void preparePlayback() {
    // No clip exists after a failed start or a delete.
    if (outputPath == null) return;
    try {
      // The camera and recorder are released so the player can take over the screen; switchCamera
      // and startRecording then see no camera.
      stopPreview();
      releaseRecorder();
      releaseCamera();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    if (player == null) {
      player = new MediaPlayer();
    }
    btnSwitchCamera.setVisibility(View.INVISIBLE);
    btnRevert.setVisibility(View.VISIBLE);
    btnStartRecording.setVisibility(View.INVISIBLE);
    btnUpload.setVisibility(View.VISIBLE);
    btnPlayback.setVisibility(View.VISIBLE);
    try {
      // Resetting lets a player kept from an earlier clip take a new data source.
      player.reset();
      player.setDataSource(outputPath);
      player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
      player.setDisplay(videoSurface.getHolder());
      player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          // The surface is shown and sized to the clip only once it is prepared, and playback
          // starts at once.
          videoSurface.setVisibility(View.VISIBLE);
          videoSurface.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
          player.start();
          btnPlayback.setImageResource(R.drawable.ic_action_playback_pause);
        }
      });
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
          btnPlayback.setImageResource(R.drawable.ic_action_playback_play);
        }
      });
      player.prepare();
    } catch (Exception ex) {
      ex.printStackTrace();
      Log.e(TAG, "prepareMediaPlayer() failed");
    }
  }

  private void releaseCamera() {
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }

  private void releasePlayer() {
    try {
      if (player != null) {
        player.stop();
        player.release();
        player = null;
      }
    } catch (IllegalStateException ex) {
      ex.printStackTrace();
      Log.e(TAG, "releaseMediaPlayer() failed");
    }
    // The video surface is hidden in every case, even when the player was never created.
    videoSurface.setVisibility(View.INVISIBLE);
  }

  private void releaseRecorder() {
    if (recorder != null) {
      try {
        // Reset before release returns the recorder to its idle state first.
        recorder.reset();   // clear recorder configuration
        recorder.release(); // release the recorder object
        recorder = null;
      } catch (IllegalStateException ex) {
        ex.printStackTrace();
      }
      // Locks the camera again so this process regains it after the recorder used it.
      camera.lock();
    }
  }

  private void requestCameraPermissions() {
    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    // PermissionUtils checks only the first entry, CAMERA; the whole array goes to the callback
    // for the actual request.
    PermissionUtils.checkPermission(this, perms[0], new CameraPermissionCallback(this, perms));
  }

  /**
   * Results are not handled here; when the activity resumes, onResume checks the CAMERA permission
   * again.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }

  /**
   * Example: a back camera with orientation 90 on a display at ROTATION_0 gives (90 - 0 + 360) %
   * 360 = 90. A front camera at 270 with the display at 90 gives (270 + 90) % 360 = 0, mirrored to
   * (360 - 0) % 360 = 0. orientationHint is 270 on the front branch and the preview's orientation
   * on the back branch.
   */
  private void updateDisplayOrientation() {
    if (camera == null) return;
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, cameraInfo);
    int rotation = getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    // Rotation values outside the four Surface constants leave degrees at 0.
    switch (rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }
    int previewOrientation;
    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      previewOrientation = (cameraInfo.orientation + degrees) % 360;
      previewOrientation = (360 - previewOrientation) % 360;  // compensate the mirror
      orientationHint = 270;
    } else {  // back-facing
      previewOrientation = (cameraInfo.orientation - degrees + 360) % 360;
      orientationHint = previewOrientation;
    }
    camera.setDisplayOrientation(previewOrientation);
  }

  /**
   * Does nothing without a camera, for example when openCamera failed.
   */
  final void startCameraPreview() throws IOException {
    if (camera == null) return;
    // Orientation is refreshed before every start, so a display rotated since the last setup is
    // taken into account.
    updateDisplayOrientation();
    camera.setPreviewDisplay(cameraPreview.getHolder());
    camera.startPreview();
    // Puts the controls into the preview state, the opposite of what preparePlayback shows.
    btnSwitchCamera.setVisibility(View.VISIBLE);
    btnRevert.setVisibility(View.INVISIBLE);
    btnStartRecording.setVisibility(View.VISIBLE);
    btnUpload.setVisibility(View.INVISIBLE);
    btnPlayback.setVisibility(View.INVISIBLE);
  }

  private void startRecording() {
    if (camera == null) return;
    try {
      // The preview is stopped and the camera unlocked before prepareRecorder, because
      // MediaRecorder can only use an unlocked camera.
      stopPreview();
      camera.unlock();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    try {
      prepareRecorder();
      recorder.start();
      // The start time is taken after start() succeeds, so setup time is not counted.
      recordingStartMillis = System.currentTimeMillis();
      recordingStopMillis = -1;
      recording = true;
      recordingInfo.setVisibility(View.VISIBLE);
      btnSwitchCamera.setVisibility(View.INVISIBLE);
    } catch (IOException ex) {
      ex.printStackTrace();
      // Back to the preview; the clip that was never recorded is not played back.
      revert();
      // Cleared after revert so preparePlayback returns early for this attempt.
      outputPath = null;
      return;
    }
    // Only one ticker runs at a time; releaseTicker clears the field so the next recording starts
    // a new thread.
    if (recordingTicker == null) {
      recordingTicker = new RecordingTicker();
      new Thread(recordingTicker).start();
    }
  }

  private void stopPreview() throws IOException {
    if (camera == null) return;
    camera.stopPreview();
  }

  private void stopRecording() {
    if (!recording) return;
    // The stop time is taken first so the duration is frozen before the slower teardown.
    recordingStopMillis = System.currentTimeMillis();
    try {
      // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded, such as
      // right after start; it is caught so cleanup still runs.
      recorder.stop();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    releaseRecorder();
    camera.lock();
    recording = false;
    recordingInfo.setVisibility(View.INVISIBLE);
    btnSwitchCamera.setVisibility(View.VISIBLE);
    // Resets the button's progress ring for the next recording.
    btnStartRecording.setProgress(0);
    releaseTicker();
  }

  /**
   * Runs on its own thread and samples the progress every 100 ms; the atomic flag lets the UI
   * thread stop it.
   */
  private class RecordingTicker implements Runnable {
    private AtomicBoolean stopped = new AtomicBoolean(false);

    public void stop() {
      stopped.set(true);
    }

    @Override
    public void run() {
      while (!stopped.get()) {
        // Ends once stopRecording has cleared the recording flag.
        if (!recording) {
          stop();
          break;
        }
        if (recorder != null) {
          float progress = getRecordingProgress();
          btnStartRecording.setProgress(progress);
          btnStartRecording.post(new Runnable() {
            @Override
            public void run() {
              updateRecordingTime();
            }
          });
          // At 10 seconds the loop ends itself and posts stopRecording to the UI thread, where the
          // recorder and views are handled.
          if (progress >= 1) {
            stop();
            btnStartRecording.post(new Runnable() {
              @Override
              public void run() {
                stopRecording();
              }
            });
          }
        } else {
          releaseTicker();
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Formats the duration as a Date in UTC, so no zone offset is added. For example, 4250 ms shows
   * as 00:04.250.
   */
  private void updateRecordingTime() {
    if (recorder != null) {
      SimpleDateFormat format = new SimpleDateFormat("mm:ss.SS", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      recordingTime.setText(format.format(new Date(getRecordingDuration())));
    } else {
      // Shown when no recorder exists.
      recordingTime.setText("0:00.00");
    }
  }


  private void deleteOutputFile() {
    try {
      if (outputPath != null) {
        File f = new File(outputPath);
        if (f.exists()) {
          // outputPath is cleared only when the delete succeeds, so a failed delete keeps the
          // path.
          if (f.delete()) {
            outputPath = null;
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private float getRecordingProgress() {
    // Example: 2500 ms gives 0.25; at 10000 ms it reaches 1.0, the point where RecordingTicker
    // stops recording.
    return getRecordingDuration() / 10_000f;
  }

  private long getRecordingDuration() {
    // Example: start 1000, stop 3500 gives 2500; while recording, the stop time is -1 and the
    // current time is used instead.
    return (recordingStopMillis == -1 ? System.currentTimeMillis() : recordingStopMillis) - recordingStartMillis;
  }

  /**
   * Only signals the ticker's loop to end; the thread finishes after its current sleep.
   */
  public void releaseTicker() {
    if (recordingTicker != null) {
      recordingTicker.stop();
      recordingTicker = null;
    }
  }

  /**
   * Defaults to the FACING_FRONT value as the camera index when more than one camera exists, and
   * to the FACING_BACK value (0) when there is one. Auto focus is set only if supported. On
   * failure it shows a Snackbar and returns null.
   */
  public Camera openCamera() {
    // The camera index is chosen only on the first call, so later calls keep a value set by
    // switchCamera.
    if (cameraId == -1 && Camera.getNumberOfCameras() > 0) {
      cameraId = Camera.getNumberOfCameras() > 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }
    Camera c = null;
    try {
      c = Camera.open(cameraId); // attempt to get a Camera instance
      Camera.Parameters params = c.getParameters();
      if (params.getSupportedFocusModes().contains(
          Camera.Parameters.FOCUS_MODE_AUTO)) {
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      }
      c.setParameters(params);
    } catch (Exception ex) {
      ex.printStackTrace();
      Snackbar.make(findViewById(R.id.layout), "Camera is not available", Snackbar.LENGTH_SHORT).show();
    }
    return c; // returns null if camera is unavailable
  }

}
