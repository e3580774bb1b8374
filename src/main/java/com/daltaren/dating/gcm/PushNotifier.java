package com.daltaren.dating.gcm;

import android.content.Context;
import android.content.Intent;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.util.NotificationHelper;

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
        return new PushNotifier(context.getApplicationContext());
    }

    /**
     * NotificationHelper applies the global push_vibrate and push_sound settings, so the vibrate
     * and sound values given here are not used.
     */
    public void show(String tag, String pic, String title, String text, String ticker, int id, boolean vibrate, boolean sound, Class<?> activityClass, Intent intent) {
        NotificationHelper.showNotificationWithImage(context, tag, id, title, text, ticker, pic, true, activityClass, intent);
    }

    /**
     * A message notification, tag MESSAGE and the sender's id, opening the chat with the sender.
     * An attachment is shown as the picture label.
     */
    public void showMessage(Message message) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("contactUser", message.getProfile().toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String text = message.getAttachment() != null ? context.getString(R.string.picture) : message.getMessageText();
        NotificationHelper.showNotificationWithImage(context, GcmIntentService.NotificationType.MESSAGE.name(), message.getUserId(),
                message.getUsername(), text, text, message.getProfilePic(), true, ChatActivity.class, intent);
    }
}
