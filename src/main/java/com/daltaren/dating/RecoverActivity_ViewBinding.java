/*
 * Binds RecoverActivity's email field and submit button from its layout, and sends submit clicks
 * through a debouncing listener to target.submit(). unbind clears both references and the
 * listener. Because target is set to null first, a second call throws IllegalStateException.
 */
package com.daltaren.dating;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RecoverActivity_ViewBinding implements Unbinder {
  private RecoverActivity target;

  private View viewSubmit;

  public RecoverActivity_ViewBinding(final RecoverActivity target, View source) {
    this.target = target;
    target.mail = Utils.findRequiredViewAsType(source, R.id.mail, "field 'mail'", EditText.class);
    View view;
    // The button is kept in a field so that unbind can remove its click listener later.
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
  public void unbind() {
    RecoverActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mail = null;

    viewSubmit.setOnClickListener(null);
    viewSubmit = null;
  }
}
