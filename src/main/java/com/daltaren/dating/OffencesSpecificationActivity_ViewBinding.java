/*
 * Binds OffencesSpecificationActivity's views from activity_offences_specification when
 * ButterKnife.bind(this) runs. Each lookup is required, so a missing id or a view of another type
 * makes binding fail with an exception that names the field. The submit view is stored as the
 * field that the selection callbacks enable and disable, and is also given a click handler that
 * calls the activity's submit.
 */
package com.daltaren.dating;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OffencesSpecificationActivity_ViewBinding implements Unbinder {

  public OffencesSpecificationActivity_ViewBinding(final OffencesSpecificationActivity target, View source) {

    target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.specifyPictures = Utils.findRequiredViewAsType(source, R.id.specifyPictures, "field 'specifyPictures'", LinearLayout.class);
    target.picturesGrid = Utils.findRequiredViewAsType(source, R.id.picturesGrid, "field 'picturesGrid'", GridView.class);
    target.specifyMessages = Utils.findRequiredViewAsType(source, R.id.specifyMessages, "field 'specifyMessages'", LinearLayout.class);
    target.chatRecyclerView = Utils.findRequiredViewAsType(source, R.id.chatRecyclerView, "field 'chatRecyclerView'", RecyclerView.class);

    // One lookup serves both the field and the click handler; castView then checks that the view
    // is an AppCompatButton before assigning it.
    View view = Utils.findRequiredView(source, R.id.submit, "field 'submit' and method 'submit'");
    target.submit = Utils.castView(view, R.id.submit, "field 'submit'", AppCompatButton.class);
    // Debouncing keeps a double tap from calling submit twice before the screen closes.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submit();
      }
    });
  }

  @Override
  public void unbind() {

  }
}
