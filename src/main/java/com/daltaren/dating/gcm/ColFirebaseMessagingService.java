/*
 * Receives Firebase data pushes and turns each one into local state and notifications for the chat
 * and dating screens. onMessageReceived runs only while logged in: it picks a handler by the
 * payload's "type" string, then broadcasts the whole payload inside the app, then persists it as a
 * stored notification when Conversation defines that type. Handlers build model objects from
 * payload keys, write them through ChatDatabaseHelper, notify the matching loader URIs so
 * observing lists reload, and show notifications through PushNotifier. onNewToken sends each
 * refreshed token to the server through registerDevice.
 */
package com.daltaren.dating.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.daltaren.dating.ProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.loader.UnreadLoader;
import com.daltaren.dating.loaders.ContactLoader;
import com.daltaren.dating.loaders.LikesLoader;
import com.daltaren.dating.loaders.MessagesLoader;
import com.daltaren.dating.model.Contact;
import com.daltaren.dating.model.Conversation;
import com.daltaren.dating.model.Member;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.model.User;
import com.daltaren.dating.model.Visit.Direction;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DateFormatter;
import com.daltaren.dating.util.Preferences;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ColFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = ColFirebaseMessagingService.class.getSimpleName();

    /**
     * Constant names must equal the payload's "type" strings, and they double as notification
     * tags, which is how cancelContactNotifications finds the notifications shown for one user.
     */
    public enum PushType {
        MESSAGE,
        VISIT,
        READ,
        TYPING,
        LIKE,
        MATCH,
        DELETE_CONTACT,
        NEW_SUGGEST,
        ACTIVATE_PROFILE
    }

    /**
     * Sends the registration token together with the device's ANDROID_ID as the "registerDevice"
     * request. Only a successful response saves the token as "cm_id" and the current version code
     * as "cm_app_version"; a failure leaves both keys as they were, and exceptions are printed,
     * not rethrown.
     */
    public static void registerDevice(final Context context, final String registrationId) {
        try{
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            HashMap<String, String> params = new HashMap<>();
            params.put("registration_id", registrationId);
            params.put("android_id", androidId);
            new ApiClient(context).sendRequest("registerDevice", params, true, null, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    SharedPreferences.Editor editor = Preferences.getPreferences(context).edit();
                    editor.putString("cm_id", registrationId);
                    editor.putInt("cm_app_version", AppUtils.getVersionCode(context));
                    editor.apply();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles LIKE and MATCH pushes; exceptions from missing or bad fields are caught here, so
     * broadcasting and storing still run afterwards.
     */
    private void handleLikePush(Map<String, String> data){
        try{
            User userProfile = new User();
            userProfile.setUserId(data.get("user_id"));
            userProfile.setUsername(data.get("username"));
            userProfile.setGender(data.get("gender"));
            userProfile.setPic(data.get("profil_pic"));
            userProfile.setCity(data.get("city"));
            userProfile.setAge(data.get("age"));

            // The dispatcher passes only LIKE or MATCH with a non-null type, so anything other
            // than "MATCH" means LIKE.
            final PushType pushType = (data.get("type").equals("MATCH"))? PushType.MATCH: PushType.LIKE;

            String pushTitle = getString((pushType.equals(PushType.MATCH))? R.string.matchPushHit: R.string.matchPushLike, userProfile.getUsername());
            // For age "29" and city "Oslo" the text is "29 " plus the fromCity string plus "
            // Oslo".
            String pushText = data.get("age") + " " + getString(R.string.fromCity) + " " + data.get("city");
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("user", userProfile.toString());

            // The push type's name is the notification tag and the user id its id. Vibration and
            // sound default to on for likes and matches.
            PushNotifier.getInstance(this).show(pushType.name(), userProfile.getPic(), pushTitle, pushText, pushTitle, userProfile.getUserId(), Preferences.getPreferences(this).getBoolean("push_vibrate_faces", true), Preferences.getPreferences(this).getBoolean("push_sound_faces", true), ProfileActivity.class, intent);

            Member profileEvent = userProfile.toInteraction();
            profileEvent.setRelationType(Member.RelationType.LIKE_ME);
            profileEvent.setInsertTime(DateFormatter.dateTime.format(new Date()));
            // Every like or match first records the sender under LIKE_ME.
            ChatDatabaseHelper.getInstance(this).insertLike(profileEvent);
            getContentResolver().notifyChange(LikesLoader.likesUri(Member.RelationType.LIKE_ME), null);

            // A match reuses the same Member object with its relation switched to MATCH, so it
            // ends up in both the like-me list and the match list.
            if(pushType.equals(PushType.MATCH)){
                profileEvent.setRelationType(Member.RelationType.MATCH);
                ChatDatabaseHelper.getInstance(this).insertLike(profileEvent);
                getContentResolver().notifyChange(LikesLoader.likesUri(Member.RelationType.MATCH), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing here catches parse errors or a missing "is_request". Such an exception reaches
     * onMessageReceived's catch, which then also skips the broadcast and storing. Messages whose
     * sender equals the stored "user_id" are dropped.
     */
    private void handleMessagePush(Map<String, String> data){
        SharedPreferences prefs = Preferences.getPreferences(this);
        int senderId = Integer.parseInt(data.get("sender_id"));
        if (senderId == prefs.getInt("user_id", 0)) return;
        Message message = new Message();
        message.setMessageId(Integer.parseInt(data.get("message_id")));
        message.setContactUserId(senderId);
        message.setUserId(senderId);
        message.setUsername(data.get("username"));
        message.setGender(data.get("gender"));
        message.setProfilePic(data.get("profil_pic"));
        message.setMessageText(data.get("message"));
        message.setAttachment(data.get("attachment"));
        message.setMimeType(data.get("mimetype"));
        message.setSendTime(AppUtils.formatTimestamp(data.get("send_time")));
        message.setStatus(Message.SendStatus.SUCCEED);
        message.setRequest(data.get("is_request").equals("1"));

        // Without a profile nothing is stored and no notification is shown.
        if(message.getProfile() != null){
            final ChatDatabaseHelper databaseHelper = ChatDatabaseHelper.getInstance(this);

            final SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // The message and its contact are written in one transaction. If an SQLException skips
            // setTransactionSuccessful, endTransaction rolls both back.
            db.beginTransaction();

            long rowId = -1;
            try{
                rowId = databaseHelper.insertMessage(db, message);

                databaseHelper.markMessagesRead(senderId, DateFormatter.dateTime.format(new Date()));
                Contact contact = message.toContact();
                databaseHelper.insertContact(db, contact);

                try {
                    // The window is 30 * 60 * 1000 = 1,800,000 ms. A message sent 10 minutes ago
                    // marks the contact active; one sent 45 minutes ago leaves the flag unchanged.
                    if(DateFormatter.dateTime.parse(message.getSendTime()).getTime() > System.currentTimeMillis() - (30*60*1000)) //30min
                        databaseHelper.setContactActive(contact.getUserId(), true);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // The finally block ends the transaction and notifies the message and contact
                // lists even after a rollback.
                db.endTransaction();

                getContentResolver().notifyChange(MessagesLoader.messagesUri(senderId), null);
                getContentResolver().notifyChange(ContactLoader.CONTACTS_URI, null);
            }
            databaseHelper.close();

            // The notification needs an insert result other than -1 that also differs from the
            // message id. It also needs message pushes enabled, no chat with this sender open,
            // and, for chat requests, "notify_chat_request" enabled.
            if(rowId != -1 && message.getMessageId() != rowId){
                if(prefs.getBoolean("push_messages", true) && prefs.getInt("activity_chat_active_user_id", 0) != message.getUserId()){
                    if (!message.isRequest() || prefs.getBoolean("notify_chat_request", true)) {
                        PushNotifier.getInstance(this).showMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Shows a notification about a suggested profile; unlike the other handlers it writes nothing
     * to the database. The title joins username and age as "username, 27". The tag comes straight
     * from the payload, which the dispatcher guarantees is NEW_SUGGEST.
     */
    private void handleSuggestPush(Map<String, String> data){
        User userProfile = new User();
        userProfile.setUserId(data.get("user_id"));
        userProfile.setUsername(data.get("username"));
        userProfile.setGender(data.get("gender"));
        userProfile.setPic(data.get("profil_pic"));

        String pushType = data.get("type"); //NEW_SUGGEST
        String pushTitle = getString(R.string.newSuggestPush, userProfile.getUsername() + ", " + data.get("age"));
        String pushText = getString(R.string.fromCity) + " " + data.get("city");
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("user", userProfile.toString());
        PushNotifier.getInstance(this).show(pushType, userProfile.getPic(), pushTitle, pushText, pushTitle, userProfile.getUserId(), Preferences.getPreferences(this).getBoolean("push_vibrate_suggest", true), Preferences.getPreferences(this).getBoolean("push_sound_suggest", true), ProfileActivity.class, intent);
    }

    /**
     * Marks the sender's messages read using the payload's "read_time_format" string as given,
     * then reloads that conversation. A missing or non-numeric "sender_id" throws
     * NumberFormatException, which is caught here.
     */
    private void handleReadPush(Map<String, String> data){
        try{
            int senderId = Integer.valueOf(data.get("sender_id"));
            final ChatDatabaseHelper databaseHelper = ChatDatabaseHelper.getInstance(this);
            databaseHelper.markMessagesRead(senderId, data.get("read_time_format"));
            databaseHelper.close();

            getContentResolver().notifyChange(MessagesLoader.messagesUri(senderId), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a visit notification and records the visit as incoming, stamped with the formatted
     * "send_time".
     */
    private void handleVisitPush(Map<String, String> data){
        try{
            User userProfile = new User();
            userProfile.setUserId(data.get("user_id"));
            userProfile.setUsername(data.get("username"));
            userProfile.setGender(data.get("gender"));
            userProfile.setPic(data.get("profil_pic"));
            userProfile.setCity(data.get("city"));
            userProfile.setAge(data.get("age"));

            String pushTitle = getString(R.string.visitedYourProfil, userProfile.getUsername());
            String pushText = data.get("age") + " " + getString(R.string.fromCity) + " " + data.get("city");
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("user", userProfile.toString());

            // Unlike likes and suggestions, visit notifications default to no vibration and no
            // sound.
            PushNotifier.getInstance(this).show(PushType.VISIT.name(), userProfile.getPic(), pushTitle, pushText, pushTitle, userProfile.getUserId(), Preferences.getPreferences(this).getBoolean("push_vibrate_visits", false), Preferences.getPreferences(this).getBoolean("push_sound_visits", false), ProfileActivity.class, intent);

            final ChatDatabaseHelper databaseHelper = ChatDatabaseHelper.getInstance(this);
            databaseHelper.insertVisit(userProfile, Direction.IN, AppUtils.formatTimestamp(data.get("send_time")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every payload entry as a string extra. setPackage limits delivery to this app's own
     * receivers. It runs for every type, including TYPING and unknown ones, but not when a handler
     * has thrown.
     */
    private void broadcastPush(Map<String, String> data){
        Intent intent = new Intent("com.daltaren.dating.gcm.broadcast");
        intent.setPackage(getPackageName());
        for(Map.Entry<String, String> entry: data.entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());
        sendBroadcast(intent);
    }

    /**
     * Each new token is registered at once; its saved copy changes only after the server accepts
     * it.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);

        registerDevice(this, refreshedToken);
    }

    /**
     * Removes every trace of one contact: pending notifications and all local rows. Nothing
     * happens without a "user_id", and a non-numeric one throws NumberFormatException, which
     * onMessageReceived's catch absorbs.
     */
    private void cancelContactNotifications(Map<String, String> data){
        String userId = data.get("user_id");
        if(userId != null){
            int intUserId = Integer.parseInt(userId);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                // The untagged id and each tagged type are cancelled separately, because Android
                // keys a notification by tag and id together. READ, TYPING, DELETE_CONTACT and
                // ACTIVATE_PROFILE tags are not cancelled.
                notificationManager.cancel(intUserId);
                notificationManager.cancel(PushType.MESSAGE.name(), intUserId);
                notificationManager.cancel(PushType.VISIT.name(), intUserId);
                notificationManager.cancel(PushType.LIKE.name(), intUserId);
                notificationManager.cancel(PushType.MATCH.name(), intUserId);
                notificationManager.cancel(PushType.NEW_SUGGEST.name(), intUserId);
            }

            ChatDatabaseHelper databaseHelper = ChatDatabaseHelper.getInstance(this);
            databaseHelper.deleteContact(intUserId);
            databaseHelper.deleteMessages(intUserId);
            databaseHelper.deleteLikes(intUserId);
            databaseHelper.deleteStoredNotifications(intUserId);
            databaseHelper.deleteVisits(intUserId);
            databaseHelper.close();

            databaseHelper.setContactRead(intUserId);
        }
    }

    /**
     * A push with an empty data map is ignored. Handlers run before the broadcast and storing, so
     * listeners see the broadcast only after the database has been updated.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            try {
                // When logged out, nothing is handled, broadcast or stored.
                if (AppUtils.isLoggedIn(this) && data != null) {

                    String type = data.get("type");

                    // TYPING, a missing type and any unknown type reach no handler and are only
                    // broadcast and, if Conversation defines them, stored.
                    if(type != null && type.equals(PushType.MESSAGE.name())) {
                        handleMessagePush(data);
                    } else if(type != null && type.equals(PushType.VISIT.name())) {
                        handleVisitPush(data);
                    } else if(type != null && type.equals(PushType.READ.name())) {
                        handleReadPush(data);
                    } else if(type != null && (type.equals(PushType.LIKE.name()) || type.equals(PushType.MATCH.name()))){
                        handleLikePush(data);
                    } else if(type != null && type.equals(PushType.NEW_SUGGEST.name())){
                        handleSuggestPush(data);
                    } else if(type != null && type.equals(PushType.DELETE_CONTACT.name())) {
                        cancelContactNotifications(data);
                    } else if(type != null && type.equals(PushType.ACTIVATE_PROFILE.name())){
                        handleActivateProfile(data);
                    }

                    broadcastPush(data);

                    //store pushes whose type is a stored notification type
                    Conversation.NotificationType notificationType = null;
                    try {
                        // Only types that Conversation also defines are persisted. Any other
                        // name throws IllegalArgumentException and is skipped.
                        notificationType = Conversation.NotificationType.valueOf(type);
                    } catch (IllegalArgumentException e) {
                        // not a stored notification type
                    }
                    if(notificationType != null) storeNotification(notificationType, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves a push as an entry in the notifications list. Profile fields are copied from the
     * payload, and the date is the local receive time, not a time sent by the server.
     */
    private void storeNotification(Conversation.NotificationType type, Map<String, String> data){
        Conversation notification = new Conversation();
        notification.setType(type);
        notification.setUserId(data.get("user_id"));
        notification.setUsername(data.get("username"));
        notification.setGender(data.get("gender"));
        notification.setPic(data.get("profil_pic"));
        notification.setAge(data.get("age"));
        notification.setCity(data.get("city"));

        notification.setDate(DateFormatter.dateTime.format(new Date()));

        final ChatDatabaseHelper databaseHelper = ChatDatabaseHelper.getInstance(this);
        try {
            databaseHelper.saveStoredNotification(notification);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Observers of the notifications list are notified even when saving failed.
            getContentResolver().notifyChange(UnreadLoader.NOTIFICATIONS_URI, null);
        }
        databaseHelper.close();
    }

    /**
     * Only sets the "activated" flag in the default shared preferences; the payload's contents are
     * not read.
     */
    private void handleActivateProfile(Map<String, String> data) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("activated", true).apply();
    }
}
