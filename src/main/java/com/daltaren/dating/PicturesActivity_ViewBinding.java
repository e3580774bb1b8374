/*
 * Connects PicturesActivity to its layout: it looks up the grid, the empty placeholder and the
 * floating add menu by id and stores them in the activity's fields. It also routes taps on the
 * gallery and camera buttons to addFromGallery and addFromCamera. unbind reverses every step,
 * after which the activity's view fields are null, and it may run only once.
 */
package com.daltaren.dating;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.GridView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionMenu;

public class PicturesActivity_ViewBinding<T extends PicturesActivity> implements Unbinder {
  protected T target;

  private View galleryButton;
  private View cameraButton;

  @UiThread
  public PicturesActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Each lookup is required, so a layout missing one of these ids fails here instead of leaving
    // the activity with a null view.
    target.gridView = Utils.findRequiredViewAsType(source, R.id.gridView, "field 'gridView'", GridView.class);
    target.emptyView = Utils.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
    target.actionAdd = Utils.findRequiredViewAsType(source, R.id.action_add, "field 'actionAdd'", FloatingActionMenu.class);

    // The gallery button's listener calls the activity's addFromGallery, which records the gallery
    // action and shows the terms dialog.
    galleryButton = Utils.findRequiredView(source, R.id.action_add_from_gallery, "method 'addFromGallery'");
    galleryButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addFromGallery();
      }
    });

    // The camera button is wired the same way to addFromCamera.
    cameraButton = Utils.findRequiredView(source, R.id.action_add_from_camera, "method 'addFromCamera'");
    cameraButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addFromCamera();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the target was already cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.gridView = null;
    target.emptyView = null;
    target.actionAdd = null;

    // Removing both listeners means neither button keeps a reference back to the activity.
    galleryButton.setOnClickListener(null);
    galleryButton = null;
    cameraButton.setOnClickListener(null);
    cameraButton = null;

    this.target = null;
  }
}
