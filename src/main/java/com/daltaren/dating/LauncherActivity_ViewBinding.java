package com.daltaren.dating;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.login.widget.LoginButton;

public class LauncherActivity_ViewBinding implements Unbinder {
  private LauncherActivity target;

  private View viewUsernameView;

  private View viewPasswordView;

  private View viewUseClassicLogin;

  private View viewButtonSmartLogin;

  private View viewHelp;

  private View viewLoginWithAnotherUser;

  private View viewRecover;

  private View viewSignIn;

  private View viewSignUp;

  @UiThread
  public LauncherActivity_ViewBinding(LauncherActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LauncherActivity_ViewBinding(final LauncherActivity target, View source) {
    this.target = target;

    View view;
    target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", ImageView.class);
    target.fbAuthButton = Utils.findRequiredViewAsType(source, R.id.fbAuthButton, "field 'fbAuthButton'", LoginButton.class);
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.profileImage, "field 'profileImage'", ImageView.class);
    target.scrollViewInner = Utils.findRequiredView(source, R.id.scrollViewInner, "field 'scrollViewInner'");
    target.mainSignIn = Utils.findRequiredView(source, R.id.mainSignIn, "field 'mainSignIn'");
    target.mainSmartSignIn = Utils.findRequiredView(source, R.id.mainSmartSignIn, "field 'mainSmartSignIn'");
    target.mainFacebookSignIn = Utils.findRequiredView(source, R.id.mainFacebookSignIn, "field 'mainFacebookSignIn'");
    view = Utils.findRequiredView(source, R.id.usernameView, "field 'usernameView' and method 'usernameFocusChange'");
    target.usernameView = Utils.castView(view, R.id.usernameView, "field 'usernameView'", TextView.class);
    viewUsernameView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.usernameFocusChange(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.passwordView, "field 'passwordView' and method 'passwordFocusChange'");
    target.passwordView = Utils.castView(view, R.id.passwordView, "field 'passwordView'", TextView.class);
    viewPasswordView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.passwordFocusChange(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.useClassicLogin, "field 'useClassicLogin' and method 'useClassicLogin'");
    target.useClassicLogin = Utils.castView(view, R.id.useClassicLogin, "field 'useClassicLogin'", TextView.class);
    viewUseClassicLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.useClassicLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonSmartLogin, "field 'buttonSmartLogin' and method 'buttonSmartLogin'");
    target.buttonSmartLogin = Utils.castView(view, R.id.buttonSmartLogin, "field 'buttonSmartLogin'", Button.class);
    viewButtonSmartLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonSmartLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.help, "method 'help'");
    viewHelp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.help();
      }
    });
    view = Utils.findRequiredView(source, R.id.loginWithAnotherUser, "method 'loginWithAnotherUser'");
    viewLoginWithAnotherUser = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginWithAnotherUser();
      }
    });
    view = Utils.findRequiredView(source, R.id.recover, "method 'recover'");
    viewRecover = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.recover();
      }
    });
    view = Utils.findRequiredView(source, R.id.signIn, "method 'signIn'");
    viewSignIn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.signUp, "method 'signUp'");
    viewSignUp = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signUp();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LauncherActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.background = null;
    target.fbAuthButton = null;
    target.profileImage = null;
    target.scrollViewInner = null;
    target.mainSignIn = null;
    target.mainSmartSignIn = null;
    target.mainFacebookSignIn = null;
    target.usernameView = null;
    target.passwordView = null;
    target.useClassicLogin = null;
    target.buttonSmartLogin = null;

    viewUsernameView.setOnFocusChangeListener(null);
    viewUsernameView = null;
    viewPasswordView.setOnFocusChangeListener(null);
    viewPasswordView = null;
    viewUseClassicLogin.setOnClickListener(null);
    viewUseClassicLogin = null;
    viewButtonSmartLogin.setOnClickListener(null);
    viewButtonSmartLogin = null;
    viewHelp.setOnClickListener(null);
    viewHelp = null;
    viewLoginWithAnotherUser.setOnClickListener(null);
    viewLoginWithAnotherUser = null;
    viewRecover.setOnClickListener(null);
    viewRecover = null;
    viewSignIn.setOnClickListener(null);
    viewSignIn = null;
    viewSignUp.setOnClickListener(null);
    viewSignUp = null;
  }
}
