/*
 * Connects the three buttons in the inflated layout to PermissionFragment's fields and routes each
 * click to its handler. Each click goes through a DebouncingOnClickListener, which filters rapid
 * repeat taps. The view of each button is kept so unbind can detach its listener, clear the
 * fragment's fields and mark the binding as spent.
 */
package com.daltaren.dating.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltaren.dating.R;

public class PermissionFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null here means the bindings were already cleared.
   */
  private PermissionFragment target;

  /**
   * settingsView, cancelView and acceptView are kept only so unbind can remove their click
   * listeners.
   */
  private View settingsView;

  private View cancelView;

  private View acceptView;

  public PermissionFragment_ViewBinding(final PermissionFragment target, View source) {
    this.target = target;

    View view;
    // The description text names the field and method in the error raised when the id is absent
    // from the layout.
    view = Utils.findRequiredView(source, R.id.settings, "field 'btnSettings' and method 'openSystemSettings'");
    target.btnSettings = Utils.castView(view, R.id.settings, "field 'btnSettings'", Button.class);
    settingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.openSystemSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "field 'btnCancel' and method 'cancel'");
    target.btnCancel = Utils.castView(view, R.id.cancel, "field 'btnCancel'", Button.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.cancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.accept, "field 'btnAccept' and method 'requestNotificationPermission'");
    target.btnAccept = Utils.castView(view, R.id.accept, "field 'btnAccept'", Button.class);
    acceptView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.requestNotificationPermission();
      }
    });
  }

  @Override
  public void unbind() {
    PermissionFragment target = this.target;
    // A second unbind call fails here instead of clearing an already cleared binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fragment's fields keeps the fragment from holding the views after unbinding.
    target.btnSettings = null;
    target.btnCancel = null;
    target.btnAccept = null;

    settingsView.setOnClickListener(null);
    settingsView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    acceptView.setOnClickListener(null);
    acceptView = null;
  }
}
