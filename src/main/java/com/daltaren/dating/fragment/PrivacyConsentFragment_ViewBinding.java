/*
 * Wires PrivacyConsentFragment's views to the fragment: the text and pay fields are assigned, and
 * the pay, accept, decline and privacy views each call the method of the same name when clicked.
 * Clicks go through ButterKnife's debouncing listener, so rapid repeated taps do not all fire.
 * unbind does nothing, so the fields and listeners stay in place.
 */
package com.daltaren.dating.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltaren.dating.R;

public class PrivacyConsentFragment_ViewBinding implements Unbinder {
  public PrivacyConsentFragment_ViewBinding(final PrivacyConsentFragment target, View source) {
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    View view;
    // The pay view is both a field and a click target, so it is found once, then cast to TextView
    // for the field.
    view = Utils.findRequiredView(source, R.id.pay, "field 'pay' and method 'pay'");
    target.pay = Utils.castView(view, R.id.pay, "field 'pay'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.pay();
      }
    });
    view = Utils.findRequiredView(source, R.id.accept, "method 'accept'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.accept();
      }
    });
    view = Utils.findRequiredView(source, R.id.decline, "method 'decline'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.decline();
      }
    });
    // The privacy view is a click target only and is not stored on the fragment.
    view = Utils.findRequiredView(source, R.id.privacy, "method 'privacy'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.privacy();
      }
    });
  }

  @Override
  public void unbind() {
  }
}
