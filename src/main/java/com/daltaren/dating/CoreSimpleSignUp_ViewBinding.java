/*
 * Connects views in the sign-up layout to CoreSimpleSignUp's fields and click handlers. The
 * constructor finds each required view by id, casts it, assigns background, viewFlipper,
 * dayOfBirthValue, emailValue and btnSubmit, and attaches debounced click listeners to submit,
 * both gender buttons, the birthday container and terms.
 */
package com.daltaren.dating;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import android.support.v7.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CoreSimpleSignUp_ViewBinding implements Unbinder {
  public CoreSimpleSignUp_ViewBinding(final CoreSimpleSignUp target, View source) {
    target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", ImageView.class);
    target.viewFlipper = Utils.findRequiredViewAsType(source, R.id.viewFlipper, "field 'viewFlipper'", ViewFlipper.class);
    target.dayOfBirthValue = Utils.findRequiredViewAsType(source, R.id.dateofbirth_value, "field 'dayOfBirthValue'", TextView.class);
    target.emailValue = Utils.findRequiredViewAsType(source, R.id.email_value, "field 'emailValue'", TextView.class);
    View view;
    // The submit view is both the btnSubmit field and the click target, and it passes itself into
    // submit, which disables it.
    view = Utils.findRequiredView(source, R.id.submit, "field 'btnSubmit' and method 'submit'");
    target.btnSubmit = Utils.castView(view, R.id.submit, "field 'btnSubmit'", AppCompatButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submit(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.gender_male, "method 'selectMale'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectMale();
      }
    });
    view = Utils.findRequiredView(source, R.id.gender_female, "method 'selectFemale'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectFemale();
      }
    });
    view = Utils.findRequiredView(source, R.id.container_dateofbirth, "method 'selectDayOfBirth'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectDayOfBirth();
      }
    });
    view = Utils.findRequiredView(source, R.id.terms, "method 'showTerms'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showTerms();
      }
    });
  }

  /**
   * Does nothing, so the target keeps its view references and listeners.
   */
  @Override
  public void unbind() {
  }
}
