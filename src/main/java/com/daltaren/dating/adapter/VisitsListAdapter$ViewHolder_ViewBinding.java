/*
 * Looks up the seven views of a visits row, stores them in a VisitsListAdapter.ViewHolder and
 * clears them on unbind. Each lookup fails at once, with a message naming the field, when the id
 * is absent or, for the typed lookups, when the view has another class. unbind nulls the fields
 * and the target, so calling it twice throws IllegalStateException.
 */
package com.daltaren.dating.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.R;

public class VisitsListAdapter$ViewHolder_ViewBinding<T extends VisitsListAdapter.ViewHolder> implements Unbinder {
  /**
   * The holder being bound; null after unbind.
   */
  protected T target;

  @UiThread
  public VisitsListAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.usernameView = Utils.findRequiredViewAsType(source, R.id.username, "field 'usernameView'", TextView.class);
    target.genderView = Utils.findRequiredViewAsType(source, R.id.gender, "field 'genderView'", TextView.class);
    target.cityView = Utils.findRequiredViewAsType(source, R.id.city, "field 'cityView'", TextView.class);
    target.dateView = Utils.findRequiredViewAsType(source, R.id.date, "field 'dateView'", TextView.class);
    target.picView = Utils.findRequiredViewAsType(source, R.id.image, "field 'picView'", ImageView.class);
    target.onlineView = Utils.findRequiredViewAsType(source, R.id.online, "field 'onlineView'", ImageView.class);
    // containerView is untyped because the adapter only sets click and long-click listeners on it.
    target.containerView = Utils.findRequiredView(source, R.id.container, "field 'containerView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.usernameView = null;
    target.genderView = null;
    target.cityView = null;
    target.dateView = null;
    target.picView = null;
    target.onlineView = null;
    target.containerView = null;

    this.target = null;
  }
}
