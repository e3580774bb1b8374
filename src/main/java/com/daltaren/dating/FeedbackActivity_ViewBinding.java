/*
 * Sends debounced clicks on FeedbackActivity's submit view to its submit method, passing the
 * clicked view; no fields are bound.
 */
package com.daltaren.dating;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class FeedbackActivity_ViewBinding implements Unbinder {

  public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
    View view;
    view = Utils.findRequiredView(source, R.id.submit, "method 'submit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submit(v);
      }
    });
  }

  @Override
  public void unbind() {
  }

}
