/*
 * Binds PreferencesActivity's pager and tab strip fields to required views under a source view;
 * unbind clears them once, and a second call throws IllegalStateException.
 */
package com.daltaren.dating;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.views.MyPagerSlidingTabStrip;

public class PreferencesActivity_ViewBinding<T extends PreferencesActivity> implements Unbinder {
  protected T target;

  @UiThread
  public PreferencesActivity_ViewBinding(T target, View source) {
    this.target = target;

    // A missing or wrongly typed view makes the lookup throw, naming the field.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mTabStrip = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabStrip'", MyPagerSlidingTabStrip.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mViewPager = null;
    target.mTabStrip = null;

    this.target = null;
  }
}
