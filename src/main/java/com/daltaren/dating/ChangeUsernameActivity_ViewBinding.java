/*
 * Connects the submit button in a ChangeUsernameActivity layout to its submit() method for
 * ButterKnife.bind. unbind() removes that listener and clears the target, so any later call to
 * unbind throws.
 */
package com.daltaren.dating;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ChangeUsernameActivity_ViewBinding<T extends ChangeUsernameActivity> implements Unbinder {
  protected T target;

  private View viewSubmit;

  @UiThread
  public ChangeUsernameActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.submit, "method 'submit'");
    viewSubmit = view;
    // A debouncing listener drops rapid repeat clicks, so a double tap does not call submit twice
    // in a row.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });

  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is null only after a previous unbind, so this guard turns a second unbind into an
    // error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    viewSubmit.setOnClickListener(null);
    viewSubmit = null;

    this.target = null;
  }
}
