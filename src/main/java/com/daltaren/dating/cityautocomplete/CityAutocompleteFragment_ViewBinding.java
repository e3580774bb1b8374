/*
 * Binds the fragment's text_view into its textView field and fails if that id is missing. unbind
 * clears the field and throws if it is called a second time.
 */
package com.daltaren.dating.cityautocomplete;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.R;

public class CityAutocompleteFragment_ViewBinding implements Unbinder {
  private CityAutocompleteFragment target;

  public CityAutocompleteFragment_ViewBinding(CityAutocompleteFragment target, View source) {
    this.target = target;
    target.textView = Utils.findRequiredViewAsType(source, R.id.text_view, "field 'textView'", TextView.class);
  }

  @Override
  public void unbind() {
    CityAutocompleteFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
  }
}
