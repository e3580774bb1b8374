/*
 * Wires the views of a contact row into a ContactListAdapter.ViewHolder and clears them again. The
 * constructor looks up each of the ten views in source by id and stores it in the matching holder
 * field. The lookups fail at once when an id is missing or, for the typed ones, when the view has
 * another class, and the message names the field. unbind nulls the same ten fields and drops the
 * target, so a second call throws IllegalStateException.
 */
package com.daltaren.dating.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.R;
import com.daltaren.dating.views.RoundedImageView;

public class ContactListAdapter$ViewHolder_ViewBinding<T extends ContactListAdapter.ViewHolder> implements Unbinder {
  /**
   * The holder being bound; null once unbind has run.
   */
  protected T target;

  @UiThread
  public ContactListAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // contactView and undoView are plain Views because the adapter only toggles their visibility.
    target.contactView = Utils.findRequiredView(source, R.id.contact_view, "field 'contactView'");
    target.usernameView = Utils.findRequiredViewAsType(source, R.id.username, "field 'usernameView'", TextView.class);
    target.unreadView = Utils.findRequiredViewAsType(source, R.id.unread, "field 'unreadView'", TextView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.text, "field 'messageView'", TextView.class);
    target.dateView = Utils.findRequiredViewAsType(source, R.id.date, "field 'dateView'", TextView.class);
    // picView must be a RoundedImageView because the adapter sets its border colour.
    target.picView = Utils.findRequiredViewAsType(source, R.id.image, "field 'picView'", RoundedImageView.class);
    target.onlineView = Utils.findRequiredViewAsType(source, R.id.online, "field 'onlineView'", ImageView.class);
    target.undoView = Utils.findRequiredView(source, R.id.undoView, "field 'undoView'");
    target.undoButton = Utils.findRequiredViewAsType(source, R.id.undo_button, "field 'undoButton'", Button.class);
    target.actionText = Utils.findRequiredViewAsType(source, R.id.action, "field 'actionText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.contactView = null;
    target.usernameView = null;
    target.unreadView = null;
    target.messageView = null;
    target.dateView = null;
    target.picView = null;
    target.onlineView = null;
    target.undoView = null;
    target.undoButton = null;
    target.actionText = null;

    this.target = null;
  }
}
