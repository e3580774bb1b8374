package com.daltaren.dating;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RegisterActivity_ViewBinding implements Unbinder {
  private RegisterActivity target;

  private View viewBtnRequestLocationPermission;

  private View viewGoogleSignIn;

  private View viewLoginWithoutGoogle;

  private View viewSubmit;

  @UiThread
  public RegisterActivity_ViewBinding(RegisterActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
    this.target = target;

    View view;
    target.usernameStatus = Utils.findRequiredViewAsType(source, R.id.usernameStatus, "field 'usernameStatus'", TextView.class);
    target.verifiedMail = Utils.findRequiredViewAsType(source, R.id.verifiedMail, "field 'verifiedMail'", TextView.class);
    target.verifiedMailArea = Utils.findRequiredViewAsType(source, R.id.verifiedMailArea, "field 'verifiedMailArea'", LinearLayout.class);
    target.enterEmailArea = Utils.findRequiredViewAsType(source, R.id.enterEmailArea, "field 'enterEmailArea'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnRequestLocationPermission, "field 'btnRequestLocationPermission' and method 'requestLocationPermission'");
    target.btnRequestLocationPermission = Utils.castView(view, R.id.btnRequestLocationPermission, "field 'btnRequestLocationPermission'", ImageView.class);
    viewBtnRequestLocationPermission = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestLocationPermission();
      }
    });
    view = Utils.findRequiredView(source, R.id.googleSignIn, "method 'googleSignIn'");
    viewGoogleSignIn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.googleSignIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.loginWithoutGoogle, "method 'loginWithoutGoogle'");
    viewLoginWithoutGoogle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginWithoutGoogle();
      }
    });
    view = Utils.findRequiredView(source, R.id.submit, "method 'submit'");
    viewSubmit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RegisterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.usernameStatus = null;
    target.verifiedMail = null;
    target.verifiedMailArea = null;
    target.enterEmailArea = null;
    target.btnRequestLocationPermission = null;

    viewBtnRequestLocationPermission.setOnClickListener(null);
    viewBtnRequestLocationPermission = null;
    viewGoogleSignIn.setOnClickListener(null);
    viewGoogleSignIn = null;
    viewLoginWithoutGoogle.setOnClickListener(null);
    viewLoginWithoutGoogle = null;
    viewSubmit.setOnClickListener(null);
    viewSubmit = null;
  }
}
