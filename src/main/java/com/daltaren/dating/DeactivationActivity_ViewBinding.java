/*
 * Connects DeactivationActivity's layout to its code: the reasons group is stored on the target
 * and submit clicks are forwarded.
 */
package com.daltaren.dating;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DeactivationActivity_ViewBinding implements Unbinder {

  /**
   * Binds the reasons radio group and routes the submit button's debounced click to
   * confirmDeactivation().
   */
  public DeactivationActivity_ViewBinding(final DeactivationActivity target, View source) {
    target.reasonsGroup = Utils.findRequiredViewAsType(source, R.id.reasons, "field 'reasonsGroup'", RadioGroup.class);
    View view;
    view = Utils.findRequiredView(source, R.id.submit, "method 'confirmDeactivation'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.confirmDeactivation();
      }
    });
  }

  /**
   * Leaves the field and listener in place; there is nothing to undo.
   */
  @Override
  public void unbind() {
  }

}
