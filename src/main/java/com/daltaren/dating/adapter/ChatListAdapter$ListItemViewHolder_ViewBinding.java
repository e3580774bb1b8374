/*
 * Looks up each view of a chat row by its resource id, casts it to the type of the matching field,
 * and stores it in that field of a ListItemViewHolder. The holder's constructor runs this through
 * ButterKnife.bind, so the fields are filled before the adapter binds any data.
 */
package com.daltaren.dating.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatSeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.R;
import com.daltaren.dating.views.RoundedImageView;
import com.daltaren.dating.views.SquareImageView;

public final class ChatListAdapter$ListItemViewHolder_ViewBinding implements Unbinder {
  /**
   * A required lookup throws if the id is missing or the view has the wrong type. Both row layouts
   * the adapter inflates must therefore contain every required id, and a failure shows up as soon
   * as the holder is created.
   */
  public ChatListAdapter$ListItemViewHolder_ViewBinding(ChatListAdapter.ListItemViewHolder target,
      View source) {
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", SquareImageView.class);
    target.imageContainer = Utils.findRequiredViewAsType(source, R.id.image_container, "field 'imageContainer'", RelativeLayout.class);
    target.imageProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'imageProgress'", ProgressBar.class);
    target.voicePlay = Utils.findRequiredViewAsType(source, R.id.voice_play, "field 'voicePlay'", AppCompatImageButton.class);
    target.voiceProgress = Utils.findRequiredViewAsType(source, R.id.voice_progress, "field 'voiceProgress'", ProgressBar.class);
    target.voiceSeek = Utils.findRequiredViewAsType(source, R.id.voice_seek, "field 'voiceSeek'", AppCompatSeekBar.class);
    target.voiceTime = Utils.findRequiredViewAsType(source, R.id.voice_time, "field 'voiceTime'", TextView.class);
    target.voiceDuration = Utils.findRequiredViewAsType(source, R.id.voice_duration, "field 'voiceDuration'", TextView.class);
    target.voiceContainer = Utils.findRequiredViewAsType(source, R.id.voice_container, "field 'voiceContainer'", RelativeLayout.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    // The try-again button and the status icon are looked up as optional and stay null when the
    // inflated layout lacks them. That is why the adapter null-checks both before using them.
    target.tryAgain = Utils.findOptionalViewAsType(source, R.id.try_again, "field 'tryAgain'", Button.class);
    target.status = Utils.findOptionalViewAsType(source, R.id.status, "field 'status'", ImageView.class);
    target.timestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'timestamp'", TextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", LinearLayout.class);
    target.pic = Utils.findRequiredViewAsType(source, R.id.pic, "field 'pic'", RoundedImageView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
  }

  /**
   * Nothing is cleared on unbind; the holder keeps its view references.
   */
  @Override
  public void unbind() {
  }
}
