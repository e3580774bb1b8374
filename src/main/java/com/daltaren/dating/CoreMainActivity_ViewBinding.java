/*
 * Connects the main screen layout to CoreMainActivity. The two drawers, the navigation view, the
 * contacts refresh layout, the list and the empty text go into the activity's fields. Four menu
 * views get debounced click listeners calling menuHelp, menuAdFree, menuShare and about. Every id
 * is required, so a layout lacking one throws when the binding is constructed.
 */
package com.daltaren.dating;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.support.design.widget.NavigationView;

public class CoreMainActivity_ViewBinding implements Unbinder {
  public CoreMainActivity_ViewBinding(final CoreMainActivity activity, View source) {
    activity.leftDrawer = Utils.findRequiredViewAsType(source, R.id.left_drawer, "field 'leftDrawer'", LinearLayout.class);
    activity.rightDrawer = Utils.findRequiredViewAsType(source, R.id.right_drawer, "field 'rightDrawer'", RelativeLayout.class);
    // Field names differ from ids here: navigationView comes from left_drawer_list, and the
    // contacts widgets from right_swipe_layout, contacts_recycler_view and emptyView.
    activity.navigationView = Utils.findRequiredViewAsType(source, R.id.left_drawer_list, "field 'navigationView'", NavigationView.class);
    activity.contactsRefreshLayout = Utils.findRequiredViewAsType(source, R.id.right_swipe_layout, "field 'contactsRefreshLayout'", SwipeRefreshLayout.class);
    activity.contactsList = Utils.findRequiredViewAsType(source, R.id.contacts_recycler_view, "field 'contactsList'", RecyclerView.class);
    activity.contactsEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'contactsEmptyView'", TextView.class);
    // The menu views are kept in no field; only their listeners refer back to the activity.
    Utils.findRequiredView(source, R.id.menu_help, "method 'menuHelp'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.menuHelp();
      }
    });
    Utils.findRequiredView(source, R.id.menu_adfree, "method 'menuAdFree'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.menuAdFree();
      }
    });
    Utils.findRequiredView(source, R.id.menu_share, "method 'menuShare'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.menuShare();
      }
    });
    Utils.findRequiredView(source, R.id.about, "method 'about'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        activity.about();
      }
    });
  }

  /**
   * Empty, so unbinding leaves the bound fields and listeners in place.
   */
  @Override
  public void unbind() {
  }
}
