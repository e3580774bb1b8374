/*
 * Fills FacesActivity's pager and tab-strip fields from the given view tree by id and type,
 * failing when a required view is missing. unbind clears both fields and the target.
 */
package com.daltaren.dating;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.views.MyPagerSlidingTabStrip;

public class FacesActivity_ViewBinding<T extends FacesActivity> implements Unbinder {
  protected T target;

  @UiThread
  public FacesActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mTabStrip = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabStrip'", MyPagerSlidingTabStrip.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and returns without doing anything.
    if (target == null) {
      return;
    }
    target.mViewPager = null;
    target.mTabStrip = null;
    this.target = null;
  }
}
