/*
 * Assigns selectedCityField and wires the submit view to ChangeCityActivity.submit through a
 * debouncing click listener; unbind clears both the field and the listener.
 */
package com.daltaren.dating;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ChangeCityActivity_ViewBinding<T extends ChangeCityActivity> implements Unbinder {
  protected T target;

  private View submitView;

  @UiThread
  public ChangeCityActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Both lookups throw if the layout lacks the view, and this one also checks that the view is
    // an EditText.
    target.selectedCityField = Utils.findRequiredViewAsType(source, R.id.selectedCity, "field 'selectedCityField'", EditText.class);
    view = Utils.findRequiredView(source, R.id.submit, "method 'submit'");
    submitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submit();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind may run only once, because the first call clears the target that this check reads.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.selectedCityField = null;

    submitView.setOnClickListener(null);
    submitView = null;

    this.target = null;
  }
}
