/*
 * Adds a debounced click handler on the terms view that calls showTerms(). The superclass
 * constructor binds the shared sign-up views first.
 */
package com.daltaren.dating;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SimpleSignUp_ViewBinding extends CoreSimpleSignUp_ViewBinding {
  public SimpleSignUp_ViewBinding(final SimpleSignUp target, View source) {
    super(target, source);

    View view;
    view = Utils.findRequiredView(source, R.id.terms, "method 'showTerms'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showTerms();
      }
    });
  }
}
