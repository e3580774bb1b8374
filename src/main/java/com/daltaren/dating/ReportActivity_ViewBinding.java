/*
 * Connects ReportActivity's annotated fields and click handlers to views under a given root. The
 * constructor looks up the three fields and sets click listeners that call submit, terms and
 * block, keeping each clicked view so unbind can detach it later. Required lookups throw during
 * construction when the layout lacks one of these ids. unbind clears the fields, the listeners and
 * the target, and a second call throws IllegalStateException.
 */
package com.daltaren.dating;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ReportActivity_ViewBinding<T extends ReportActivity> implements Unbinder {
  protected T target;

  private View viewSubmit;

  private View viewTerms;

  private View viewBlock;

  @UiThread
  public ReportActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.usernameField = Utils.findRequiredViewAsType(source, R.id.username, "field 'usernameField'", TextView.class);
    target.reasonsRadioGroup = Utils.findRequiredViewAsType(source, R.id.reasons, "field 'reasonsRadioGroup'", RadioGroup.class);
    target.checkBlock = Utils.findRequiredViewAsType(source, R.id.checkBlock, "field 'checkBlock'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.submit, "method 'submit'");
    viewSubmit = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap on submit calls it
    // once rather than sending two reports.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submit();
      }
    });
    view = Utils.findRequiredView(source, R.id.terms, "method 'terms'");
    viewTerms = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.terms();
      }
    });
    view = Utils.findRequiredView(source, R.id.block, "method 'block'");
    viewBlock = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.block();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The target is nulled at the end of unbind, so this check is what rejects a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.usernameField = null;
    target.reasonsRadioGroup = null;
    target.checkBlock = null;

    // Removing the listeners stops the views from keeping the activity reachable through these
    // click handlers.
    viewSubmit.setOnClickListener(null);
    viewSubmit = null;
    viewTerms.setOnClickListener(null);
    viewTerms = null;
    viewBlock.setOnClickListener(null);
    viewBlock = null;

    this.target = null;
  }
}
