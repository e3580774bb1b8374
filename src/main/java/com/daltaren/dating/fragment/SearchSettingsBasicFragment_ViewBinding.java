/*
 * Binds each @BindView field of SearchSettingsBasicFragment to its view in the inflated layout and
 * clears the fields again on unbind. The constructor looks up every id in the source view and
 * fails at once if a view is missing or has the wrong type, naming the field in the message. After
 * ButterKnife.bind the fragment can therefore use the fields without null checks. unbind nulls
 * every field and then the target reference, and a second call throws IllegalStateException.
 */
package com.daltaren.dating.fragment;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.appyvet.rangebar.RangeBar;
import com.daltaren.dating.R;

public class SearchSettingsBasicFragment_ViewBinding<T extends SearchSettingsBasicFragment> implements Unbinder {
  /**
   * Held until unbind so the fields can be cleared; once it is null, the binding is spent.
   */
  protected T target;

  @UiThread
  public SearchSettingsBasicFragment_ViewBinding(T target, View source) {
    this.target = target;

    // The string argument appears in the error raised when the view is missing or has another
    // type.
    target.radioOnline = Utils.findRequiredViewAsType(source, R.id.radioOnline, "field 'radioOnline'", RadioButton.class);
    target.radioDistance = Utils.findRequiredViewAsType(source, R.id.radioDistance, "field 'radioDistance'", RadioButton.class);
    target.sortBy = Utils.findRequiredViewAsType(source, R.id.sortBy, "field 'sortBy'", RadioGroup.class);
    target.filterProfileImage = Utils.findRequiredViewAsType(source, R.id.filterProfileImage, "field 'filterProfileImage'", CheckBox.class);
    target.distance = Utils.findRequiredViewAsType(source, R.id.distance, "field 'distance'", TextView.class);
    target.seekBarDistance = Utils.findRequiredViewAsType(source, R.id.seekBarDistance, "field 'seekBarDistance'", RangeBar.class);
    target.distanceFilter = Utils.findRequiredViewAsType(source, R.id.distanceFilter, "field 'distanceFilter'", CheckBox.class);
    target.countryFilter = Utils.findRequiredViewAsType(source, R.id.countryFilter, "field 'countryFilter'", CheckBox.class);
    target.age = Utils.findRequiredViewAsType(source, R.id.age, "field 'age'", TextView.class);
    target.seekBarAge = Utils.findRequiredViewAsType(source, R.id.seekBarAge, "field 'seekBarAge'", RangeBar.class);
    target.ageFilter = Utils.findRequiredViewAsType(source, R.id.ageFilter, "field 'ageFilter'", CheckBox.class);
    target.ageMatch = Utils.findRequiredViewAsType(source, R.id.ageMatch, "field 'ageMatch'", CheckBox.class);
    target.bodyheightLabel = Utils.findRequiredViewAsType(source, R.id.bodyheightLabel, "field 'bodyheightLabel'", TextView.class);
    target.bodyheight = Utils.findRequiredViewAsType(source, R.id.bodyheight, "field 'bodyheight'", TextView.class);
    target.seekBarBodyheight = Utils.findRequiredViewAsType(source, R.id.seekBarBodyheight, "field 'seekBarBodyheight'", RangeBar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Stops a second unbind, since the target is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the fields drops the fragment's references to the old views.
    target.radioOnline = null;
    target.radioDistance = null;
    target.sortBy = null;
    target.filterProfileImage = null;
    target.distance = null;
    target.seekBarDistance = null;
    target.distanceFilter = null;
    target.countryFilter = null;
    target.age = null;
    target.seekBarAge = null;
    target.ageFilter = null;
    target.ageMatch = null;
    target.bodyheightLabel = null;
    target.bodyheight = null;
    target.seekBarBodyheight = null;

    this.target = null;
  }
}
