/*
 * Connects SearchFragment's annotated fields to views found by id in the inflated layout. It also
 * wires the search button to openSearchSettings and the username-search close button to
 * closeUsernameSearch. The constructor does every lookup at once. unbind clears those fields and
 * listeners and may run only once.
 */
package com.daltaren.dating.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltaren.dating.R;
import com.github.clans.fab.FloatingActionButton;

public class SearchFragment_ViewBinding<T extends SearchFragment> implements Unbinder {
  protected T target;

  private View actionSearchView;

  private View usernameSearchCloseView;

  @UiThread
  public SearchFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.usernameSearch, "field 'usernameSearch'");
    target.usernameSearch = view;
    target.usernameSearchValue = Utils.findRequiredViewAsType(source, R.id.username, "field 'usernameSearchValue'", TextView.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'empty'", TextView.class);
    target.adContent = Utils.findRequiredViewAsType(source, R.id.adContent, "field 'adContent'", LinearLayout.class);
    // One lookup serves both the actionSearch field and its click handler.
    view = Utils.findRequiredView(source, R.id.action_search, "field 'actionSearch' and method 'openSearchSettings'");
    target.actionSearch = Utils.castView(view, R.id.action_search, "field 'actionSearch'", FloatingActionButton.class);
    actionSearchView = view;
    // A debouncing listener keeps a rapid double tap from starting the settings screen twice.
    actionSearchView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openSearchSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.usernameSearchClose, "method 'closeUsernameSearch'");
    usernameSearchCloseView = view;
    usernameSearchCloseView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeUsernameSearch();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the target is set to null at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.usernameSearch = null;
    target.usernameSearchValue = null;
    target.swipeRefresh = null;
    target.mRecyclerView = null;
    target.empty = null;
    target.adContent = null;
    target.actionSearch = null;

    // Removing the listeners stops the views from keeping the fragment reachable after unbinding.
    actionSearchView.setOnClickListener(null);
    actionSearchView = null;
    usernameSearchCloseView.setOnClickListener(null);
    usernameSearchCloseView = null;

    this.target = null;
  }
}
