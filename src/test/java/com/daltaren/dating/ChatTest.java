/*
 * Drives ChatActivity against a running BackendServer to check what the chat screen does. It
 * covers history and online state, sending text and pictures, paging older messages, typing
 * signals, copying, blocking, deleting and the menu's other screens. Users are created in setUp,
 * and each test logs in whoever's device it plays. One test switches from anna to ben after
 * clearing local chat data. The static helpers chatWith and shown are also used by ChatSyncTest.
 * Server side effects are checked through records and user objects, and screen state through the
 * adapter's message list and the action bar.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.daltaren.dating.adapter.ChatAdapter;
import com.daltaren.dating.images.ImagePickActivity;
import com.daltaren.dating.loaders.MessagesLoader;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** The chat screen's jobs, driven through ChatActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private BackendServer server;
    private String anna, ben;

    @Before
    public void setUp() throws Exception {
        // Nobody logs in here; each test logs in the user whose device it plays.
        server = TestBackend.start();
        anna = server.createUser("anna", "secret1", "anna@example.org", "FEMALE");
        ben = server.createUser("ben", "secret2", "ben@example.org", "MALE");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens ChatActivity with the contact of that id and name. */
    static ActivityController<ChatActivity> chatWith(String id, String name) {
        User contact = new User();
        contact.setUserId(id);
        contact.setUsername(name);
        // The contact travels as its JSON string in "contactUser", the same extra that the
        // notification tap reads back.
        Intent intent = new Intent(TestBackend.context(), ChatActivity.class).putExtra("contactUser", contact.toString());
        // setup takes the activity through create, start and resume before the controller is
        // returned.
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    static List<Message> shown(ChatActivity chat) {
        List<Message> m = ((ChatAdapter) chat.listView.getAdapter()).getMessages();
        // Before the first load the adapter may hold no list. An empty list lets callers check
        // size without a null check.
        return m == null ? new ArrayList<Message>() : m;
    }

    private int sentBy(String from) throws Exception {
        int n = 0;
        JSONArray all = server.records("messages");
        // Counts server message records whose "from" matches the given user id.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("from").equals(from)) n++;
        return n;
    }

    @Test
    public void openChatShowsHistoryAndOnlineState() throws Exception {
        server.sendMessage(ben, anna, "Hi Anna");
        // ben logs in through a plain server call, so he counts as active without taking over the
        // device session, which anna's login then sets.
        TestBackend.post(server, "login", "username=ben&password=secret2"); // ben is active
        TestBackend.login(server, "anna", "secret1");
        final ChatActivity chat = chatWith(ben, "ben").get();
        // Both the history and the online subtitle come back asynchronously, so the wait covers
        // both before either is checked.
        TestBackend.idleUntil(() -> shown(chat).size() == 1 && chat.getSupportActionBar().getSubtitle() != null);
        assertEquals("Hi Anna", shown(chat).get(0).getMessageText());
        assertEquals("active now", chat.getSupportActionBar().getSubtitle().toString());
        assertTrue(chat.input.isEnabled());
    }

    @Test
    public void sentTextAppearsWhenTheContactOpensTheChat() throws Exception {
        TestBackend.login(server, "anna", "secret1");
        ActivityController<ChatActivity> c = chatWith(ben, "ben");
        final ChatActivity chat = c.get();
        chat.input.setText("Hello Ben");
        chat.sendButton.performClick();
        // SUCCEED means the server accepted the send; the count below confirms exactly one record
        // from anna.
        TestBackend.idleUntil(() -> shown(chat).size() == 1 && shown(chat).get(0).getStatus() == Message.SendStatus.SUCCEED);
        assertEquals(1, sentBy(anna));
        // each reload closed the cursor it replaced: one observes the chat
        assertEquals(1, shadowOf(chat.getContentResolver()).getContentObservers(MessagesLoader.messagesUri(Integer.parseInt(ben))).size());
        // Tears the activity down fully before the device changes user.
        c.pause().stop().destroy();

        // ben on the same device: the local chat data goes as at logout
        ChatDatabaseHelper db = ChatDatabaseHelper.getInstance(TestBackend.context());
        // Clearing messages, contacts and sync times makes ben's chat start from an empty local
        // state.
        db.clearMessages();
        db.clearContacts();
        DataSync.resetSyncTimes(TestBackend.context());
        TestBackend.login(server, "ben", "secret2");
        // Opened from ben's side, the chat's history must come from the server, since nothing is
        // left locally.
        final ChatActivity benChat = chatWith(anna, "anna").get();
        TestBackend.idleUntil(() -> shown(benChat).size() == 1);
        assertEquals("Hello Ben", shown(benChat).get(0).getMessageText());
        // The message's user id is the sender, anna, even on ben's device.
        assertEquals(Integer.parseInt(anna), shown(benChat).get(0).getUserId());
    }

    @Test
    public void scrollingToTheTopLoadsOlderMessages() throws Exception {
        for (int i = 0; i < 5; i++) server.sendMessage(ben, anna, "old " + i);
        for (int i = 0; i < 50; i++) {
            if (i == 10) Thread.sleep(1100); // the older page's boundary second holds old 0-4 and new 0-9
            server.sendMessage(ben, anna, "new " + i);
        }
        TestBackend.login(server, "anna", "secret1");
        final ChatActivity chat = chatWith(ben, "ben").get();
        // The first page holds exactly 50 messages, the newest ones.
        TestBackend.idleUntil(() -> shown(chat).size() == 50);
        // The oldest shown is "new 0", so none of the five older messages is loaded yet.
        assertEquals("new 0", shown(chat).get(0).getMessageText());
        chat.listView.scrollToPosition(0); // first time: the contacts are synced and the chat reloaded
        // Waits until the contacts sync has stamped its time and the reload has finished, so the
        // next reach of the top starts a real page load.
        TestBackend.idleUntil(() -> DataSync.getSyncTime(chat, DataSync.SyncType.CONTACTS, null) > 0 && !chat.loadingMore);
        // Scrolling away and back is needed for the list to reach the top a second time.
        chat.listView.scrollToPosition(49);
        ShadowLooper.idleMainLooper();
        chat.listView.scrollToPosition(0);
        // 55 is the 50 already shown plus old 0 to 4. None of new 0 to 9 is repeated, though they
        // share the page boundary's second.
        TestBackend.idleUntil(() -> shown(chat).size() == 55);
    }

    @Test
    public void sendsAPictureFromTheGallery() throws Exception {
        for (int i = 0; i < 3; i++) server.sendMessage(ben, anna, "msg " + i);
        TestBackend.login(server, "anna", "secret1");
        final ChatActivity chat = chatWith(ben, "ben").get();
        TestBackend.idleUntil(() -> shown(chat).size() == 3);
        // With storage permission granted, the picker can start without a permission prompt.
        shadowOf(TestBackend.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        chat.sendImage.performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the choice dialog is the gallery.
        choice.getListView().performItemClick(null, 0, 0); // gallery
        ShadowLooper.idleMainLooper();
        // The picker is started for a result, with "action-gallery" as its action.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("action-gallery", pick.getStringExtra("action"));

        File jpeg = new File(TestBackend.context().getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A real 40×40 JPEG, so the chat can decode and send the picked file.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns the file's Uri under "image-path" as the picker's OK result.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("image-path", Uri.fromFile(jpeg)));
        TestBackend.idleUntil(() -> sentBy(anna) == 1);
        // Index 3 because ben's three messages were stored first.
        JSONObject sent = server.records("messages").getJSONObject(3);
        assertFalse(sent.getString("attachment").isEmpty());
        TestBackend.idleUntil(() -> shown(chat).size() == 4 && shown(chat).get(3).getStatus() == Message.SendStatus.SUCCEED);

        // the row loads the stand-in's picture URL as it is; then a tap opens the gallery at it
        // (until that load ends, the row's tap still opens the local file it showed first)
        final String url = shown(chat).get(3).getAttachment();
        // After sending, the row holds the server's http URL, not the local file.
        assertTrue(url.startsWith("http"));
        TestBackend.idleUntil(() -> {
            RecyclerView.ViewHolder row = chat.listView.findViewHolderForAdapterPosition(3);
            // performClick returns false while the row has no click listener, so the wait keeps
            // retrying.
            if (row == null || !row.itemView.findViewById(R.id.image).performClick()) return false;
            // The gallery opened by the tap must show the server URL first.
            return url.equals(shadowOf(chat).getNextStartedActivity().getStringArrayExtra("pictures")[0]);
        });
        // a long press shows the picture's options and opens no gallery
        View image = chat.listView.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.image);
        // Clears earlier starts so the null check below sees only what the long press starts.
        shadowOf(chat).clearNextStartedActivities();
        long down = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Two seconds between down and up exceed the long-press timeout, so the press counts as
        // long.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        image.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(chat).getNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void typingIsSignalledAndShown() throws Exception {
        TestBackend.post(server, "login", "username=ben&password=secret2");
        TestBackend.login(server, "anna", "secret1");
        final ChatActivity chat = chatWith(ben, "ben").get();
        // The subtitle marks the open-chat answer, after which typing is sent.
        TestBackend.idleUntil(() -> chat.getSupportActionBar().getSubtitle() != null);
        // Typing a single character is enough to send ben a TYPING push.
        chat.input.setText("H");
        TestBackend.idleUntil(() -> {
            // The wait succeeds as soon as any of ben's queued pushes is a TYPING push.
            for (Map<String, String> p : server.takePushes(ben)) if ("TYPING".equals(p.get("type"))) return true;
            return false;
        });

        // ben's typing push, as the push handler rebroadcasts it
        Intent typing = new Intent("com.daltaren.dating.gcm.broadcast").putExtra("type", "TYPING").putExtra("sender_id", ben);
        TestBackend.context().sendBroadcast(typing);
        ShadowLooper.idleMainLooper();
        // The receiver turns the broadcast into the subtitle for ben's chat.
        assertEquals("is typing…", chat.getSupportActionBar().getSubtitle().toString());
        // further typing pushes reuse the one timer thread
        int threads = Thread.activeCount();
        for (int i = 0; i < 3; i++) TestBackend.context().sendBroadcast(typing);
        ShadowLooper.idleMainLooper();
        // At most one more thread after three more pushes.
        assertTrue(Thread.activeCount() <= threads + 1);
    }

    @Test
    public void longPressCopiesAMessage() throws Exception {
        server.sendMessage(ben, anna, "Copy me");
        TestBackend.login(server, "anna", "secret1");
        final ChatActivity chat = chatWith(ben, "ben").get();
        // The row must be bound before its content view can be long-pressed.
        TestBackend.idleUntil(() -> chat.listView.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder row = chat.listView.findViewHolderForAdapterPosition(0);
        row.itemView.findViewById(R.id.content).performLongClick();
        // Item 0 of the message options copies the text.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void blockAndUnblockFromTheMenu() throws Exception {
        server.sendMessage(ben, anna, "Hi");
        TestBackend.login(server, "anna", "secret1");
        final ChatActivity chat = chatWith(ben, "ben").get();
        TestBackend.idleUntil(() -> chat.getSupportActionBar().getSubtitle() != null && shown(chat).size() == 1); // openChat answered
        // Blocking asks for confirmation; the positive button confirms it.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_block));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the block clears the history, and the open chat shows that
        TestBackend.idleUntil(() -> server.user(anna).getJSONArray("blocked").length() == 1 && !chat.input.isEnabled() && shown(chat).isEmpty());
        // A blocked chat hides the send button as well as disabling input.
        assertEquals(View.INVISIBLE, chat.sendButton.getVisibility());

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_block)); // now unblocks at once
        // The unblock also reaches the server and re-enables input.
        TestBackend.idleUntil(() -> server.user(anna).getJSONArray("blocked").length() == 0 && chat.input.isEnabled());
    }

    @Test
    public void deleteRemovesTheContact() throws Exception {
        server.sendMessage(ben, anna, "Hi");
        TestBackend.login(server, "anna", "secret1");
        final ChatActivity chat = chatWith(ben, "ben").get();
        TestBackend.idleUntil(() -> shown(chat).size() == 1);
        // Delete asks nothing here and acts at once.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        // The chat closes itself, and ben is gone from the local contacts.
        TestBackend.idleUntil(() -> chat.isFinishing() && !ChatDatabaseHelper.getInstance(chat).hasContact(Integer.parseInt(ben)));
        JSONObject contacts = TestBackend.post(server, "getContacts", "session_id=" + server.session(anna));
        // The server's contact list for anna is empty too.
        assertEquals(0, contacts.getJSONArray("response").length());
        Cursor c = ChatDatabaseHelper.getInstance(chat).getMessages(Integer.parseInt(ben));
        // ben's local messages are removed along with the contact.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void menuOpensProfileAndReport() throws Exception {
        TestBackend.login(server, "anna", "secret1");
        ChatActivity chat = chatWith(ben, "ben").get();
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_report));
        // Report opens ReportActivity for the contact.
        Intent report = shadowOf(chat).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.menu_profil));
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The chat is finishing once both menu items have been used.
        assertTrue(chat.isFinishing());
    }
}
