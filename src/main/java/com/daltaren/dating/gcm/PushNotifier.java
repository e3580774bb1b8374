/*
 * Builds and posts push notifications. show assembles a builder through
 * NotificationHelper.createBuilder, adds sound and vibration and a one-shot content intent, then
 * posts at once when there is no picture, or after the picture loads or fails to load. showMessage
 * turns a chat Message into a chat intent and a text line and passes them to
 * NotificationHelper.showNotificationWithImage.
 */
package com.daltaren.dating.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.images.BitmapRounder;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.util.NotificationHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Posts the push notifications of ColFirebaseMessagingService through NotificationHelper, tagged
 * like GcmIntentService's (type name and user id).
 */
public class PushNotifier {

    private Context context;

    private PushNotifier(Context context) {
        this.context = context;
    }

    public static PushNotifier getInstance(Context context) {
        // Returns a new object on every call, holding the application context, so a notification
        // still waiting for its picture keeps no Activity alive.
        return new PushNotifier(context.getApplicationContext());
    }

    /**
     * Posted as NotificationHelper.showNotificationWithImage posts, but with sound and vibration
     * as the vibrate and sound values given here (the per-type settings) say.
     */
    public void show(final String tag, String pic, String title, String text, String ticker, final int id, boolean vibrate, boolean sound, Class<?> activityClass, Intent intent) {
        final NotificationCompat.Builder builder = NotificationHelper.createBuilder(context, tag, id, title, text, ticker)
                .setDefaults((vibrate ? NotificationCompat.DEFAULT_VIBRATE : 0) | (sound ? NotificationCompat.DEFAULT_SOUND : 0))
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (pic == null || pic.isEmpty()) {
            // Posting again with the same tag and id replaces the earlier notification instead of
            // adding a second one.
            manager.notify(tag, id, builder.build());
            return;
        }
        ImageLoader.getInstance(context).loadImage(ImageLoader.buildHttpUrl(pic, "l"), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                // The large icon is the loaded picture cut to a circle as wide as the bitmap.
                builder.setLargeIcon(BitmapRounder.round(bitmap, bitmap.getWidth()));
                manager.notify(tag, id, builder.build());
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason reason) {
                // A failed picture load still posts the notification, just without a large icon.
                manager.notify(tag, id, builder.build());
            }
        });
    }

    /**
     * A message notification, tag MESSAGE and the sender's id, opening the chat with the sender.
     * An attachment is shown as the picture label.
     */
    public void showMessage(Message message) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("contactUser", message.getProfile().toString());
        // NEW_TASK is required because the chat is started from the application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String text = message.getAttachment() != null ? context.getString(R.string.picture) : message.getMessageText();
        NotificationHelper.showNotificationWithImage(context, GcmIntentService.NotificationType.MESSAGE.name(), message.getUserId(),
                message.getUsername(), text, text, message.getProfilePic(), true, ChatActivity.class, intent);
    }
}
