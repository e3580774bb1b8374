package com.daltaren.dating.cityautocomplete;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.R;

/**
 * text_view is required, so the fragment layout must contain it or binding fails.
 */
public class CityAutocompleteFragment_ViewBinding implements Unbinder {
  public CityAutocompleteFragment_ViewBinding(CityAutocompleteFragment target, View source) {
    target.textView = Utils.findRequiredViewAsType(source, R.id.text_view, "field 'textView'", TextView.class);
  }
}
