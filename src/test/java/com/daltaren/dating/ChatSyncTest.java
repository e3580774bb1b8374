/*
 * Checks the rules the chat code relies on: sync replaces local contacts and messages, paged loads
 * add without duplicates, and a failed send is retried on the same row. It also covers the contact
 * loader's single delivery, the chat's active flag and typing receiver across pause and resume,
 * and the removal of a like notification by a DELETE_CONTACT push. Each test starts a fresh server
 * with anna and ben, logs anna in and uses the shared ChatDatabaseHelper instance. Asynchronous
 * calls report through callbacks or flags that TestBackend.idleUntil waits on.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;

import com.daltaren.dating.gcm.GcmIntentService;
import com.daltaren.dating.loaders.ContactLoader;
import com.daltaren.dating.model.Contact;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** The rules the chat jobs rest on: the sync merge, the failed send and its retry, the contact loader, the chat's pause and resume, and the delete-contact push. */
@RunWith(RobolectricTestRunner.class)
public class ChatSyncTest {

    private BackendServer server;
    private String anna, ben;
    /**
     * The same helper instance the app code uses, so rows the test inserts are the ones sync and
     * the loaders see.
     */
    private ChatDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        anna = server.createUser("anna", "secret1", "anna@example.org", "FEMALE");
        ben = server.createUser("ben", "secret2", "ben@example.org", "MALE");
        TestBackend.login(server, "anna", "secret1");
        db = ChatDatabaseHelper.getInstance(TestBackend.context());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Closes the cursor after reading its size, so callers can pass a fresh query inline.
     */
    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void syncReplacesContactsAndMessagesAndPagingKeepsThem() throws Exception {
        // stale local state: a contact the server no longer has, an unsent row for ben
        SQLiteDatabase w = db.getWritableDatabase();
        Contact gone = new Contact();
        // Id 999 belongs to no user on the server, so a correct sync must drop this contact.
        gone.setUserId(999);
        gone.setUsername("gone");
        db.insertContact(w, gone);
        Message failed = new Message();
        failed.setContactUserId(Integer.parseInt(ben));
        failed.setMessageId(12345);
        failed.setMessageText("unsent");
        failed.setSendTime("2020-01-01 10:00:00");
        // A failed local row for ben that the server never received.
        failed.setStatus(Message.SendStatus.FAILED);
        db.insertMessage(w, failed);
        server.sendMessage(ben, anna, "one");
        server.sendMessage(anna, ben, "two");

        // One flag per asynchronous call. An array lets the lambdas and the anonymous callback
        // assign to it.
        final boolean[] done = {false, false};
        DataSync.syncContacts(TestBackend.context(), db, () -> done[0] = true);
        TestBackend.idleUntil(() -> done[0]);
        ArrayList<Contact> contacts = Contact.listFromCursor(db.getContacts());
        // Only ben is left: the sync replaced the local contact list rather than merging with it.
        assertEquals(1, contacts.size());
        assertEquals(Integer.parseInt(ben), contacts.get(0).getUserId());
        // One unread: only ben's "one" counts, since "two" was sent by anna herself.
        assertEquals(1, contacts.get(0).getUnreadCount());

        // With 0 in both bound arguments the load replaces ben's rows. The failed "unsent" row is
        // gone and the two server messages remain.
        DataSync.loadMessages(Integer.parseInt(ben), 0, 0, TestBackend.context(), db, new DataSync.MessagesCallback() {
            @Override
            public void onLoaded(ArrayList<Message> messages) {
                done[1] = true;
            }
        });
        TestBackend.idleUntil(() -> done[1]);
        ArrayList<Message> stored = Message.listFromCursor(TestBackend.context(), db.getMessages(Integer.parseInt(ben)));
        assertEquals(2, stored.size());
        // Rows come back oldest first, so ben's earlier "one" is at index 0.
        assertEquals("one", stored.get(0).getMessageText());
        assertTrue(DataSync.getSyncTime(TestBackend.context(), DataSync.SyncType.MESSAGES, Integer.parseInt(ben)) > 0);

        // a bounded (paging) load adds to the rows; a message arriving twice is stored once
        done[1] = false;
        // The bound is five seconds in the future, so both server messages fall before it. The
        // callback only sets the flag when both come back.
        DataSync.loadMessages(Integer.parseInt(ben), System.currentTimeMillis() + 5000, 0, TestBackend.context(), db, new DataSync.MessagesCallback() {
            @Override
            public void onLoaded(ArrayList<Message> messages) {
                done[1] = messages.size() == 2;
            }
        });
        TestBackend.idleUntil(() -> done[1]);
        // Still two rows after both messages arrived again, so rows are merged by message id
        // rather than added twice.
        assertEquals(2, count(db.getMessages(Integer.parseInt(ben))));

        // a contact summary with an unknown count (-1) adds one unread message
        Contact summary = contacts.get(0);
        // An unread count of -1 marks the summary's count as unknown.
        summary.setUnreadCount(-1);
        db.insertContact(db.getWritableDatabase(), summary);
        // Inserting it adds one to the stored count: 1 becomes 2.
        assertEquals(2, Contact.listFromCursor(db.getContacts()).get(0).getUnreadCount());
    }

    @Test
    public void blockedSendFailsAndRetryUpdatesTheSameRow() throws Exception {
        // ben blocks anna through the server API, so anna's next send to him is refused.
        TestBackend.post(server, "addUserBlock", "session_id=" + server.session(ben) + "&user_id=" + anna);
        // get returns the activity that chatWith has already taken through setup.
        final ChatActivity chat = ChatTest.chatWith(ben, "ben").get();
        chat.input.setText("Can we talk?");
        chat.sendButton.performClick();
        Cursor c = db.getMessages(Integer.parseInt(ben));
        c.moveToFirst();
        // The row is written locally before the server answers, under a positive temporary id.
        assertTrue("temporary id is positive", c.getInt(c.getColumnIndex("message_id")) > 0);
        c.close();

        // The send is refused: the one shown row turns FAILED and the server stores nothing.
        TestBackend.idleUntil(() -> ChatTest.shown(chat).size() == 1 && ChatTest.shown(chat).get(0).getStatus() == Message.SendStatus.FAILED);
        assertEquals(0, server.records("messages").length());
        // Lets the queued error dialog show before its text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("This user has blocked you.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        TestBackend.post(server, "removeUserBlock", "session_id=" + server.session(ben) + "&user_id=" + anna);
        // Waits until the row is bound to a view before its retry control is looked up.
        TestBackend.idleUntil(() -> chat.listView.findViewHolderForAdapterPosition(0) != null);
        View retry = chat.listView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tryAgain);
        // The retry control is visible only on the failed row.
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        TestBackend.idleUntil(() -> ChatTest.shown(chat).size() == 1 && ChatTest.shown(chat).get(0).getStatus() == Message.SendStatus.SUCCEED);
        assertEquals(1, server.records("messages").length());
        // After the retry the shown row carries the server's id in place of the temporary one.
        assertEquals(server.records("messages").getJSONObject(0).getString("id"),
                String.valueOf(ChatTest.shown(chat).get(0).getMessageId()));
        // One local row remains, so the retry updated the failed row instead of adding a second
        // one.
        assertEquals(1, count(db.getMessages(Integer.parseInt(ben))));
    }

    @Test
    public void contactLoaderDeliversOncePerLoad() throws Exception {
        Contact contact = new Contact();
        contact.setUserId(Integer.parseInt(ben));
        contact.setUsername("ben");
        db.insertContact(db.getWritableDatabase(), contact);
        ContactLoader loader = new ContactLoader(TestBackend.context(), db);
        final int[] deliveries = {0};
        // The listener counts every result the loader hands back.
        loader.registerListener(0, (l, data) -> deliveries[0]++);
        loader.startLoading();
        TestBackend.idleUntil(() -> deliveries[0] > 0);
        // Waits again after the first delivery and runs the main looper, so a late second delivery
        // would be counted before the assertion.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(1, deliveries[0]);
    }

    private int typingReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(TestBackend.context()).getRegisteredReceivers()) {
            // Counts the receivers registered for the action that typing broadcasts use.
            if (w.getIntentFilter().hasAction("com.daltaren.dating.gcm.broadcast")) n++;
        }
        return n;
    }

    @Test
    public void chatStaysActiveAfterPauseAndResume() throws Exception {
        ActivityController<ChatActivity> c = ChatTest.chatWith(ben, "ben");
        c.pause().resume(); // e.g. a permission prompt over the chat
        // The chat must still count as active after resuming.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(TestBackend.context()).getBoolean("activity_chat_active", false));
        // Exactly one typing receiver: resuming did not register a second one.
        assertEquals(1, typingReceivers());
        c.pause();
        assertEquals(0, typingReceivers());
        // The default is true, so this passes only if pausing stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(TestBackend.context()).getBoolean("activity_chat_active", true));
    }

    @Test
    public void deleteContactPushRemovesTheLikeNotification() throws Exception {
        Map<String, String> like = new HashMap<>();
        like.put("type", "LIKE");
        like.put("user_id", ben);
        like.put("username", "ben");
        like.put("gender", "MALE");
        // A LIKE push posts a notification tagged "LIKE_ME" under the liker's id.
        Robolectric.buildIntentService(GcmIntentService.class, ChatPushTest.gcmIntent(like)).create().handleIntent();
        assertNotNull(ChatPushTest.notifications().getNotification("LIKE_ME", Integer.parseInt(ben)));

        Map<String, String> delete = new HashMap<>();
        delete.put("type", "DELETE_CONTACT");
        delete.put("user_id", ben);
        // A DELETE_CONTACT push for the same user must cancel that notification.
        Robolectric.buildIntentService(GcmIntentService.class, ChatPushTest.gcmIntent(delete)).create().handleIntent();
        assertNull(ChatPushTest.notifications().getNotification("LIKE_ME", Integer.parseInt(ben)));
    }
}
