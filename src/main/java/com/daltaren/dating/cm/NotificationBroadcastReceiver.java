package com.daltaren.dating.cm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.MainActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.model.ChatMessage;
import com.daltaren.dating.model.UserProfile;
import com.daltaren.dating.utils.DateFormats;

import java.text.ParseException;
import java.util.Date;

/**
 * Handles the inline "reply_action" from a message notification: sends the typed reply to the
 * contact, then reposts the notification with the result.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Get message text from the RemoteInput
		if ("reply_action".equals(intent.getAction())) {

			final Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
			final UserProfile contact = UserProfile.fromId(intent.getStringExtra("key_contact_user"));

			String.format("%s, %s, %s", intent.getStringExtra("key_contact_user"), remoteInput, contact.getStatus());
			// A reply is sent only when RemoteInput results exist and the contact's status is not
			// 1; otherwise the intent is dropped without feedback.
			if (remoteInput != null && contact.getStatus()!=1) {
				CharSequence text = remoteInput.getCharSequence("key_reply_message");
				String.format("text: %s", text);
				if (text != null) {
					String.format("send: %s", text.toString());
					final ChatMessage message = new ChatMessage();
					message.setMessage(text.toString());

					// Both outcomes repost the notification: on success with the sender name as
					// text, on error with the error string.
					message.send(context, contact.getId(), new ChatMessage.SendCallback() {
						@Override
						public void onSent() {
							showNotification(context, contact, message, message.getSenderName());
						}

						@Override
						public void onError(String error) {
							showNotification(context, contact, message, error);
						}
					});
				}
			}
		}

	}

	private void showNotification(final Context context, final UserProfile contact, final ChatMessage message, String text) {

		UserProfile current = UserProfile.loadCurrent(context);
		// With no stored current user, nothing is posted.
		if(current==null) return;
		Person person = current.toPerson(context);


		// Build a notification for the message.
		NotificationCompat.Builder builder = NotificationFactory.create(context).build(

				PushNotificationHelper.NotificationType.MESSAGE.name(),
				message.getSenderId(),
				text,
				null,
				false,
				false);


		NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(
				person);

		Date messageDate = null;
		// If the message date fails to parse, the style gets no message entry, but the
		// notification is still posted.
		try {
			messageDate = DateFormats.DATE_TIME.parse(message.getDate());
			messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(
					text,
					messageDate.getTime(),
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
		// The current time, cut to int, gives each post its own request code so an earlier
		// PendingIntent is not replaced. FLAG_ONE_SHOT lets it fire once. MainActivity sits under
		// ChatActivity in the back stack.
		PendingIntent resultPendingIntent = PendingIntent.getActivities(context,
				(int) System.currentTimeMillis(), new Intent[]{main, clickIntent}, PendingIntent.FLAG_ONE_SHOT);
		builder.setContentIntent(resultPendingIntent);


		builder.setStyle(messagingStyle);
		builder.setSmallIcon(R.drawable.ic_stat_notify_message);
		// Tag plus message id means a repost for the same message replaces the earlier
		// notification.
		NotificationManagerCompat.from(context).notify(PushNotificationHelper.NotificationType.MESSAGE.name(), message.getId(), builder.build());
	}
}
