package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daltaren.dating.fragment.VisitsFragment;
import com.daltaren.dating.gcm.ColFirebaseMessagingService;
import com.daltaren.dating.loaders.VisitsLoader;
import com.daltaren.dating.model.Visit;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import backend.BackendServer;

/** VisitsActivity: the IN and OUT tabs over getInAndOutVisits, and a failed sync. */
@RunWith(RobolectricTestRunner.class)
public class VisitsTest {

    private BackendServer server;
    private String anna, ben;
    private VisitsActivity activity;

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

    private View tab(Visit.Direction type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VisitsFragment && type.name().equals(f.getArguments().getString("type"))) return f.getView();
        }
        throw new AssertionError("no tab " + type);
    }

    private int rows(Visit.Direction type) {
        return ((RecyclerView) tab(type).findViewById(R.id.list)).getAdapter().getItemCount();
    }

    @Test
    public void visitorsTabListsWhoOpenedMyProfile() throws Exception {
        // ben opens anna's profile
        TestBackend.post(server, "getProfile", "session_id=" + server.session(ben) + "&user_id=" + anna);
        // its VISIT push, handled a second later, stores the visit at the time it happened
        Map<String, String> push = ChatPushTest.push(server, anna, "VISIT");
        Thread.sleep(1100);
        Robolectric.setupService(ColFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app").setData(push).build());
        String visited = TestBackend.post(server, "getInAndOutVisits", "session_id=" + server.session(anna))
                .getJSONObject("response").getJSONArray("IN").getJSONObject(0).getString("visit_time_unix");
        Cursor visit = ChatDatabaseHelper.getInstance(TestBackend.context()).getVisits(Visit.Direction.IN);
        visit.moveToFirst();
        assertEquals(AppUtils.formatTimestamp(visited), visit.getString(visit.getColumnIndex("visit_time")));
        visit.close();

        activity = Robolectric.buildActivity(VisitsActivity.class).setup().get();
        TestBackend.idleUntil(() -> !activity.syncing && rows(Visit.Direction.IN) == 1);
        RecyclerView in = tab(Visit.Direction.IN).findViewById(R.id.list);
        in.measure(0, 0);
        in.layout(0, 0, 480, 800);
        assertEquals("ben", ((TextView) in.getChildAt(0).findViewById(R.id.username)).getText().toString());

        assertEquals(0, rows(Visit.Direction.OUT));
        TextView empty = tab(Visit.Direction.OUT).findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.noHitsVisited), empty.getText().toString());
    }

    @Test
    public void aFailedSyncClearsSyncingAndTheSpinner() throws Exception {
        server.stop();
        activity = Robolectric.buildActivity(VisitsActivity.class).setup().get();
        SwipeRefreshLayout refresh = tab(Visit.Direction.IN).findViewById(R.id.swipe_refresh);

        TestBackend.idleUntil(() -> activity.getString(R.string.apiCallError).equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.syncing);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aReloadClosesTheCursorItReplaces() throws Exception {
        activity = Robolectric.buildActivity(VisitsActivity.class).setup().get();
        TestBackend.idleUntil(() -> !activity.syncing);
        // ben opens anna's profile; pulling to refresh syncs the visit and the tab reloads
        TestBackend.post(server, "getProfile", "session_id=" + server.session(ben) + "&user_id=" + anna);
        SwipeRefreshLayout refresh = tab(Visit.Direction.IN).findViewById(R.id.swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        TestBackend.idleUntil(() -> rows(Visit.Direction.IN) == 1);
        // a replaced cursor is closed when the loader's cancelled or late result reaches the main thread
        TestBackend.idleUntil(() -> shadowOf(activity.getContentResolver()).getContentObservers(VisitsLoader.visitsUri(Visit.Direction.IN)).size() <= 1);
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(VisitsLoader.visitsUri(Visit.Direction.IN)).size());
    }
}
