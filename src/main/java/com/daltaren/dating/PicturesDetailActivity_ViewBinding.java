/*
 * Connects PicturesDetailActivity's annotated fields and click methods to views found under a
 * source view. The constructor fills the target's four view fields and wires the four
 * floating-menu buttons to actionDelete, actionRotateLeft, actionRotateRight and actionSetProfile,
 * keeping each button so its listener can be detached later. unbind reverses this and may run only
 * once: it clears the target's fields, removes the listeners and drops the target.
 */
package com.daltaren.dating;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionMenu;

public class PicturesDetailActivity_ViewBinding<T extends PicturesDetailActivity> implements Unbinder {
  protected T target;

  private View deleteView;
  private View rotateLeftView;
  private View rotateRightView;
  private View setProfileView;

  /**
   * Every lookup is required: a missing id or a wrong view type makes Utils throw, and the quoted
   * string names the field or method in that error.
   */
  @UiThread
  public PicturesDetailActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.actionMenu = Utils.findRequiredViewAsType(source, R.id.multiple_actions, "field 'actionMenu'", FloatingActionMenu.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.isProfilePicView = Utils.findRequiredViewAsType(source, R.id.isProfilePic, "field 'isProfilePicView'", ImageView.class);
    target.isVerifiedView = Utils.findRequiredViewAsType(source, R.id.isVerified, "field 'isVerifiedView'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.action_delete, "method 'actionDelete'");
    deleteView = view;
    // DebouncingOnClickListener ignores clicks that follow too closely on one already handled, so
    // a quick double tap does not send two requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.actionDelete();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_rotate_left, "method 'actionRotateLeft'");
    rotateLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.actionRotateLeft();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_rotate_right, "method 'actionRotateRight'");
    rotateRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.actionRotateRight();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_set_profile, "method 'actionSetProfile'");
    setProfileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.actionSetProfile();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one nulls target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.actionMenu = null;
    target.imageView = null;
    target.isProfilePicView = null;
    target.isVerifiedView = null;

    // Listeners are removed before the button references are dropped so the views no longer call
    // back into the activity.
    deleteView.setOnClickListener(null);
    deleteView = null;
    rotateLeftView.setOnClickListener(null);
    rotateLeftView = null;
    rotateRightView.setOnClickListener(null);
    rotateRightView = null;
    setProfileView.setOnClickListener(null);
    setProfileView = null;

    this.target = null;
  }
}
