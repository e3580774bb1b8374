package com.daltaren.dating;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TermsActivity_ViewBinding implements Unbinder {
  public TermsActivity_ViewBinding(final TermsActivity target, View source) {
    // Binds webView and routes action_accept to accept(). Both views must be present in the
    // inflated layout.
    target.webView = Utils.c(source, R.id.webView, "field 'webView'", WebView.class);
    View view;
    view = Utils.a(source, R.id.action_accept, "method 'accept'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.accept();
      }
    });
  }
}
