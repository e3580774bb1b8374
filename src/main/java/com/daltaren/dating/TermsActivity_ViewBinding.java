/*
 * Binds TermsActivity's WebView field and sends debounced clicks on the accept action to
 * target.accept(). unbind clears the WebView field and removes the click listener, and it throws
 * IllegalStateException if it is called a second time.
 */
package com.daltaren.dating;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TermsActivity_ViewBinding implements Unbinder {
  private TermsActivity target;

  private View viewActionAccept;

  public TermsActivity_ViewBinding(final TermsActivity target, View source) {
    this.target = target;
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.action_accept, "method 'accept'");
    viewActionAccept = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.accept();
      }
    });
  }

  @Override
  public void unbind() {
    TermsActivity target = this.target;
    // target is cleared before the views, so a repeated unbind fails here and does not touch
    // fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;

    viewActionAccept.setOnClickListener(null);
    viewActionAccept = null;
  }
}
