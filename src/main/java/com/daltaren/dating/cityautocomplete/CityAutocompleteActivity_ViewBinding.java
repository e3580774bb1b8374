/*
 * Connects CityAutocompleteActivity to its layout. Four views are stored in the activity's fields,
 * and three clickable views call clearTerm, clickBackground and onBack. unbind reverses this and
 * may run only once.
 */
package com.daltaren.dating.cityautocomplete;

import android.view.View;
import android.widget.EditText;

import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltaren.dating.R;

public class CityAutocompleteActivity_ViewBinding implements Unbinder {
  private CityAutocompleteActivity target;

  private View viewClear;

  private View viewBackground;

  private View viewBackIcon;

  /**
   * Every lookup is required, so a layout missing any of the seven ids fails here instead of later
   * with a null field.
   */
  public CityAutocompleteActivity_ViewBinding(CityAutocompleteActivity target, View source) {
    this.target = target;
    target.queryText = Utils.findRequiredViewAsType(source, R.id.text_view, "field 'queryText'", EditText.class);
    target.noConnectionView = Utils.findRequiredView(source, R.id.no_connection, "field 'noConnectionView'");
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ContentLoadingProgressBar.class);
    // Each click view goes through ButterKnife's DebouncingOnClickListener, which drops rapid
    // repeat clicks so an action is not run twice in a row.
    viewClear = Utils.findRequiredView(source, R.id.clear, "method 'clearTerm'");
    viewClear.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.clearTerm();
      }
    });
    viewBackground = Utils.findRequiredView(source, R.id.background, "method 'clickBackground'");
    viewBackground.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.clickBackground();
      }
    });
    viewBackIcon = Utils.findRequiredView(source, R.id.back_icon, "method 'onBack'");
    viewBackIcon.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onBack();
      }
    });
  }

  /**
   * Clearing target first makes a second call throw instead of touching views that were already
   * released.
   */
  @Override
  public void unbind() {
    CityAutocompleteActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The activity's fields and the click listeners are cleared, so neither side keeps the views
    // or the activity reachable after unbinding.
    target.queryText = null;
    target.noConnectionView = null;
    target.recyclerView = null;
    target.progressBar = null;

    viewClear.setOnClickListener(null);
    viewClear = null;
    viewBackground.setOnClickListener(null);
    viewBackground = null;
    viewBackIcon.setOnClickListener(null);
    viewBackIcon = null;
  }
}
