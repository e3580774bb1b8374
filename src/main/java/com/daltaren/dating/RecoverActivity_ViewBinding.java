package com.daltaren.dating;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the mail field and routes the submit button to target.submit(). The debouncing listener
 * ignores rapid repeat taps.
 */
public class RecoverActivity_ViewBinding implements Unbinder {
  public RecoverActivity_ViewBinding(final RecoverActivity target, View source) {
    target.mail = Utils.c(source, R.id.mail, "field 'mail'", EditText.class);
    View view;
    view = Utils.a(source, R.id.submit, "method 'submit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });
  }
}
