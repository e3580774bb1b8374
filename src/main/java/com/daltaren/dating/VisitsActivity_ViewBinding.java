package com.daltaren.dating;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.views.MyPagerSlidingTabStrip;

public class VisitsActivity_ViewBinding<T extends VisitsActivity> implements Unbinder {
  protected T target;

  @UiThread
  public VisitsActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mTabStrip = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabStrip'", MyPagerSlidingTabStrip.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTabStrip = null;
    target.mViewPager = null;

    this.target = null;
  }
}
