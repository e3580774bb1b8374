/*
 * Binds the five child views of a notification row into a NotificationsListAdapter.ViewHolder by
 * id. ButterKnife's required lookups fail at once if any id is missing from the row.
 */
package com.daltaren.dating.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.R;

public class NotificationsListAdapter$ViewHolder_ViewBinding implements Unbinder {
  public NotificationsListAdapter$ViewHolder_ViewBinding(NotificationsListAdapter.ViewHolder target,
      View source) {
    target.infoView = Utils.findRequiredViewAsType(source, R.id.info, "field 'infoView'", TextView.class);
    target.dateView = Utils.findRequiredViewAsType(source, R.id.date, "field 'dateView'", TextView.class);
    target.iconView = Utils.findRequiredViewAsType(source, R.id.icon, "field 'iconView'", ImageView.class);
    target.picView = Utils.findRequiredViewAsType(source, R.id.image, "field 'picView'", ImageView.class);
    target.containerView = Utils.findRequiredView(source, R.id.container, "field 'containerView'");
  }

  /**
   * Nothing is cleared here, so the holder keeps its view references after unbind.
   */
  @Override
  public void unbind() {
  }
}
