package com.daltaren.dating.cityautocomplete;

import android.view.View;
import android.widget.EditText;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltaren.dating.R;

/**
 * Binds views and click handlers by id, all required. Clear empties the query, and both the
 * background and the back icon cancel the screen just as Back does. The debouncing listeners turn
 * a quick double tap into one call.
 */
public class CityAutocompleteActivity_ViewBinding implements Unbinder {
  public CityAutocompleteActivity_ViewBinding(CityAutocompleteActivity target, View source) {
    target.queryText = Utils.findRequiredViewAsType(source, R.id.text_view, "field 'queryText'", EditText.class);
    target.noConnectionView = Utils.findRequiredView(source, R.id.no_connection, "field 'noConnectionView'");
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ContentLoadingProgressBar.class);
    Utils.findRequiredView(source, R.id.clear, "method 'clearTerm'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.clearTerm();
      }
    });
    Utils.findRequiredView(source, R.id.background, "method 'clickBackground'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.clickBackground();
      }
    });
    Utils.findRequiredView(source, R.id.back_icon, "method 'onBack'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onBack();
      }
    });
  }
}
