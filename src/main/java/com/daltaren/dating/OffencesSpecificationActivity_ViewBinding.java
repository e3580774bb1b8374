package com.daltaren.dating;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * ButterKnife.bind finds this class by the name OffencesSpecificationActivity_ViewBinding and
 * fills the fields below.
 */
public class OffencesSpecificationActivity_ViewBinding implements Unbinder {

  public OffencesSpecificationActivity_ViewBinding(final OffencesSpecificationActivity target, View source) {

    target.progress = Utils.c(source, R.id.progress, "field 'progress'", ProgressBar.class);
    target.specifyPictures = Utils.c(source, R.id.specifyPictures, "field 'specifyPictures'", LinearLayout.class);
    target.picturesGrid = Utils.c(source, R.id.picturesGrid, "field 'picturesGrid'", GridView.class);
    target.specifyMessages = Utils.c(source, R.id.specifyMessages, "field 'specifyMessages'", LinearLayout.class);
    target.chatRecyclerView = Utils.c(source, R.id.chatRecyclerView, "field 'chatRecyclerView'", RecyclerView.class);

    // One required lookup serves both the submit field and its click handler; a layout without
    // R.id.submit makes binding throw.
    View view = Utils.findRequiredView(source, R.id.submit, "field 'submit' and method 'submit'");
    target.submit = Utils.a(view, R.id.submit, "field 'submit'", AppCompatButton.class);
    // Repeat taps before the next frame are dropped by DebouncingOnClickListener.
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
