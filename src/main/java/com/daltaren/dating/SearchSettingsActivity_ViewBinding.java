/*
 * Binds SearchSettingsActivity's pager and tab strip fields to views under the given root, and
 * routes clicks on the accept view to accept(). Required lookups throw during construction when an
 * id is missing. unbind clears both fields, removes the click listener and drops the target, and a
 * second call throws IllegalStateException.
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

public class SearchSettingsActivity_ViewBinding<T extends SearchSettingsActivity> implements Unbinder {
  protected T target;

  private View viewAccept;

  @UiThread
  public SearchSettingsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mTabStrip = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabStrip'", MyPagerSlidingTabStrip.class);
    view = Utils.findRequiredView(source, R.id.action_accept, "method 'accept'");
    viewAccept = view;
    // The debouncing listener ignores rapid repeat taps, so accept runs once per burst of clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.accept();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mViewPager = null;
    target.mTabStrip = null;

    // Detaching the listener stops the accept view from keeping the activity reachable after
    // unbinding.
    viewAccept.setOnClickListener(null);
    viewAccept = null;

    this.target = null;
  }
}
