/*
 * Covers how chat pushes reach the device and what they leave behind: stored rows, notifications,
 * read receipts and device registration. Each test starts a fresh BackendServer, creates anna and
 * ben, and logs anna in, so every push is handled as anna's phone. The server queues the push maps
 * that sending a message produces. The tests feed them into one of several routes: the GCM
 * broadcast, either ColFirebaseMessagingService, or GcmIntentService directly. They then check the
 * ChatDatabaseHelper rows, the notifications tagged "MESSAGE" under the sender's numeric id, and
 * server records. The static helpers push, gcmIntent and notifications are also used by
 * ChatSyncTest.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.RemoteInput;

import com.daltaren.dating.cm.NotificationBroadcastReceiver;
import com.daltaren.dating.gcm.ColFirebaseMessagingService;
import com.daltaren.dating.gcm.GcmIntentService;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import backend.BackendServer;

/** Push messages (GCM and both FCM services), the inline reply and the push token registration. */
@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {

    /**
     * Recreated for every test by setUp, so no records, users or pushes carry over between tests.
     */
    private BackendServer server;
    /**
     * The user ids that createUser returns, as strings; they are parsed to int wherever a
     * notification id or a local database key is needed.
     */
    private String anna, ben;

    @Before
    public void setUp() throws Exception {
        // A new server per test, paired with the stop in tearDown.
        server = TestBackend.start();
        anna = server.createUser("anna", "secret1", "anna@example.org", "FEMALE");
        ben = server.createUser("ben", "secret2", "ben@example.org", "MALE");
        // Only anna logs in, so the app's session, push handling and local database are hers in
        // every test.
        TestBackend.login(server, "anna", "secret1");
    }

    @After
    public void tearDown() {
        // Stopping the server here keeps it from outliving the test that started it.
        server.stop();
    }

    /** The last push of a type queued for a user by the stand-in. */
    static Map<String, String> push(BackendServer server, String user, String type) {
        // Every matching entry overwrites found, so the last push of the type wins. If the user
        // has no push of that type, null is returned.
        Map<String, String> found = null;
        for (Map<String, String> p : server.takePushes(user)) if (type.equals(p.get("type"))) found = p;
        return found;
    }

    static Intent gcmIntent(Map<String, String> data) {
        // Each push field becomes a string extra under its own key, so GcmIntentService reads the
        // same keys the push map holds.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        return intent;
    }

    static ShadowNotificationManager notifications() {
        // Notifications are looked up with tag "MESSAGE" and the sender's id as int: a push from
        // ben with id "2" is found at ("MESSAGE", 2).
        return shadowOf((NotificationManager) TestBackend.context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private boolean readOnServer(String messageId) throws Exception {
        JSONArray all = server.records("messages");
        // A linear scan over every stored message record, matched on the string id.
        for (int i = 0; i < all.length(); i++) {
            // A positive "read" value counts as read; zero does not.
            if (all.getJSONObject(i).getString("id").equals(messageId)) return all.getJSONObject(i).getLong("read") > 0;
        }
        // An id with no record reads as unread, so a wait on it just keeps waiting rather than
        // failing.
        return false;
    }

    @Test
    public void gcmMessagePushIsStoredNotifiedAndMarkedRead() throws Exception {
        final String id = server.sendMessage(ben, anna, "Hi Anna"); // the phone's first message is notified too
        Map<String, String> data = push(server, anna, "MESSAGE");
        // Sent as an ordered broadcast with the push fields as extras, so the app's registered
        // receiver gets the intent the GCM route would deliver.
        TestBackend.context().sendOrderedBroadcast(gcmIntent(data), null); // as GCM delivers it
        // Runs the queued broadcast so the receiver gets to start its service before the check
        // below.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(TestBackend.context()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the test builds GcmIntentService from the
        // recorded intent and runs handleIntent itself.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();

        // Both effects are asynchronous: the server must have marked the message read, and a
        // notification must exist under ben's id.
        TestBackend.idleUntil(() -> readOnServer(id) && notifications().getNotification("MESSAGE", Integer.parseInt(ben)) != null);
        Notification n = notifications().getNotification("MESSAGE", Integer.parseInt(ben));
        // The notification title is the sender's username, not his id.
        assertEquals("ben", n.extras.getString(Notification.EXTRA_TITLE));
        Cursor c = ChatDatabaseHelper.getInstance(TestBackend.context()).getMessages(Integer.parseInt(ben));
        // Exactly one local row for ben: the pushed message is stored once.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void noMessageNotificationWhileTheChatIsOpen() throws Exception {
        // Opening ben's chat first means the push arrives while that chat is on screen.
        ChatTest.chatWith(ben, "ben");
        server.sendMessage(ben, anna, "Hello");
        server.sendMessage(ben, anna, "Are you there?");
        ColFirebaseMessagingService fcm = Robolectric.setupService(ColFirebaseMessagingService.class);
        // push returns the last MESSAGE push, so only the second message's push is handed to the
        // service.
        fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(push(server, anna, "MESSAGE")).build());
        Cursor c = ChatDatabaseHelper.getInstance(TestBackend.context()).getMessages(Integer.parseInt(ben));
        // The pushed message is still stored while the chat is open; only the notification is held
        // back.
        assertEquals(1, c.getCount());
        c.close();
        assertEquals(0, notifications().size());

        // another member's message is notified while ben's chat is open
        String carl = server.createUser("carl", "secret3", "carl@example.org", "MALE");
        server.sendMessage(carl, anna, "Hi from carl");
        fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(push(server, anna, "MESSAGE")).build());
        // carl's notification appears although ben's chat stays open, so suppression applies only
        // to the open contact.
        TestBackend.idleUntil(() -> notifications().getNotification("MESSAGE", Integer.parseInt(carl)) != null);
    }

    @Test
    public void fcmMessagePushShowsTheNotification() throws Exception {
        server.sendMessage(ben, anna, "Hello");
        // push keeps the last MESSAGE push, so the notification text checked below comes from this
        // second message.
        server.sendMessage(ben, anna, "Hello from FCM");
        ColFirebaseMessagingService fcm = Robolectric.setupService(ColFirebaseMessagingService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(push(server, anna, "MESSAGE")).build());
        TestBackend.idleUntil(() -> notifications().getNotification("MESSAGE", Integer.parseInt(ben)) != null);
        Notification n = notifications().getNotification("MESSAGE", Integer.parseInt(ben));
        assertEquals("Hello from FCM", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void eachMessageNotificationOpensItsSendersChat() throws Exception {
        String carl = server.createUser("carl", "secret3", "carl@example.org", "MALE");
        server.sendMessage(anna, ben, "Hi all"); // server ids stay apart from the phone's row ids
        server.sendMessage(ben, anna, "From ben");
        server.sendMessage(carl, anna, "From carl");
        // GCM: GcmIntentService builds the notification itself
        for (Map<String, String> p : server.takePushes(anna)) {
            // All of anna's MESSAGE pushes go through GcmIntentService in the order the server
            // queued them.
            if ("MESSAGE".equals(p.get("type"))) Robolectric.buildIntentService(GcmIntentService.class, gcmIntent(p)).create().handleIntent();
        }
        // carl's message is the last handled, so once its notification exists, ben's was posted
        // earlier.
        TestBackend.idleUntil(() -> notifications().getNotification("MESSAGE", Integer.parseInt(carl)) != null);
        // Tapping ben's notification must open ben's chat even though carl's was posted after it.
        assertEquals(ben, chatOpenedBy(ben));

        // FCM: posted through PushNotifier
        server.sendMessage(ben, anna, "Again ben");
        server.sendMessage(carl, anna, "Again carl");
        ColFirebaseMessagingService fcm = Robolectric.setupService(ColFirebaseMessagingService.class);
        for (Map<String, String> p : server.takePushes(anna)) {
            if ("MESSAGE".equals(p.get("type"))) fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(p).build());
        }
        // Works only because chatOpenedBy cancelled all notifications; otherwise carl's
        // notification from the GCM round would satisfy this wait at once.
        TestBackend.idleUntil(() -> notifications().getNotification("MESSAGE", Integer.parseInt(carl)) != null);
        assertEquals(ben, chatOpenedBy(ben));
    }

    /** Taps the sender's message notification; the id of the contact whose chat opens. */
    private String chatOpenedBy(String sender) throws Exception {
        // Fires the notification's own PendingIntent, as a tap would, and the chat it starts is
        // recorded by Robolectric.
        notifications().getNotification("MESSAGE", Integer.parseInt(sender)).contentIntent.send();
        Intent chat = shadowOf(TestBackend.context()).getNextStartedActivity();
        ((NotificationManager) TestBackend.context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The started chat carries its contact as a JSON User string in "contactUser". The
        // returned id is compared with the sender's.
        return User.fromJsonString(chat.getStringExtra("contactUser")).getUserIdAsString();
    }

    @Test
    public void firebaseServiceHandsThePushToTheIntentService() throws Exception {
        server.sendMessage(ben, anna, "Via helper");
        com.daltaren.dating.firebase.ColFirebaseMessagingService fcm =
                Robolectric.setupService(com.daltaren.dating.firebase.ColFirebaseMessagingService.class);
        // This service, from the firebase package, is given the same push map as the gcm one.
        fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(push(server, anna, "MESSAGE")).build());
        Intent started = shadowOf(TestBackend.context()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The message text arrives at GcmIntentService as the "message" extra, so the push reached
        // it unchanged.
        assertEquals("Via helper", started.getStringExtra("message"));
        // The recorded start is run by hand, since Robolectric does not run it, before the stored
        // row is checked.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        Cursor c = ChatDatabaseHelper.getInstance(TestBackend.context()).getMessages(Integer.parseInt(ben));
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void inlineReplyIsSentAndTheNotificationUpdated() throws Exception {
        // The reply intent names the contact by id under "key_contact_user".
        Intent reply = new Intent("reply_action").putExtra("key_contact_user", ben);
        Bundle results = new Bundle();
        results.putCharSequence("key_reply_message", "Thanks!");
        // Attaches the typed text under "key_reply_message" the way the system does for an inline
        // reply, so the receiver can read it through RemoteInput.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("key_reply_message").build()}, reply, results);
        // The receiver is called directly, with no broadcast, and does its sending asynchronously.
        new NotificationBroadcastReceiver().onReceive(TestBackend.context(), reply);

        // Waits for both the sent message on the server and the reposted notification under ben's
        // id.
        TestBackend.idleUntil(() -> server.records("messages").length() == 1
                && notifications().getNotification("MESSAGE", Integer.parseInt(ben)) != null);
        assertEquals("Thanks!", server.records("messages").getJSONObject(0).getString("message"));
        // The reply is sent as anna, the logged-in user, not as the contact.
        assertEquals(anna, server.records("messages").getJSONObject(0).getString("from"));
    }

    @Test
    public void tokenIsRegisteredAndLogoutUnregistersIt() throws Exception {
        // setup drives MainActivity through create, start and resume, which is where registration
        // starts.
        Robolectric.buildActivity(MainActivity.class).setup(); // the dashboard registers the push token
        // Both must hold: the server has one device record and the "cm_id" preference is
        // non-empty. The "" default makes an unset preference count as empty.
        TestBackend.idleUntil(() -> server.records("devices").length() == 1
                && !PreferenceManager.getDefaultSharedPreferences(TestBackend.context()).getString("cm_id", "").isEmpty());
        String token = server.records("devices").getJSONObject(0).getString("registration_id");
        // The token stored on the server and the one kept in preferences must be the same string.
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(TestBackend.context()).getString("cm_id", ""));

        AppUtils.logout(TestBackend.context(), null);
        // Logout must remove the device record and end every session of anna's on the server.
        TestBackend.idleUntil(() -> server.records("devices").length() == 0 && server.user(anna).getJSONArray("sessions").length() == 0);
    }
}
