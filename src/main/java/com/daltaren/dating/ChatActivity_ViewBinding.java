/*
 * Fills a ChatActivity's view fields from the given source view and hooks up three click handlers:
 * accepting a chat request, declining it, and sending an image. Every lookup is required, so a
 * layout missing any of these ids makes the constructor throw. unbind() reverses this by nulling
 * each field, removing the three listeners and clearing target, and calling it a second time
 * throws IllegalStateException.
 */
package com.daltaren.dating;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltaren.dating.views.RoundedImageView;

public class ChatActivity_ViewBinding<T extends ChatActivity> implements Unbinder {
  protected T target;

  /**
   * The clickable views are also kept in these private fields, so unbind can still remove their
   * listeners after the activity's fields are nulled.
   */
  private View viewChatRequestAccept;

  private View viewChatRequestDecline;

  private View viewSendImage;

  @UiThread
  public ChatActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType also casts to the given class. The quoted description appears in the
    // exception message when the id is missing or has the wrong type.
    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", RecyclerView.class);
    target.input = Utils.findRequiredViewAsType(source, R.id.input, "field 'input'", EditText.class);
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.send, "field 'sendButton'", ImageButton.class);
    // These containers are bound as plain View, since only their visibility and position are
    // needed, not a specific widget type.
    target.progressBox = Utils.findRequiredView(source, R.id.progress, "field 'progressBox'");
    target.emptyView = Utils.findRequiredView(source, R.id.empty, "field 'emptyView'");
    target.placeholder = Utils.findRequiredView(source, R.id.placeholder, "field 'placeholder'");
    target.chatRequest = Utils.findRequiredView(source, R.id.chat_request, "field 'chatRequest'");
    // This one view becomes both the activity's chatRequestAccept field and the source of
    // requestAccept clicks.
    view = Utils.findRequiredView(source, R.id.chat_request_accept, "field 'chatRequestAccept' and method 'requestAccept'");
    target.chatRequestAccept = view;
    viewChatRequestAccept = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestAccept();
      }
    });
    view = Utils.findRequiredView(source, R.id.chat_request_decline, "field 'chatRequestDecline' and method 'requestDecline'");
    target.chatRequestDecline = view;
    viewChatRequestDecline = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestDecline();
      }
    });
    target.emptyViewImage = Utils.findRequiredViewAsType(source, R.id.profilePic, "field 'emptyViewImage'", RoundedImageView.class);
    target.emptyViewInfo = Utils.findRequiredViewAsType(source, R.id.profileInfo, "field 'emptyViewInfo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.sendImage, "field 'sendImage' and method 'sendImage'");
    // castView reuses the view found on the previous line and checks that it is an ImageView
    // before storing it in sendImage.
    target.sendImage = Utils.castView(view, R.id.sendImage, "field 'sendImage'", ImageView.class);
    viewSendImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendImage();
      }
    });
    target.loadMoreView = Utils.findRequiredView(source, R.id.loadMore, "field 'loadMoreView'");
    target.loadMoreProgressBar = Utils.findRequiredViewAsType(source, R.id.loadMoreProgressBar, "field 'loadMoreProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Fields are nulled first; the listeners are then removed through the private copies, which do
    // not depend on those fields.
    target.listView = null;
    target.input = null;
    target.sendButton = null;
    target.progressBox = null;
    target.emptyView = null;
    target.placeholder = null;
    target.chatRequest = null;
    target.chatRequestAccept = null;
    target.chatRequestDecline = null;
    target.emptyViewImage = null;
    target.emptyViewInfo = null;
    target.sendImage = null;
    target.loadMoreView = null;
    target.loadMoreProgressBar = null;

    viewChatRequestAccept.setOnClickListener(null);
    viewChatRequestAccept = null;
    viewChatRequestDecline.setOnClickListener(null);
    viewChatRequestDecline = null;
    viewSendImage.setOnClickListener(null);
    viewSendImage = null;

    this.target = null;
  }
}
