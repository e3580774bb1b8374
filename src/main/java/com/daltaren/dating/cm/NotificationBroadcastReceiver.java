/*
 * Handles the inline-reply action of message notifications. onReceive reads the typed reply and
 * sends it as a new message to the contact whose id came with the intent. The send callback then
 * calls showNotification, which rebuilds the contact's message notification for the signed-in
 * user, links it to the chat screen and posts it again.
 */
package com.daltaren.dating.cm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.Person;
import android.support.v4.app.RemoteInput;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.MainActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.gcm.GcmIntentService;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.DateFormatter;
import com.daltaren.dating.util.NotificationHelper;

import java.text.ParseException;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Get message text from the RemoteInput
		if ("reply_action".equals(intent.getAction())) {

			final Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
			// Only the id is filled in. That id is both the send target and the notification id,
			// and contact.toString() later becomes the chat screen's extra.
			final User contact = new User();
			contact.setUserId(intent.getStringExtra("key_contact_user"));

			// A reply is sent only when RemoteInput results exist; otherwise the intent is dropped
			// without feedback.
			if (remoteInput != null) {
				CharSequence text = remoteInput.getCharSequence("key_reply_message");
				if (text != null) {
					final Message message = new Message();
					message.setMessageText(text.toString());

					message.send(context, contact.getUserId(), new Message.SendCallback() {
						@Override
						public void onSent() {
							// On success the notification body is the message's username.
							showNotification(context, contact, message, message.getUsername());
						}

						@Override
						public void onError(String error) {
							// On failure the error string becomes the notification body instead.
							showNotification(context, contact, message, error);
						}
					});
				}
			}
		}

	}

	/**
	 * Posts the result of a reply. text becomes both the builder's content text and the single
	 * messaging-style entry, attributed to the signed-in user. Nothing is posted when no user is
	 * stored in preferences.
	 */
	private void showNotification(final Context context, final User contact, final Message message, String text) {

		User current = User.fromPreferences(context);
		if(current==null) return;
		Person person = new Person.Builder().setName(current.getUsername()).setKey(current.getUserIdAsString()).build();


		// Build a notification for the message.
		NotificationCompat.Builder builder = NotificationHelper.createBuilder(context,
				GcmIntentService.NotificationType.MESSAGE.name(),
				message.getUserId(),
				text,
				null,
				null);


		NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(
				person);

		try {
			// The entry's timestamp comes from parsing the message's send time. If parsing fails,
			// the exception is logged and the style is attached with no entries.
			messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(
					text,
					DateFormatter.dateTime.parse(message.getSendTime()).getTime(),
					person
					)
			);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Initial app launch needs both the activity stack, and the initial
		// notification intent.
		Intent main = new Intent(context, MainActivity.class);
		Intent clickIntent = new Intent(context, ChatActivity.class);

		clickIntent.putExtra("contactUser", contact.toString());
		// The request code is the current time cut to an int, so each reply gets its own
		// PendingIntent rather than matching an earlier one. FLAG_ONE_SHOT lets it fire only once.
		PendingIntent resultPendingIntent = PendingIntent.getActivities(context,
				(int) System.currentTimeMillis(), new Intent[]{main, clickIntent}, PendingIntent.FLAG_ONE_SHOT);
		builder.setContentIntent(resultPendingIntent);


		builder.setStyle(messagingStyle);
		builder.setSmallIcon(R.drawable.ic_stat_notify_message);
		// Tag MESSAGE plus the contact's id, as the message notification was posted, so the repost
		// replaces it.
		NotificationManagerCompat.from(context).notify(GcmIntentService.NotificationType.MESSAGE.name(), contact.getUserId(), builder.build());
	}
}
