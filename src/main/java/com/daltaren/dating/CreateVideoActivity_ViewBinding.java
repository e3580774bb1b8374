/*
 * Wires CreateVideoActivity's layout to its fields and handlers. Each required view is looked up
 * by id in the source view, cast to the field's type and stored on the target, and its listener is
 * attached to call a target method. The record button gets a raw touch listener, so record sees
 * both press and release. The other handlers use debounced clicks, and a click on the root layout
 * hides the recording help. Every field must be filled before the activity uses it, so binding has
 * to run after setContentView, as onCreate does.
 */
package com.daltaren.dating;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltaren.dating.views.RecordingButtonView;
import com.daltaren.dating.views.VideoSurfaceView;
import com.github.clans.fab.FloatingActionButton;

public class CreateVideoActivity_ViewBinding implements Unbinder {

  /**
   * The touch listener never calls performClick, which the lint suppression covers.
   */
  @SuppressLint("ClickableViewAccessibility")
  public CreateVideoActivity_ViewBinding(final CreateVideoActivity target, View source) {
    target.iconRecording = Utils.findRequiredViewAsType(source, R.id.iconRecoding, "field 'iconRecording'", ImageView.class);
    target.recordingInfo = Utils.findRequiredView(source, R.id.recordingInfo, "field 'recordingInfo'");
    target.recordingTime = Utils.findRequiredViewAsType(source, R.id.textRecordingTime, "field 'recordingTime'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btnStartRecording, "field 'btnStartRecording' and method 'record'");
    target.btnStartRecording = Utils.castView(view, R.id.btnStartRecording, "field 'btnStartRecording'", RecordingButtonView.class);
    // Forwards every touch event unfiltered; record returns true so the release still arrives
    // after the press.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.record(v, event);
      }
    });
    target.startRecordingHelp = Utils.findRequiredViewAsType(source, R.id.startRecordingHelp, "field 'startRecordingHelp'", TextView.class);
    target.cameraSurface = Utils.findRequiredViewAsType(source, R.id.cameraSurface, "field 'cameraSurface'", FrameLayout.class);
    // Tapping the playback surface toggles play and pause.
    view = Utils.findRequiredView(source, R.id.videoSurface, "field 'videoSurface' and method 'clickSurface'");
    target.videoSurface = Utils.castView(view, R.id.videoSurface, "field 'videoSurface'", VideoSurfaceView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSurface();
      }
    });
    view = Utils.findRequiredView(source, R.id.upload, "field 'btnUpload' and method 'startUpload'");
    target.btnUpload = Utils.castView(view, R.id.upload, "field 'btnUpload'", FloatingActionButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startUpload();
      }
    });
    view = Utils.findRequiredView(source, R.id.revert, "field 'btnRevert' and method 'revert'");
    target.btnRevert = Utils.castView(view, R.id.revert, "field 'btnRevert'", FloatingActionButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.revert();
      }
    });
    view = Utils.findRequiredView(source, R.id.playback, "field 'btnPlayback' and method 'playbackPlayPause'");
    target.btnPlayback = Utils.castView(view, R.id.playback, "field 'btnPlayback'", FloatingActionButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.playbackPlayPause();
      }
    });
    view = Utils.findRequiredView(source, R.id.switchCamera, "field 'btnSwitchCamera' and method 'switchCamera'");
    // Kept as a plain View, because only its visibility and clicks are used.
    target.btnSwitchCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchCamera();
      }
    });
    // The root layout is bound only for its click handler; no field receives it.
    view = Utils.findRequiredView(source, R.id.layout, "method 'hideRecordingHelp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.hideRecordingHelp();
      }
    });
  }

  /**
   * Nothing is cleared, so the target keeps its view references.
   */
  @Override
  public void unbind() {
  }

}
