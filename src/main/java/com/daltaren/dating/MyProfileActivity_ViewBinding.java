/*
 * Connects MyProfileActivity to its layout: it looks up the pager and tab strip by id, stores them
 * in the activity's fields, and routes taps on the accept button to accept(). unbind reverses this
 * by clearing the fields and the click listener, and it may run only once.
 */
package com.daltaren.dating;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltaren.dating.views.MyPagerSlidingTabStrip;

public class MyProfileActivity_ViewBinding<T extends MyProfileActivity> implements Unbinder {
  protected T target;

  private View acceptButton;

  @UiThread
  public MyProfileActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // The required lookups fail when the id is missing from the layout, so the activity never
    // receives a null pager or tab strip from here.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mTabStrip = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabStrip'", MyPagerSlidingTabStrip.class);

    acceptButton = Utils.findRequiredView(source, R.id.action_accept, "method 'accept'");
    // The debouncing listener filters rapid repeated taps before calling accept.
    acceptButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.accept();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the target was already cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mViewPager = null;
    target.mTabStrip = null;

    // Removing the listener means the button no longer holds a reference back to the activity.
    acceptButton.setOnClickListener(null);
    acceptButton = null;

    this.target = null;
  }
}
