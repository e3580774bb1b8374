/*
 * Shows a chat conversation in a RecyclerView, turning each ChatMessage into a text, image or
 * voice row in one of four layouts. The layout depends on who sent the message and on whether the
 * next message comes from someone else. Binding wires per-row listeners: a long press for copy or
 * details, a retry button for failed sends, avatar taps that open the profile, and image taps that
 * open a gallery built from every JPEG attachment in the list. When an image finishes loading, its
 * ImageLoadListener attaches listeners that write selectedMessage before the shared
 * show-or-download dialog opens. All voice rows share one AudioPlayer through their per-holder
 * VoicePlaybackHelper objects.
 */
package com.daltaren.dating.adapter;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.GalleryActivity;
import com.daltaren.dating.ProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.audio.AudioPlayer;
import com.daltaren.dating.audio.VoicePlaybackHelper;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.ChatMessage;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.model.UserProfile;
import com.daltaren.dating.utils.AppUtils;
import com.daltaren.dating.utils.DateFormats;
import com.daltaren.dating.views.RoundedImageView;
import com.daltaren.dating.views.SquareImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ListItemViewHolder> {
    /**
     * Holds the list passed in by the caller, not a copy. setData swaps the reference and getData
     * returns it, so outside changes appear at the next count or bind.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    Activity activity;
    private UserProfile currentUser;
    private ImageLoader imageLoader;
    private RetryListener retryListener;
    /**
     * A single player handed to every voice row's helper; releasePlayer stops and frees it.
     */
    private AudioPlayer mediaPlayer = new AudioPlayer();
    /**
     * The message whose image was last tapped or long-pressed. The dialog's options read it, so it
     * must be set before the dialog is shown.
     */
    ChatMessage selectedMessage;
    AlertDialog dialog;
    /**
     * Image URIs that have already faded in, shared by all adapter instances and wrapped as
     * synchronized. This class only adds to it, so a URI fades in only on its first completed
     * load.
     */
    static final List<String> loadedImageUrls = Collections.synchronizedList(new LinkedList<String>());

    public ChatListAdapter(final Activity activity, UserProfile currentUser, ArrayList<ChatMessage> data, RetryListener retryListener) {
        this.activity = activity;
        this.currentUser = currentUser;
        this.messages = data;
        this.imageLoader = ImageLoader.getInstance(activity);
        this.retryListener = retryListener;
        mediaPlayer.setVolume(1.0f, 1.0f);
        // The item order here fixes the indexes the click handler switches on: 0 opens the gallery
        // and 1 downloads.
        String[] items = {activity.getString(R.string.show), activity.getString(R.string.download)};
        ArrayAdapter<String> listViewAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setAdapter(listViewAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        openGallery(activity, null, selectedMessage);
                        break;
                    }
                    case 1: {
                        // The download fetches the _xl size of the attachment, while rows display
                        // the _l size.
                        String url = "https://img.dating-app.example/attachment/" + selectedMessage.getAttachment() + "_xl.jpg";
                        // The filename uses the current time in milliseconds, so repeated
                        // downloads get different names unless two happen in the same millisecond.
                        String filename = "col_" + System.currentTimeMillis() + ".jpg";
                        AppUtils.downloadFile(activity, url, filename, activity.getString(R.string.chatAttachment), activity.getString(R.string.downloadProgress));
                        break;
                    }
                }
            }
        });

        // The dialog is built once and reused for every image; only selectedMessage changes
        // between shows.
        dialog = builder.create();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage item = messages.get(position);
        // A sender id equal to the partner id marks a message from the other person. Types 2 and 3
        // are theirs and 0 and 1 are mine; the odd type marks the last message in a run from one
        // sender. Example: partner, partner, me gives types 2, 3, 1.
        if (item.getSenderId() == item.getPartnerId()) {
            // message from the chat partner -> other layout
            int nextPos = position + 1;
            // Testing the last position first short-circuits the OR, so messages.get(nextPos) is
            // never read past the end of the list.
            if (position == messages.size() - 1 || messages.get(nextPos).getSenderId() != item.getSenderId()) {
                return 3;
            }
            return 2;
        } else {
            // own message -> self layout
            int nextPos = position + 1;
            if (position == messages.size() - 1 || messages.get(nextPos).getSenderId() != item.getSenderId()) {
                return 1;
            }

            return 0;
        }
    }

    public boolean isVoicePlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Stop and release sit in separate try blocks, so release still runs when stop throws
     * IllegalStateException. Stop is attempted only while the player is playing.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopVoice() {
        // Stops only the helper that the player reports as active; when there is no active voice,
        // this does nothing.
        if(mediaPlayer!=null && mediaPlayer.getActiveVoice()!=null) mediaPlayer.getActiveVoice().stopPlayback();
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;

        // Types 2 and 3 use the partner layout; types 0 and 1 use the own layout.
        if (type == 2 || type == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_other, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_self, parent, false);
        }

        // padding is 3 dp in pixels. Run-ending rows get 9 dp of bottom padding to separate sender
        // groups.
        int padding = AppUtils.dpToPx(activity, 3);
        // Run-ending types keep the avatar visible. Other rows hide it with INVISIBLE, so it still
        // takes up its space. If dpToPx returns 6, run ends get 6 px of top padding and 18 px of
        // bottom padding, while other rows get 6 px on each side.
        if (type == 1 || type == 3) {
            view.findViewById(R.id.container).setPadding(0, padding, 0, padding * 3);
        } else {
            view.findViewById(R.id.pic).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.container).setPadding(0, padding, 0, padding);
        }
        return new ListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ListItemViewHolder holder, int position) {

        // Any exception during binding is only logged, and the row stays bound only as far as the
        // code got.
        try {
            final ChatMessage message = messages.get(position);
            holder.message = message;
            // Long press is enabled on every bind and turned off again below for image and voice
            // rows, so a reused holder gets the state that fits its current message.
            holder.content.setLongClickable(true);
            // A new listener is built on each bind so that it captures this row's message.
            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CharSequence[] items = {activity.getText(R.string.copyText), activity.getText(R.string.showDetails)};
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle(R.string.messageOptions);
                    alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: { // copy to clipboard
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The clip label is the message title and the clip text is its
                                    // body.
                                    ClipData clip = ClipData.newPlainText(message.getTitle(), message.getText());
                                    clipboard.setPrimaryClip(clip);
                                    dialog.dismiss();
                                    break;
                                }
                                case 1: { // show details
                                    try {
                                        // Sent and read times are parsed from the server format
                                        // and shown in the device display format, with a dash for
                                        // a missing value.
                                        String sentDate = message.getSentAt() != null ? DateFormats.getDisplayFormat(activity).format(DateFormats.serverFormat.parse(message.getSentAt())) : "-";
                                        String readDate = message.getReadAt() != null ? DateFormats.getDisplayFormat(activity).format(DateFormats.serverFormat.parse(message.getReadAt())) : "-";
                                        AppUtils.showMessage(activity, activity.getString(R.string.messageDetailsLabel), activity.getString(R.string.messageDetailsContent, sentDate, readDate));
                                        break;
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    alertDialog.create().show();
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            // The background is chosen only when the chat, the currentUser field and the stored
            // profile are all present. Otherwise the view keeps whatever background it already
            // had.
            UserProfile myProfile = UserProfile.getCurrent(activity);

            if (message.getChat() != null && currentUser != null && myProfile != null) {
                boolean isSelf = myProfile.getId() == message.getSenderId();

                if ((isSelf && message.getUser().getGender().equals("FEMALE"))
                        || (!isSelf && message.getUser().getGender().equals("FEMALE") && myProfile.getGender().equals("MALE"))
                        || (!isSelf && message.getUser().getGender().equals("MALE") && myProfile.getGender().equals("MALE"))) {
                    holder.content.setBackgroundResource(R.drawable.chat_item_female);
                } else {
                    holder.content.setBackgroundResource(R.drawable.chat_item_male);
                }
            }

            // The status icon is made visible for failed messages.
            if (holder.status != null && message.getStatus().equals(ChatMessage.MessageStatus.FAILED))
                holder.status.setVisibility(View.VISIBLE);
            // The colour is reset first because the failed branch turns it red and holders are
            // reused.
            holder.timestamp.setTextColor(activity.getResources().getColor(R.color.whiteA70));
            String timestamp;
            // A message being sent shows a placeholder. A failed message shows an error in red
            // plus a retry button that passes this message to retryListener. Any other status
            // shows the send time relative to now.
            if (message.getStatus().equals(ChatMessage.MessageStatus.SENDING)) {
                timestamp = activity.getString(R.string.sending);
                if (holder.tryAgain != null) holder.tryAgain.setVisibility(View.GONE);
            } else if (message.getStatus().equals(ChatMessage.MessageStatus.FAILED)) {
                timestamp = activity.getString(R.string.sendingError);
                holder.timestamp.setTextColor(Color.RED);
                if (holder.tryAgain != null) {
                    holder.tryAgain.setVisibility(View.VISIBLE);
                    holder.tryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (retryListener != null) retryListener.onTryAgain(message);
                        }
                    });
                }
            } else {
                if (holder.tryAgain != null) holder.tryAgain.setVisibility(View.GONE);
                timestamp = AppUtils.formatRelativeTime(activity, message.getSentAt(), R.string.before);
            }
            holder.timestamp.setText(timestamp);

            // Shows the open-envelope icon once getReadAt is set, and the closed icon otherwise.
            if (holder.status != null)
                holder.status.setImageResource(message.getReadAt() != null ? R.drawable.ic_mail_open_b3ffffff_24dp : R.drawable.ic_mail_close_b3ffffff_24dp);
            holder.text.setText(message.getText());
            // The row kind is chosen by an exact MIME string, and an attachment with any other
            // type falls through to the plain-text branch.
            if (message.getAttachment() != null && "image/jpeg".equals(message.getMimeType())) {
                // The caption shows only when the text is non-null and non-empty.
                holder.text.setVisibility(message.getText() != null && !message.getText().isEmpty() ? View.VISIBLE : View.GONE);
                holder.content.setLongClickable(false);
                holder.voiceContainer.setVisibility(View.GONE);

                holder.imageContainer.setVisibility(View.VISIBLE);

                // The listener holds this holder and message, so its load callbacks update this
                // row.
                ImageLoadingListener imageLoadListener = new ImageLoadListener(this, holder, message);
                // Values that start with a slash are local file paths and load through a file URI.
                // Other values are remote attachment ids, turned into _l image URLs.
                if (message.getAttachment().startsWith("/")) {
                    imageLoader.display(holder.image, "file://" + message.getAttachment(), "l", imageLoadListener);
                } else {
                    imageLoader.display(holder.image, "https://img.dating-app.example/attachment/" + message.getAttachment() + "_l.jpg", "l", imageLoadListener);
                }
            } else if (message.getAttachment() != null && "audio/aac".equals(message.getMimeType())) {
                holder.text.setVisibility(View.GONE);
                holder.content.setLongClickable(false);
                holder.content.setClickable(false);
                holder.imageContainer.setVisibility(View.GONE);
                holder.voiceContainer.setVisibility(View.VISIBLE);
                holder.voiceProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                // The helper is created once per holder and reused on later binds; only its source
                // changes for each message.
                if (holder.voiceHelper == null) {
                    holder.voiceHelper = new VoicePlaybackHelper(activity, mediaPlayer);
                    holder.voiceHelper.setPlayButton(holder.voicePlay);
                    holder.voiceHelper.setProgressBar(holder.voiceProgress);
                    holder.voiceHelper.setSeekBar(holder.voiceSeek);
                    holder.voiceHelper.setTimeView(holder.voiceTime);
                    holder.voiceHelper.setDurationView(holder.voiceDuration);
                }
                // Local paths play from the file. Otherwise the id becomes a remote .aac URL and
                // is also passed on its own.
                if (message.getAttachment().startsWith("/")) {
                    holder.voiceHelper.setFile(message.getAttachment());
                } else {
                    holder.voiceHelper.setUrl("https://img.dating-app.example/attachment/" + message.getAttachment() + ".aac", message.getAttachment());
                }
            } else {
                holder.text.setVisibility(View.VISIBLE);
                holder.imageContainer.setVisibility(View.GONE);
                holder.voiceContainer.setVisibility(View.GONE);
            }
            // The avatar is loaded only on run-ending rows, because onCreateViewHolder makes it
            // INVISIBLE on the others.
            if (holder.pic != null && holder.pic.getVisibility() == View.VISIBLE) {
                if (message.getPictureUrl() != null) imageLoader.display(holder.pic, message.getPictureUrl(), "100x100");
                holder.pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle options = null;
                        // The shared-element transition named picture needs Lollipop or later and
                        // a picture URL; otherwise the profile opens without it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && message.getPictureUrl() != null) {
                            options = ActivityOptions.makeSceneTransitionAnimation(activity, v, "picture").toBundle();
                            ProfileActivity.start(activity, message.getUser(), options);
                        } else {
                            ProfileActivity.start(activity, message.getUser());
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewDetachedFromWindow(ListItemViewHolder holder) {
        // Releases the voice helper when its row leaves the window. The field stays set, so the
        // next bind of this holder reuses the same helper.
        if (holder.voiceHelper != null) holder.voiceHelper.release();
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Only swaps the reference, so the caller has to notify the adapter about the change.
     */
    public void setData(ArrayList<ChatMessage> newData) {
        messages = newData;
    }

    public ArrayList<ChatMessage> getData() {
        return messages;
    }

    /**
     * Collects JPEG attachments from the last list position to the first and sets initItem to the
     * chosen one's index in that list. Example: with images at positions 1, 4 and 7 and position 4
     * chosen, pictures is [7, 4, 1] and initItem is 1. If nothing matches, initItem stays 0; if
     * several match, the lowest position wins.
     */
    final void openGallery(Activity activity, View view, ChatMessage message) {
        int initItem = 0;
        List<String> attachments = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            String attachment = messages.get(i).getAttachment();
            if (attachment != null && "image/jpeg".equals(messages.get(i).getMimeType())) {
                attachments.add(attachment);
                if (attachment.equals(message.getAttachment())) {
                    initItem = attachments.size() - 1;
                }
            }
        }
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra("attachment", true);
        intent.putExtra("title", message.getTitle());
        intent.putExtra("pictures", attachments.toArray(new String[0]));
        // The user extra is added, in its string form, only when the host is a ChatActivity with a
        // non-null user.
        if (activity instanceof ChatActivity) {
            UserProfile user = ((ChatActivity) activity).user;
            if (user != null) intent.putExtra("user", user.toString());
        }
        intent.putExtra("initItem", initItem);
        // The dialog path passes a null view, so that path opens the gallery without the
        // transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null) {
            Bundle options = ActivityOptions.makeSceneTransitionAnimation(activity, view, "picture").toBundle();
            activity.startActivity(intent, options);
        } else {
            activity.startActivity(intent);
        }
    }

    public void setCurrentUser(UserProfile currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * The callback for the retry button; it receives the failed message.
     */
    public static abstract class RetryListener {
        public abstract void onTryAgain(ChatMessage message);
    }

    public static final class ListItemViewHolder extends RecyclerView.ViewHolder {
        SquareImageView image;
        RelativeLayout imageContainer;
        ProgressBar imageProgress;
        AppCompatImageButton voicePlay;
        ProgressBar voiceProgress;
        AppCompatSeekBar voiceSeek;
        TextView voiceTime;
        TextView voiceDuration;
        RelativeLayout voiceContainer;
        TextView text;
        Button tryAgain;
        ImageView status;
        TextView timestamp;
        LinearLayout content;
        RoundedImageView pic;
        LinearLayout container;
        /**
         * The binding class does not set checkBox, so it stays null.
         */
        AppCompatCheckBox checkBox;
        public ChatMessage message;
        public VoicePlaybackHelper voiceHelper;

        ListItemViewHolder(View view) {
            super(view);
            // Fills the view fields through ChatListAdapter$ListItemViewHolder_ViewBinding.
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Per-row image load callbacks. They toggle the spinner and show an error icon on failure. On
     * success they add the tap and long-press listeners, and on failure they clear them.
     */
    static final class ImageLoadListener implements ImageLoadingListener {

        final ChatListAdapter adapter;
        final ChatListAdapter.ListItemViewHolder holder;
        final Message message;

        ImageLoadListener(ChatListAdapter adapter, ChatListAdapter.ListItemViewHolder holder, Message message) {
            this.adapter = adapter;
            this.holder = holder;
            this.message = message;
        }

        @Override
        public void onLoadingStarted(String s, View view) {
            holder.imageProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            // The error icon is centred without scaling, and both listeners are removed so that
            // tapping a failed image opens nothing.
            holder.image.setImageResource(R.drawable.ic_error_outline_blue_grey_200_48dp);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.imageProgress.setVisibility(View.INVISIBLE);
            holder.image.setOnClickListener(null);
            holder.image.setOnLongClickListener(null);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            holder.imageProgress.setVisibility(View.INVISIBLE);
            // The fade runs only for a real bitmap in an ImageView, and only on the first
            // completion for that URI; 500 is the fade length in milliseconds.
            if (loadedImage != null && view instanceof ImageView) {
                ImageView imageView = (ImageView) view;

                // fade in only the first time an image is shown
                if (!ChatListAdapter.loadedImageUrls.contains(imageUri)) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    ChatListAdapter.loadedImageUrls.add(imageUri);
                }
            }
            // The scale type goes back to CENTER_CROP because a failed load on this reused view
            // may have set CENTER_INSIDE.
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.image.setOnClickListener(new ImageClickListener(this));
            holder.image.setOnLongClickListener(new ImageLongClickListener(this));
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }

        static final class ImageClickListener implements View.OnClickListener {
            final ImageLoadListener listener;

            ImageClickListener(ImageLoadListener listener) {
                this.listener = listener;
            }

            @Override
            public void onClick(View view) {
                // Records the message before opening the gallery, and passes the image view as the
                // element for the transition.
                listener.adapter.selectedMessage = listener.message;
                listener.adapter.openGallery(listener.adapter.activity, listener.holder.image, listener.message);
            }
        }

        static final class ImageLongClickListener implements View.OnLongClickListener {

            final ImageLoadListener listener;

            ImageLongClickListener(ImageLoadListener listener) {
                this.listener = listener;
            }

            @Override
            public boolean onLongClick(View view) {
                // Must be set before show, because the dialog's options read selectedMessage. Returning
                // true consumes the event, so no click follows the long press.
                listener.adapter.selectedMessage = listener.message;
                listener.adapter.dialog.show();
                return true;
            }
        }
    }
}
