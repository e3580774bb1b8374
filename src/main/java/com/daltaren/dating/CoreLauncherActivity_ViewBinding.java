/*
 * Connects the launcher layout to CoreLauncherActivity. Each id is looked up under source and
 * stored in the matching package-private field. The clickable views get listeners that call
 * signIn, recover, help, loginWithAnotherUser or loginWithUsername. It must run after the layout
 * is set, as ButterKnife.bind does in onCreate. A missing id or wrong view type throws, and the
 * message names the field or method.
 */
package com.daltaren.dating;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CoreLauncherActivity_ViewBinding implements Unbinder {
  public CoreLauncherActivity_ViewBinding(final CoreLauncherActivity activity, View source) {
    activity.usernameSignInSection = Utils.findRequiredView(source, R.id.usernameSignInSection, "field 'usernameSignInSection'");
    activity.profileImageSection = Utils.findRequiredView(source, R.id.profileImageSection, "field 'profileImageSection'");
    activity.profileImage = Utils.findRequiredViewAsType(source, R.id.profileImage, "field 'profileImage'", ImageView.class);
    activity.lastUsedUsername = Utils.findRequiredViewAsType(source, R.id.lastUsedUsername, "field 'lastUsedUsername'", TextView.class);
    activity.usernameView = Utils.findRequiredViewAsType(source, R.id.username, "field 'usernameView'", TextView.class);
    activity.passwordView = Utils.findRequiredViewAsType(source, R.id.password, "field 'passwordView'", TextView.class);
    // This view is both a field and a click target, so it is found once, cast to TextView and
    // given its listener.
    View view = Utils.findRequiredView(source, R.id.loginWithAnotherUser, "field 'loginWithAnotherUser' and method 'loginWithAnotherUser'");
    activity.loginWithAnotherUser = Utils.castView(view, R.id.loginWithAnotherUser, "field 'loginWithAnotherUser'", TextView.class);
    // DebouncingOnClickListener ignores further clicks until the current one is handled, so a
    // double tap calls the method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.loginWithAnotherUser();
      }
    });
    view = Utils.findRequiredView(source, R.id.loginWithUsername, "field 'loginWithUsername' and method 'loginWithUsername'");
    activity.loginWithUsername = Utils.castView(view, R.id.loginWithUsername, "field 'loginWithUsername'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.loginWithUsername();
      }
    });
    activity.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", ImageView.class);
    // Views that need only a click handler are not stored in fields.
    Utils.findRequiredView(source, R.id.buttonSignIn, "method 'signIn'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.signIn();
      }
    });
    Utils.findRequiredView(source, R.id.recover, "method 'recover'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.recover();
      }
    });
    Utils.findRequiredView(source, R.id.help, "method 'help'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.help();
      }
    });
  }

  /**
   * Clears nothing: fields and listeners stay set after unbind.
   */
  @Override
  public void unbind() {
  }
}
