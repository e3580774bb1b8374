/*
 * Binds chat messages to RecyclerView rows, using one layout for the contact's messages and
 * another for the user's own, and marking follow-ups from the same sender. getItemViewType picks
 * one of four types, onCreateViewHolder inflates and pads the row for that type, and
 * onBindViewHolder fills it from the message at that position. Attachment images load
 * asynchronously; their tap and long-press handlers are installed when loading completes and
 * cleared if it fails. A tapped attachment reaches the show/download dialog, built once in the
 * constructor, through the shared selectedId field, and failed messages offer a retry through
 * RetryListener.
 */
package com.daltaren.dating.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.GalleryActivity;
import com.daltaren.dating.ProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.DateFormatter;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter {

    private static final String TAG = ChatAdapter.class.getSimpleName();

    /**
     * Static, so it is shared by every ChatAdapter instance; it holds each URI that has already
     * played the fade-in, so a later bind of the same image shows it without animating again.
     */
    private static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

    /**
     * Replaced by the list passed to the constructor or setMessages and held by reference; every
     * position the adapter is given indexes this list.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private ImageLoader imageLoader;
    private Context context;
    private RetryListener retryListener;
    /**
     * Built once and reused for every long-pressed attachment; it acts on whatever selectedId
     * holds when an item is chosen.
     */
    private AlertDialog attachmentDialog;
    /**
     * Attachment value last tapped or long-pressed, written by the image handlers just before the
     * gallery or dialog opens.
     */
    private String selectedId;

    public ChatAdapter(final Context context, ArrayList<Message> messages, RetryListener retryListener) {
        this.context = context;
        this.messages = messages;
        this.imageLoader = ImageLoader.getInstance(context);
        this.retryListener = retryListener;

        // The order fixes the indexes the click switch handles: 0 shows, 1 downloads.
        String[] items = {context.getString(R.string.show), context.getString(R.string.download)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        openGallery(context, selectedId);
                        break;
                    case 1:
                        // An id resolves to the extra-large "_xl" file on the image host, while a
                        // value starting with "http" or "file" replaces that URL; the file name
                        // reuses the value, so id abc saves as col_abc.jpg.
                        String url = "https://img.dating-host.example/attachment/" + selectedId + "_xl.jpg";
                        if (selectedId.startsWith("http") || selectedId.startsWith("file")) url = selectedId;
                        String fileName = "col_" + selectedId + ".jpg";
                        AppUtils.downloadFile(context, url, fileName, context.getString(R.string.chatAttachment), context.getString(R.string.downloadProgress));
                        break;
                }
            }
        });
        attachmentDialog = builder.create();
    }

    /**
     * Puts the chosen attachment first, then every other message attachment in list order,
     * skipping entries equal to the chosen one, so initItem 0 opens on it; for attachments a, b, c
     * with b chosen the list is b, a, c.
     */
    private void openGallery(Context context, String id) {
        List<String> urls = new ArrayList<>();
        urls.add(id);
        for (int i = 0; i < messages.size(); i++) {
            String attachmentId = messages.get(i).getAttachment();
            if (attachmentId != null && !id.equals(attachmentId)) {
                urls.add(attachmentId);
            }
        }
        Intent galleryIntent = new Intent(context, GalleryActivity.class);
        galleryIntent.putExtra("attachment", true);
        galleryIntent.putExtra("title", context.getString(R.string.chatAttachment));
        galleryIntent.putExtra("pictures", urls.toArray(new String[urls.size()]));
        if (context instanceof ChatActivity) {
            ChatActivity activity = (ChatActivity) context;
            if (activity.contact != null) {
                galleryIntent.putExtra("user", activity.contact.toString());
            }
        }
        galleryIntent.putExtra("initItem", 0);
        context.startActivity(galleryIntent);
    }

    /**
     * Caches the row's views; bindMessage checks status and pic for null before use, treating them
     * as possibly absent from the layout, and stores the bound message in message.
     */
    public static final class MessageViewHolder extends RecyclerView.ViewHolder {

        public Message message;
        private View content;
        private TextView text;
        private TextView timestamp;
        private ImageView pic;
        private Button retryButton;
        private ImageView status;
        private RelativeLayout imageContainer;
        private ImageView image;
        private ProgressBar progress;

        MessageViewHolder(View row) {
            super(row);

            content = row.findViewById(R.id.content);
            timestamp = row.findViewById(R.id.timestamp);
            text = row.findViewById(R.id.text);
            pic = row.findViewById(R.id.pic);
            retryButton = row.findViewById(R.id.tryAgain);
            status = row.findViewById(R.id.status);
            imageContainer = row.findViewById(R.id.imageContainer);
            image = row.findViewById(R.id.image);
            progress = row.findViewById(R.id.progress);
        }
    }

    /**
     * Types 2 and 3 use the contact's row layout, 0 and 1 the user's own.
     */
    public MessageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View row;
        if (viewType == 2 || viewType == 3) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_other, parent, false);
        } else {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_self, parent, false);
        }

        int padding = AppUtils.dpToPx(context, 3);
        if (viewType == 1 || viewType == 3) { // follow-up message of the same sender
            // INVISIBLE rather than GONE keeps the avatar's space so follow-up bubbles line up
            // with the first, and bindMessage skips loading into an avatar that is not visible;
            // follow-ups also lose their top padding.
            row.findViewById(R.id.pic).setVisibility(View.INVISIBLE);
            row.findViewById(R.id.container).setPadding(0, 0, 0, padding);
        } else {
            row.findViewById(R.id.container).setPadding(0, padding, 0, padding);
        }

        return new MessageViewHolder(row);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Message> getMessages() {
        return messages;
    }

    /**
     * Fills a possibly recycled holder, so per-message values such as the timestamp colour and
     * attachment image are reset on each bind. The whole body sits in one try, so a failing row is
     * logged and left partly bound rather than crashing the list.
     */
    public void bindMessage(final MessageViewHolder holder, int position) {

        try {
            final Message message = messages.get(position);

            holder.message = message;

            // FEMALE selects the female bubble and any other non-null gender the male one; a null
            // gender leaves the background unchanged.
            if (message.getGender() != null) {
                holder.content.setBackgroundResource(message.getGender().equals("FEMALE") ? R.drawable.chat_item_female : R.drawable.chat_item_male);
            }

            if (holder.status != null && message.getStatus().equals(Message.SendStatus.FAILED)) {
                holder.status.setVisibility(View.VISIBLE);
            }

            // Reset because a failed message bound earlier to this holder turns the timestamp red.
            holder.timestamp.setTextColor(context.getResources().getColor(R.color.whiteA70));

            String timestamp;

            // Sending shows a label and hides retry; failed shows a red error and a retry button
            // that passes this message to retryListener; any other status shows the time since
            // sending.
            if (message.getStatus().equals(Message.SendStatus.SENDING)) {
                timestamp = context.getString(R.string.sending);
                holder.retryButton.setVisibility(View.GONE);
            } else if (message.getStatus().equals(Message.SendStatus.FAILED)) {
                timestamp = context.getString(R.string.sendingError);
                holder.timestamp.setTextColor(Color.RED);
                holder.retryButton.setVisibility(View.VISIBLE);
                holder.retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (retryListener != null) {
                            retryListener.onRetry(message);
                        }
                    }
                });
            } else {
                if (holder.retryButton != null) {
                    holder.retryButton.setVisibility(View.GONE);
                }
                timestamp = AppUtils.timeAgo(context, message.getSendTime(), R.string.before);
            }

            holder.timestamp.setText(timestamp);

            if (holder.status != null) {
                // Open envelope once a read time exists, closed otherwise.
                holder.status.setImageResource(message.getReadTime() != null ? R.drawable.ic_mail_open_b3ffffff_24dp : R.drawable.ic_mail_close_b3ffffff_24dp);
            }

            // Null or empty text hides the view, so an attachment-only bubble has no blank line.
            holder.text.setVisibility(message.getMessageText() == null || message.getMessageText().isEmpty() ? View.GONE : View.VISIBLE);
            holder.text.setText(message.getMessageText());

            if (message.getAttachment() != null) {
                holder.imageContainer.setVisibility(View.VISIBLE);
                // Clears the previous image so the row does not show another message's attachment
                // while this one loads.
                holder.image.setImageResource(android.R.color.transparent);
                ImageLoadingListener listener = new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String uri, View view) {
                        holder.progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view, FailReason failReason) {
                        holder.image.setImageResource(R.drawable.ic_error_outline_blue_grey_200_48dp);
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        holder.progress.setVisibility(View.INVISIBLE);
                        holder.image.setOnClickListener(null); // prevent show gallery
                        holder.image.setOnLongClickListener(null); // prevent show dialog
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                        holder.progress.setVisibility(View.INVISIBLE);
                        if (loadedImage != null && (view instanceof ImageView)) {
                            ImageView imageView = (ImageView) view;
                            // Check-then-add on the shared list: only the first completed load of
                            // a URI animates, for 500 ms.
                            if (!loadedUrls.contains(uri)) {
                                FadeInBitmapDisplayer.animate(imageView, 500);
                                loadedUrls.add(uri);
                            }
                        }
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedId = message.getAttachment();
                                openGallery(context, message.getAttachment());
                            }
                        });
                        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The dialog reads selectedId when an item is picked, so it is set
                                // before showing; returning true consumes the long press.
                                selectedId = message.getAttachment();
                                attachmentDialog.show();
                                return true;
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {
                    }
                };
                // A value starting with "/" is loaded as a local file and a URL as it is. Anything
                // else is an id resolved to the "_l" size on the image host.
                if (message.getAttachment().startsWith("/")) {
                    imageLoader.displayWithListener(holder.image, "file://" + message.getAttachment(), "l", listener);
                } else if (message.getAttachment().startsWith("http") || message.getAttachment().startsWith("file")) {
                    imageLoader.displayWithListener(holder.image, message.getAttachment(), "l", listener);
                } else {
                    // Id abc loads abc_l.jpg, the large size, while the dialog's download uses the
                    // _xl size.
                    imageLoader.displayWithListener(holder.image, "https://img.dating-host.example/attachment/" + message.getAttachment() + "_l.jpg", "l", listener);
                }
            } else {
                holder.imageContainer.setVisibility(View.GONE);
            }

            // Follow-ups, whose avatar was hidden at inflation, skip this; other rows load the
            // sender picture at 100x100 and open the sender's profile on tap.
            if (holder.pic != null && holder.pic.getVisibility() == View.VISIBLE && message.getProfilePic() != null) {
                imageLoader.display(holder.pic, message.getProfilePic(), "100x100");
                holder.pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileActivity.start(context, message.getProfile());
                    }
                });
            }

            holder.content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CharSequence[] items = {context.getText(R.string.copyText), context.getText(R.string.showDetails)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.messageOptions);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            String sendTime, readTime;
                            switch (item) {
                                case 0:
                                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText(message.getUsername(), message.getMessageText());
                                    clipboard.setPrimaryClip(clip);
                                    dialog.dismiss();
                                    break;
                                case 1:
                                    try {
                                        // A missing time shows "-"; a time that fails to parse is
                                        // logged and no details dialog appears.
                                        sendTime = message.getSendTime() != null ? DateFormatter.of(context).formatDateTime(DateFormatter.dateTime.parse(message.getSendTime())) : "-";
                                        readTime = message.getReadTime() != null ? DateFormatter.of(context).formatDateTime(DateFormatter.dateTime.parse(message.getReadTime())) : "-";
                                        AppUtils.showDialog(context, context.getString(R.string.messageDetailsLabel), context.getString(R.string.messageDetailsContent, sendTime, readTime));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the reference without notifying the RecyclerView, so the caller must call a notify
     * method afterwards; a null list throws at the log call.
     */
    public void setMessages(ArrayList<Message> messages) {
        Log.d(TAG, "setData: " + messages.size());
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A message whose userId equals its contactUserId is the contact's (types 2 or 3), any
        // other the user's (0 or 1); the higher type applies when the previous message has the
        // same userId. Senders contact, contact, user at positions 0 to 2 give types 2, 3, 0.
        Message message = messages.get(position);
        if (message.getUserId() == message.getContactUserId()) {
            return position > 0 && messages.get(position - 1).getUserId() == message.getUserId() ? 3 : 2;
        } else {
            return position > 0 && messages.get(position - 1).getUserId() == message.getUserId() ? 1 : 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only MessageViewHolder instances.
        bindMessage((MessageViewHolder) holder, position);
    }

    /**
     * Receives the failed message when its retry button is tapped.
     */
    public static abstract class RetryListener {
        public abstract void onRetry(Message message);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

}
