/*
 * Connects OffencesActivity's view fields and click handlers to the inflated activity_offences
 * layout when ButterKnife.bind(this) runs. Every lookup is required, so a missing id or a view of
 * another type stops binding with an exception that names the field. The submit, terms and
 * blockAction views forward their clicks to the activity methods of the same names.
 */
package com.daltaren.dating;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.support.design.chip.ChipGroup;

public class OffencesActivity_ViewBinding implements Unbinder {

  /**
   * Assigns the activity's package-private fields directly, which works because this class is in
   * the same package.
   */
  public OffencesActivity_ViewBinding(final OffencesActivity target, View source) {

    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.usernameField = Utils.findRequiredViewAsType(source, R.id.username, "field 'usernameField'", TextView.class);
    target.checkBlock = Utils.findRequiredViewAsType(source, R.id.checkBlock, "field 'checkBlock'", CheckBox.class);
    target.offenceGroup1 = Utils.findRequiredViewAsType(source, R.id.offenceGroup1, "field 'offenceGroup1'", ChipGroup.class);
    target.offenceDetails1 = Utils.findRequiredViewAsType(source, R.id.offenceDetails1, "field 'offenceDetails1'", LinearLayout.class);
    target.offenceDetails2 = Utils.findRequiredViewAsType(source, R.id.offenceDetails2, "field 'offenceDetails2'", LinearLayout.class);
    target.offenceGroupDetails5 = Utils.findRequiredViewAsType(source, R.id.offenceGroupDetails5, "field 'offenceGroupDetails5'", ChipGroup.class);
    target.offenceGroupDetails8 = Utils.findRequiredViewAsType(source, R.id.offenceGroupDetails8, "field 'offenceGroupDetails8'", ChipGroup.class);
    target.specifyContent = Utils.findRequiredViewAsType(source, R.id.specifyContent, "field 'specifyContent'", ChipGroup.class);
    target.finalize = Utils.findRequiredViewAsType(source, R.id.finalize, "field 'finalize'", LinearLayout.class);
    target.blockUser = Utils.findRequiredViewAsType(source, R.id.blockUser, "field 'blockUser'", LinearLayout.class);
    target.desc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'desc'", TextView.class);

    View view = Utils.findRequiredView(source, R.id.submit, "method 'submit'");
    // The debouncing listener ignores a click that arrives before the previous one has been
    // handled, so a quick double tap sends only one report.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submit();
      }
    });

    view = Utils.findRequiredView(source, R.id.terms, "method 'terms'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.terms();
      }
    });

    view = Utils.findRequiredView(source, R.id.blockAction, "method 'blockAction'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.blockAction();
      }
    });
  }

  @Override
  public void unbind() {

  }
}
