/*
 * Tests LikesActivity's tabs, each a LikesFragment identified by a RelationType name in its "type"
 * argument, with a server where ben likes anna and anna likes carl. The activity syncs likes from
 * the server into ChatDatabaseHelper, and a loader per tab reads them back into the list. The
 * private helpers find a tab's fragment, then its RecyclerView, then the adapter's row count, so
 * the tests can poll rows until a load lands. The tests check the first sync, a recent stored sync
 * time that suppresses syncing, pull to refresh, and a reload after a push that must close the
 * cursor it replaces.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.daltaren.dating.fragment.LikesFragment;
import com.daltaren.dating.gcm.ColFirebaseMessagingService;
import com.daltaren.dating.loaders.LikesLoader;
import com.daltaren.dating.model.Member;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import backend.BackendServer;

/** The likes lists in LikesActivity: getLikes stored in the database, the 12-hour gate, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class LikesTest {

    private BackendServer server;
    /**
     * Server ids of the three users; only anna is logged in on the device.
     */
    private String anna, ben, carl;
    private LikesActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        anna = server.createUser("anna", "secret1", "anna@example.org", "FEMALE");
        ben = server.createUser("ben", "secret2", "ben@example.org", "MALE");
        carl = server.createUser("carl", "secret3", "carl@example.org", "MALE");
        TestBackend.login(server, "anna", "secret1");
        // ben likes anna and anna likes carl, so LIKE_ME and I_LIKE each get one row and MATCH
        // stays empty, since neither like is returned.
        server.like(ben, anna, true);
        server.like(anna, carl, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LikesFragment tab(Member.RelationType type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Tabs are matched by the enum name stored in the fragment's arguments; a missing tab
            // fails the test with its type.
            if (f instanceof LikesFragment && type.name().equals(f.getArguments().getString("type"))) return (LikesFragment) f;
        }
        throw new AssertionError("no tab " + type);
    }

    private RecyclerView list(Member.RelationType type) {
        // getView() is only non-null once the fragment's view has been created, so these helpers
        // are called after setup.
        return tab(type).getView().findViewById(R.id.list);
    }

    private int rows(Member.RelationType type) {
        return list(type).getAdapter().getItemCount();
    }

    @Test
    public void theTabsListTheLikesSyncedIntoTheDatabase() throws Exception {
        activity = Robolectric.buildActivity(LikesActivity.class).setup().get();
        // Both tabs are polled together because each fills from its own load after the sync writes
        // the database.
        TestBackend.idleUntil(() -> rows(Member.RelationType.LIKE_ME) == 1 && rows(Member.RelationType.I_LIKE) == 1);
        assertEquals(0, rows(Member.RelationType.MATCH));
        // The row is also checked in the database the loaders read, not only in the adapter.
        assertEquals(1, ChatDatabaseHelper.getInstance(activity).getLikes(Member.RelationType.LIKE_ME).getCount());

        RecyclerView likesMe = list(Member.RelationType.LIKE_ME);
        // A RecyclerView creates child views only after measure and layout; 480 by 800 is enough
        // to lay out the first row.
        likesMe.measure(0, 0);
        likesMe.layout(0, 0, 480, 800);
        assertEquals("ben", ((TextView) likesMe.getChildAt(0).findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void aRecentSyncIsNotRepeatedUntilPulledToRefresh() throws Exception {
        // One hour ago, so the stored sync time counts as recent and opening the activity must not
        // sync.
        long recent = System.currentTimeMillis() - 60 * 60 * 1000;
        PreferenceManager.getDefaultSharedPreferences(TestBackend.context()).edit().putLong("sync_time_LIKES", recent).commit();
        activity = Robolectric.buildActivity(LikesActivity.class).setup().get();
        // Nothing is expected to happen, so there is no condition to poll; 25 idles with 20 ms
        // sleeps give a sync about half a second to show up before the checks.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // An unchanged timestamp shows no sync ran, and the empty tab shows the database was not
        // filled.
        assertEquals(recent, PreferenceManager.getDefaultSharedPreferences(activity).getLong("sync_time_LIKES", 0));
        assertEquals(0, rows(Member.RelationType.LIKE_ME));

        // pull to refresh syncs, and the spinner stops when the list is reloaded
        SwipeRefreshLayout refresh = tab(Member.RelationType.LIKE_ME).getView().findViewById(R.id.swipe_refresh);
        // mListener is private in SwipeRefreshLayout, so reflection fetches it and onRefresh is
        // called as a swipe would; setRefreshing(true) first sets the spinner that the reload must
        // turn off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestBackend.idleUntil(() -> rows(Member.RelationType.LIKE_ME) == 1);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aReloadClosesTheCursorItReplaces() throws Exception {
        activity = Robolectric.buildActivity(LikesActivity.class).setup().get();
        TestBackend.idleUntil(() -> rows(Member.RelationType.LIKE_ME) == 1);
        // dan likes anna: his push stores the like and the tab reloads
        String dan = server.createUser("dan", "secret4", "dan@example.org", "MALE");
        // dan's like is added with his own session through the same request the app uses, so the
        // server holds it before the push arrives.
        TestBackend.post(server, "addLike", "session_id=" + server.session(dan) + "&user_id=" + anna + "&like=YES");
        // A LIKE push built by ChatPushTest.push is delivered straight to the messaging service,
        // which stores the like and makes the tab reload.
        Robolectric.setupService(ColFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app").setData(ChatPushTest.push(server, anna, "LIKE")).build());
        TestBackend.idleUntil(() -> rows(Member.RelationType.LIKE_ME) == 2);
        // a replaced cursor is closed when the loader's cancelled or late result reaches the main thread
        TestBackend.idleUntil(() -> shadowOf(activity.getContentResolver()).getContentObservers(LikesLoader.likesUri(Member.RelationType.LIKE_ME)).size() <= 1);
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(LikesLoader.likesUri(Member.RelationType.LIKE_ME)).size());
    }
}
