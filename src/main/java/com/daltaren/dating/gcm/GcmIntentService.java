/*
 * Handles incoming cloud push messages on a worker thread: onHandleIntent lets only ordinary data
 * messages through, dispatchIntent checks that a user is logged in and routes on the "type" extra
 * to one handler, then re-broadcasts the extras inside the app. The handlers keep the local chat
 * database in step with the server (new messages, read receipts, likes, matches, deleted
 * contacts), notify content URIs so loaders re-query, and post system notifications tagged by
 * event type and the other user's id. When no user is logged in, the device is unregistered from
 * push instead.
 */
package com.daltaren.dating.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.ProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.images.BitmapRounder;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.loaders.ContactLoader;
import com.daltaren.dating.loaders.LikesLoader;
import com.daltaren.dating.loaders.MessagesLoader;
import com.daltaren.dating.model.Member;
import com.daltaren.dating.model.Member.RelationType;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DateFormatter;
import com.daltaren.dating.util.NotificationHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Date;
import java.util.HashMap;

public class GcmIntentService extends IntentService {

    private static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        // The name passed to IntentService names its worker thread.
        super("GcmIntentService");
    }

    /**
     * Values of the "type" extra understood by dispatchIntent; the names also serve as
     * notification tags, so a later notification with the same tag and user id replaces the
     * earlier one.
     */
    public static enum NotificationType {
        MESSAGE,
        VISIT,
        READ,
        TYPING,
        LIKE,
        MATCH,
        DELETE_CONTACT,
        NEW_SUGGEST,
		ACTIVATE_PROFILE,
    }

    /**
     * Copies every extra of the push into an app-local broadcast; setPackage limits delivery to
     * receivers in this package, so open screens can react to any push type, including types no
     * handler knows.
     */
    private void broadcastIntent(Intent intent) {
        Intent broadcast = new Intent("com.daltaren.dating.gcm.broadcast");
        broadcast.setPackage(getPackageName());
        broadcast.putExtras(intent);
        sendBroadcast(broadcast);
    }

    private void handleMessage(Intent intent) {

        //store data
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // parseInt throws if sender_id is missing or not a number; the exception reaches
        // dispatchIntent's catch, which also skips the re-broadcast.
        final int senderId = Integer.parseInt(intent.getStringExtra("sender_id"));
        // A push whose sender matches the id stored under the "user_id" preference is ignored.
        if (senderId != prefs.getInt("user_id", 0)) {

            final Message message = new Message();
            message.setMessageId(Integer.parseInt(intent.getStringExtra("message_id")));
            // Contact and author are both the sender, since this message was received from them.
            message.setContactUserId(senderId);
            message.setUserId(senderId);
            message.setUsername(intent.getStringExtra("username"));
            message.setGender(intent.getStringExtra("gender"));
            message.setProfilePic(intent.getStringExtra("profil_pic"));
            message.setMessageText(intent.getStringExtra("message"));
            message.setAttachment(intent.getStringExtra("attachment"));
            message.setSendTime(AppUtils.formatTimestamp(intent.getStringExtra("send_time")));
            message.setStatus(Message.SendStatus.SUCCEED);
            // Throws if is_request is absent; "1" marks a chat request, any other value a normal
            // message.
            message.setRequest(intent.getStringExtra("is_request").equals("1"));

            // Picture messages show the picture string resource instead of their text in the
            // notification.
            String pushText = message.getMessageText();
            if (message.getAttachment() != null)
                pushText = getString(R.string.picture);
            if (message.getUsername() != null) {
                Log.d(TAG, "add new contact/update " + senderId);

                long rowId = -1;
                ChatDatabaseHelper chatDatabaseHelper = ChatDatabaseHelper.getInstance(GcmIntentService.this);
                SQLiteDatabase db = chatDatabaseHelper.getWritableDatabase();
                // Message and contact rows are written in one transaction on db and committed only
                // if no SQLException was thrown; rowId keeps -1 unless insertMessage returned, and
                // -1 suppresses the notification below.
                db.beginTransaction();
                try {
                    rowId = chatDatabaseHelper.insertMessage(db, message);
                    // Marks the sender's messages read with the current time formatted by
                    // DateFormatter.dateTime; this call is not handed db.
                    chatDatabaseHelper.markMessagesRead(senderId, DateFormatter.dateTime.format(new Date()));
                    chatDatabaseHelper.insertContact(db, message.toContact());
                    db.setTransactionSuccessful();
                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                } finally {
                    // Observers of this chat and of the contact list are told to re-query even
                    // when the transaction rolled back.
                    db.endTransaction();
                    getContentResolver().notifyChange(MessagesLoader.messagesUri(senderId), null);
                    getContentResolver().notifyChange(ContactLoader.CONTACTS_URI, null);
                }

                chatDatabaseHelper.close();

                // Reports the message as read to the server through the readMessage request,
                // whatever the database outcome.
                HashMap<String, String> params = new HashMap<>();
                params.put("message_id", String.valueOf(message.getMessageId()));
                new ApiClient(this).sendRequest("readMessage", params, true, null, null);

                // A notification is considered only when insertMessage returned a row id that is
                // neither -1 nor equal to the server message id, e.g. rowId 57 with message_id 12
                // passes, rowId 12 with message_id 12 does not.
                if (rowId != -1 && message.getMessageId() != rowId) {
	                // Three preference gates follow: message pushes enabled (default true), the
	                // chat screen flagged not active (default false), and for chat requests the
	                // notify_chat_request switch (default true).
	                if (prefs.getBoolean("push_messages", true)) {

		                if (!prefs.getBoolean("activity_chat_active", false)) {
		                    if (!message.isRequest() || prefs.getBoolean("notify_chat_request", true)) {

		                        Intent chatIntent = new Intent(this, ChatActivity.class);
		                        chatIntent.putExtra("contactUser", message.getProfile().toString());
		                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		                        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		                        // pushText is passed for both of the helper's text parameters; the
		                        // MESSAGE tag plus sender id gives one notification per sender.
		                        final NotificationCompat.Builder builder = NotificationHelper.createBuilder(this,
		                                NotificationType.MESSAGE.name(),
		                                senderId,
		                                message.getUsername(),
		                                pushText,
		                                pushText);

		                        builder.setSmallIcon(R.drawable.ic_stat_notify_message);
		                        builder.setPriority(Notification.PRIORITY_HIGH);
		                        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

		                        Intent contentIntent = new Intent(this, ProfileActivity.class);
		                        contentIntent.putExtra("user", message.getProfile().toString());

		                        // Tapping the notification body opens the chat, not the profile. The
		                        // sender id as request code keeps one PendingIntent per sender.
		                        builder.setContentIntent(PendingIntent.getActivity(this, senderId, chatIntent,
		                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

		                        // The Profile action opens ProfileActivity with the sender's
		                        // profile and the Answer action opens the chat; both use
		                        // message.hashCode() as request code.
		                        builder.addAction(R.drawable.ic_person_white_24dp, getString(R.string.profile), PendingIntent
		                                .getActivity(this, message.hashCode(), contentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

		                        builder.addAction(R.drawable.ic_chat_white_24dp, getString(R.string.answer), PendingIntent
                                       .getActivity(this, message.hashCode(), chatIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
		                        // Without a profile picture the notification is posted at once,
		                        // with no large icon and no expanded style.
		                        if (message.getProfilePic() == null) {
		                            notificationManager.notify(NotificationType.MESSAGE.name(), senderId, builder.build());
		                        } else {
		                            final ImageLoader imageLoader = ImageLoader.getInstance(this);
		                            // Otherwise posting waits for the avatar load: a failed load
		                            // posts the plain notification, a cancelled load posts
		                            // nothing.
		                            imageLoader.loadImage(ImageLoader.buildHttpUrl(message.getProfilePic(), "l"), new ImageLoadingListener() {
		                                @Override
		                                public void onLoadingStarted(String imageUri, View view) {

		                                }

		                                @Override
		                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		                                    notificationManager.notify(NotificationType.MESSAGE.name(), senderId, builder.build());
		                                }

		                                @Override
		                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


		                                    // If rounding throws, the unrounded bitmap is used as
		                                    // the large icon.
		                                    Bitmap rounded = loadedImage;
		                                    try {
		                                        rounded = BitmapRounder.round(loadedImage, loadedImage.getWidth());
		                                    } catch (Exception e) {
		                                        e.printStackTrace();
		                                    }
		                                    builder.setLargeIcon(rounded);

		                                    // A picture message also loads the attachment (https
		                                    // URL, while the avatar uses an http URL) and shows it
		                                    // in BigPictureStyle; if that load fails the
		                                    // notification goes out with just the avatar.
		                                    if (message.getAttachment() != null) {
		                                        imageLoader.loadImage(ImageLoader.buildHttpsUrl(message.getAttachment(), "l"), new ImageLoadingListener() {

		                                            @Override
		                                            public void onLoadingStarted(String imageUri, View view) {

		                                            }

		                                            @Override
		                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		                                                notificationManager.notify(NotificationType.MESSAGE.name(), senderId, builder.build());
		                                            }

		                                            @Override
		                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		                                                builder.setStyle(new NotificationCompat.BigPictureStyle()
		                                                        .bigPicture(loadedImage));
		                                                notificationManager.notify(NotificationType.MESSAGE.name(), senderId, builder.build());
		                                            }

		                                            @Override
		                                            public void onLoadingCancelled(String imageUri, View view) {

		                                            }
		                                        });
		                                    } else {
		                                        // Text messages expand to show the full message
		                                        // text.
		                                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message.getMessageText()));
		                                        notificationManager.notify(NotificationType.MESSAGE.name(), senderId, builder.build());
		                                    }
		                                }

		                                @Override
		                                public void onLoadingCancelled(String imageUri, View view) {

		                                }
		                            });

		                        }
		                    }
		                }
	                }
                }

                Log.d(TAG, "receiver message " + intent.getStringExtra("message"));
            }


        }
    }

    /**
     * Builds a visit notification: the title names the visitor and the body reads gender label,
     * comma, age, the fromCity string and the city.
     */
    private void handleVisit(Intent intent) {

        User visitUser = new User();
        visitUser.setUserId(intent.getStringExtra("user_id"));
        visitUser.setUsername(intent.getStringExtra("username"));
        visitUser.setGender(intent.getStringExtra("gender"));
        visitUser.setPic(intent.getStringExtra("profil_pic"));



        String notifyTitle = getString(R.string.visitedYourProfil, visitUser.getUsername());
        String notifyMessage = AppUtils.getGenderLabel(this, intent.getStringExtra("gender")) + ", " + intent.getStringExtra("age") + " " + getString(R.string.fromCity) + " " + intent.getStringExtra("city");

        Intent notificationIntent = new Intent(this, ProfileActivity.class);
        notificationIntent.putExtra("user", visitUser.toString());
        // Opening clears the existing task before showing the visitor's profile, whereas the like,
        // match and suggestion notifications only add FLAG_ACTIVITY_NEW_TASK.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The VISIT tag and visitor id go to NotificationHelper; handleDeleteContact cancels the
        // VISIT tag for the same user id.
        NotificationHelper.showNotificationWithImage(this,
                NotificationType.VISIT.name(),
                visitUser.getUserId(),
                notifyTitle,
                notifyMessage,
                notifyTitle,
                visitUser.getPic(),
                true,
                ProfileActivity.class,
                notificationIntent
        );

    }

    /**
     * Calls markMessagesRead for sender_id with the server-supplied read_time_format and refreshes
     * that chat's observers; any failure, such as a missing or non-numeric sender_id, is only
     * logged.
     */
    private void handleRead(Intent intent) {
        try {
            int sender = Integer.valueOf(intent.getStringExtra("sender_id"));
            ChatDatabaseHelper dbHelper = ChatDatabaseHelper.getInstance(this);
            dbHelper.markMessagesRead(sender, intent.getStringExtra("read_time_format"));
            dbHelper.close();
            getContentResolver().notifyChange(MessagesLoader.messagesUri(sender), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleLikeOrMatch(Intent intent) {
        try {
            User matchUser = new User();
            matchUser.setUserId(intent.getStringExtra("user_id"));
            matchUser.setUsername(intent.getStringExtra("username"));
            matchUser.setGender(intent.getStringExtra("gender"));
            matchUser.setPic(intent.getStringExtra("profil_pic"));
            // Only the exact string "MATCH" yields MATCH; LIKE and any other value are treated as
            // LIKE_ME.
            RelationType relationType = intent.getStringExtra("type").equals("MATCH") ? RelationType.MATCH : RelationType.LIKE_ME;

            String notifyTitle = getString(relationType.equals(RelationType.MATCH) ? R.string.matchPushHit :  R.string.matchPushLike, matchUser.getUsername());
            String notifyMessage = AppUtils.getGenderLabel(this, intent.getStringExtra("gender")) + ", " + intent.getStringExtra("age") + " " + getString(R.string.fromCity) + " " + intent.getStringExtra("city");

            Intent notificationIntent = new Intent(this, ProfileActivity.class);
            notificationIntent.putExtra("user", matchUser.toString());
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The notification tag is the relation name, "LIKE_ME" or "MATCH", so a like and a
            // match from the same user are separate notifications.
            NotificationHelper.showNotificationWithImage(this,
                    relationType.name(),
                    matchUser.getUserId(),
                    notifyTitle,
                    notifyMessage,
                    notifyTitle,
                    matchUser.getPic(),
                    true,
                    ProfileActivity.class,
                    notificationIntent);

            // Every like or match first stores a LIKE_ME row stamped with the current time; a
            // match then stores the same member again as MATCH, so it lands in both lists and both
            // URIs are notified.
            Member member = matchUser.toInteraction();
            member.setRelationType(RelationType.LIKE_ME);
            member.setInsertTime(DateFormatter.dateTime.format(new Date()));
            ChatDatabaseHelper.getInstance(this).insertLike(member);
            getContentResolver().notifyChange(LikesLoader.likesUri(RelationType.LIKE_ME), null);

            if(relationType.equals(RelationType.MATCH)) {
                member.setRelationType(RelationType.MATCH);
                ChatDatabaseHelper.getInstance(this).insertLike(member);
                getContentResolver().notifyChange(LikesLoader.likesUri(RelationType.MATCH), null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlike the other handlers, the raw "type" extra, NEW_SUGGEST when reached from
     * dispatchIntent, is used as the notification tag.
     */
    private void handleNewSuggest(Intent intent) {

        User suggestedUser = new User();
        suggestedUser.setUserId(intent.getStringExtra("user_id"));
        suggestedUser.setUsername(intent.getStringExtra("username"));
        suggestedUser.setGender(intent.getStringExtra("gender"));
        suggestedUser.setPic(intent.getStringExtra("profil_pic"));
        String type = intent.getStringExtra("type");

        String notifyTitle = getString(R.string.newSuggestPush, suggestedUser.getUsername());
        String notifyMessage = AppUtils.getGenderLabel(this, intent.getStringExtra("gender")) + ", " + intent.getStringExtra("age") + " " + getString(R.string.fromCity) + " " + intent.getStringExtra("city");

        Intent notificationIntent = new Intent(this, ProfileActivity.class);
        notificationIntent.putExtra("user", suggestedUser.toString());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationHelper.showNotificationWithImage(this,
                type,
                suggestedUser.getUserId(),
                notifyTitle,
                notifyMessage,
                notifyTitle,
                suggestedUser.getPic(),
                true,
                ProfileActivity.class,
                notificationIntent);
    }

    /**
     * Without user_id nothing is removed, only logged; otherwise the MESSAGE, VISIT, MATCH and
     * LIKE_ME notifications for that id are cancelled and the user's contact, messages, visits and
     * likes are deleted locally.
     */
    private void handleDeleteContact(Intent intent) {

        String userIdExtra = intent.getStringExtra("user_id");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(userIdExtra != null) {
            // parseInt throws on a non-numeric id; dispatchIntent catches it and skips the
            // re-broadcast.
            int userId = Integer.parseInt(userIdExtra);
            notificationManager.cancel(NotificationType.MESSAGE.name(), userId);
            notificationManager.cancel(NotificationType.VISIT.name(), userId);
            notificationManager.cancel(NotificationType.MATCH.name(), userId);
            notificationManager.cancel(RelationType.LIKE_ME.name(), userId);
            ChatDatabaseHelper dbHelper = ChatDatabaseHelper.getInstance(this);
            dbHelper.deleteContact(userId);
            dbHelper.deleteMessages(userId);
            dbHelper.deleteVisits(userId);
            dbHelper.deleteLikes(userId);
            dbHelper.close();
        }

        Log.d(TAG, "delete contact " + userIdExtra);
    }

    /**
     * Records activation by setting the "activated" preference to true; apply writes it
     * asynchronously.
     */
    private void handleActivateProfile(Intent intent) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("activated", true).apply();
    }

    /**
     * Every recognised or unknown type is re-broadcast after its handler, unless an exception
     * escaped a handler and reached the catch below.
     */
    public void dispatchIntent(Intent intent) {
        try {

            // A logged-out device unregisters from push through GcmRegistrar instead of handling
            // anything.
            if (AppUtils.isLoggedIn(this)) {
                String type = intent.getStringExtra("type");
                // Matching is by exact string; READ also accepts "READED", and LIKE and MATCH
                // share one handler.
                if (type != null && type.equals(NotificationType.MESSAGE.name()))
                    handleMessage(intent);
                else if (type != null && type.equals(NotificationType.VISIT.name()))
                    handleVisit(intent);
                else if (type != null && (type.equals(NotificationType.READ.name())||type.equals("READED")))
                    handleRead(intent);
                else if (type != null && (type.equals(NotificationType.LIKE.name()) || type.equals(NotificationType.MATCH.name())))
                    handleLikeOrMatch(intent);
                else if (type != null &&type.equals(NotificationType.NEW_SUGGEST.name()))
                    handleNewSuggest(intent);
                else if (type != null &&type.equals(NotificationType.DELETE_CONTACT.name()))
                    handleDeleteContact(intent);
                else if (type != null &&type.equals(NotificationType.ACTIVATE_PROFILE.name()))
                    handleActivateProfile(intent);
                else
                    Log.d(TAG, "no action for type: " + type);
                broadcastIntent(intent);
            } else GcmRegistrar.create(this).unregister();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            try {
                Bundle extras = intent.getExtras();
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                if (gcm != null) {
                    String messageType = gcm.getMessageType(intent);

                    if (extras != null && !extras.isEmpty())  // has effect of unparcelling Bundle
                    {
                        // Send errors and deleted-message notices are only logged; only
                        // MESSAGE_TYPE_MESSAGE reaches dispatchIntent.
                        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                            Log.d(TAG, extras.toString());
                        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                            Log.d(TAG, extras.toString());
                        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                            dispatchIntent(intent);
                            Log.i(TAG, "Received: " + extras.toString());
                        }
                    }

                    // Reached after any of the branches above, including empty extras, handing the
                    // intent to GcmBroadcastReceiver.completeWakefulIntent.
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
