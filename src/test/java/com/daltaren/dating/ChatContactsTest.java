/*
 * Robolectric tests for contact screens fed by the local chat database and the test server:
 * picking a synced contact, the server-side block list, and notifications stored from a push
 * message. A message between users becomes a contact only after DataSync.syncContacts copies it
 * into the database, so each test syncs, posts or delivers a push before opening its screen.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltaren.dating.gcm.ColFirebaseMessagingService;
import com.daltaren.dating.loaders.ContactLoader;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Picking a contact, the blocked users list and the stored notifications list. */
@RunWith(RobolectricTestRunner.class)
public class ChatContactsTest {

    private BackendServer server;
    /**
     * String ids returned by createUser, parsed to int where User ids are compared.
     */
    private String anna, ben;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        anna = server.createUser("anna", "secret1", "anna@example.org", "FEMALE");
        ben = server.createUser("ben", "secret2", "ben@example.org", "MALE");
        TestBackend.login(server, "anna", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pickingAContactReturnsIt() throws Exception {
        server.sendMessage(ben, anna, "Hi");
        // A one-element array so the sync callback, a lambda, can set it.
        final boolean[] synced = {false};
        // The sync finishes asynchronously, and opening the screen before it completes would show
        // an empty list.
        DataSync.syncContacts(TestBackend.context(), ChatDatabaseHelper.getInstance(TestBackend.context()), () -> synced[0] = true);
        TestBackend.idleUntil(() -> synced[0]);

        final SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
        final RecyclerView list = select.findViewById(R.id.list);
        // Rows are bound only after the loader delivers, so the test waits for the first view
        // holder.
        TestBackend.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The picked user comes back as a JSON string extra and is parsed with
        // User.fromJsonString.
        User picked = User.fromJsonString(shadowOf(select).getResultIntent().getStringExtra("contactUser"));
        assertEquals(Integer.parseInt(ben), picked.getUserId());

        // carl writes too: the list reloads, and the cursor it replaces is closed
        String carl = server.createUser("carl", "secret3", "carl@example.org", "MALE");
        server.sendMessage(carl, anna, "Hello");
        // The flag is still true from the first sync, so the test waits on the item count instead.
        DataSync.syncContacts(TestBackend.context(), ChatDatabaseHelper.getInstance(TestBackend.context()), () -> synced[0] = true);
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // A single observer on the contacts URI shows the reload did not leave an extra
        // registration behind.
        assertEquals(1, shadowOf(select.getContentResolver()).getContentObservers(ContactLoader.CONTACTS_URI).size());
    }

    @Test
    public void blockedUserIsListedAndUnblocked() throws Exception {
        // Blocks through the API with the logged-in user's session id, bypassing the UI.
        TestBackend.post(server, "addUserBlock", "session_id=" + server.session(anna) + "&user_id=" + ben);
        Activity blocked = Robolectric.buildActivity(BlockedContactsActivity.class).setup().get();
        final ListView list = blocked.findViewById(android.R.id.list);
        // The adapter is set only after loading, hence the null check before counting.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // getView builds a detached row for the first item, which is enough to read its text and
        // click its button.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ben", ((TextView) row.findViewById(R.id.username)).getText().toString());

        row.findViewById(R.id.button).performClick();
        // Waits for both the server's block list to empty and the empty view to show.
        TestBackend.idleUntil(() -> server.user(anna).getJSONArray("blocked").length() == 0
                && blocked.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("The user was unblocked.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedLikeIsListedOpenedAndCleared() throws Exception {
        // The messaging service is created by Robolectric and handed a LIKE message directly,
        // which stores a notification.
        ColFirebaseMessagingService push = Robolectric.setupService(ColFirebaseMessagingService.class);
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("type", "LIKE").addData("user_id", ben)
                .addData("username", "ben").addData("gender", "MALE").addData("age", "30").addData("city", "Berlin").build());

        final NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // The screen's list and emptyView fields are read directly.
        TestBackend.idleUntil(() -> screen.list.findViewHolderForAdapterPosition(0) != null);
        View row = screen.list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ben likes you", ((TextView) row.findViewById(R.id.info)).getText().toString());

        // Opening a notification starts the profile screen and marks the stored row read.
        row.findViewById(R.id.container).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        Cursor cursor = ChatDatabaseHelper.getInstance(screen).getNotifications();
        cursor.moveToFirst();
        // is_read changes from unread to 1 after the click, and the cursor is closed here because
        // the test opened it.
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("is_read")));
        cursor.close();

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear));
        TestBackend.idleUntil(() -> screen.list.getAdapter().getItemCount() == 0);
        // One more idle lets the empty view's visibility update run after the list empties.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.emptyView.getVisibility());
    }
}
