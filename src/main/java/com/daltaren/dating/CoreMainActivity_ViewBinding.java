package com.daltaren.dating;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.navigation.NavigationView;

public class CoreMainActivity_ViewBinding implements Unbinder {
  public CoreMainActivity_ViewBinding(final CoreMainActivity activity, View source) {
    activity.leftDrawer = Utils.c(source, R.id.left_drawer, "field 'leftDrawer'", LinearLayout.class);
    activity.rightDrawer = Utils.c(source, R.id.right_drawer, "field 'rightDrawer'", RelativeLayout.class);
    activity.navigationView = Utils.c(source, R.id.left_drawer_list, "field 'navigationView'", NavigationView.class);
    activity.contactsRefreshLayout = Utils.c(source, R.id.right_swipe_layout, "field 'contactsRefreshLayout'", SwipeRefreshLayout.class);
    activity.contactsList = Utils.c(source, R.id.contacts_recycler_view, "field 'contactsList'", RecyclerView.class);
    activity.contactsEmptyView = Utils.c(source, R.id.emptyView, "field 'contactsEmptyView'", TextView.class);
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

  @Override
  public void unbind() {
  }
}
