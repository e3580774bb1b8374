/*
 * Exercises MainActivity against a BackendServer with two users, max and anna, with max logged in
 * before each test. The start sequence is tracked through the fragment in content_frame: privacy
 * consent, then notification permission, then the search, or a warning when there is no network.
 * Other tests drive the left menu drawer and the right contacts drawer, with its read state, swipe
 * to delete with undo, and pull to refresh. The last test checks that each intro overlay is shown
 * once. Tests that skip the start sequence call consentAndPermissionGiven first.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daltaren.dating.adapter.ContactListAdapter;
import com.daltaren.dating.fragment.PermissionFragment;
import com.daltaren.dating.fragment.PrivacyConsentFragment;
import com.daltaren.dating.fragment.SearchFragment;
import com.daltaren.dating.fragment.WarningFragment;
import com.daltaren.dating.intro.IntroHelper;
import com.daltaren.dating.util.ChatDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import backend.BackendServer;

/** MainActivity: its start sequence, the drawers with menu and contacts, and the intros. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private BackendServer server;
    /**
     * createUser returns the ids as strings. They are parsed to int where the app keys contacts by
     * number.
     */
    private String maxId, annaId;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        maxId = server.createUser("max", "secret1", "max@example.com", "MALE");
        annaId = server.createUser("anna", "secret1", "anna@example.com", "FEMALE");
        TestBackend.login(server, "max", "secret1");
        prefs = PreferenceManager.getDefaultSharedPreferences(TestBackend.context());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Consent given and notifications allowed: the dashboard goes straight to the search. */
    private void consentAndPermissionGiven() {
        // A stored false in ads_personalized_disabled is what the consent test finds after
        // accepting, so setting it here counts as consent already given.
        prefs.edit().putBoolean("ads_personalized_disabled", false).commit();
        // The permission is granted in advance, so the permission screen is passed over.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static Fragment content(MainActivity activity) {
        // Returns the fragment that fills content_frame, or null before any fragment has been
        // committed.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void idle() {
        // Runs only the main-looper tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentThenPermissionThenSearch() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no consent stored, the first screen is the consent fragment.
        TestBackend.idleUntil(() -> content(activity) instanceof PrivacyConsentFragment);

        activity.findViewById(R.id.accept).performClick();
        TestBackend.idleUntil(() -> content(activity) instanceof PermissionFragment);
        // Accepting writes one record into the server's consents collection and stores false
        // locally.
        assertEquals(1, server.records("consents").length());
        assertFalse(prefs.getBoolean("ads_personalized_disabled", true));

        // the system dialog answers "allow"
        idle();
        activity.findViewById(R.id.accept).performClick();
        // The request code comes from the last permission request, so the result below goes to the
        // handler that asked.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The grant is also set on the application, so any later permission check agrees with the
        // result delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestBackend.idleUntil(() -> content(activity) instanceof SearchFragment);
    }

    @Test
    public void offlineShowsWarningAndRetry() throws Exception {
        consentAndPermissionGiven();
        ConnectivityManager cm = (ConnectivityManager) TestBackend.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No idleUntil comes first, so the warning must already be shown when setup returns.
        assertTrue(content(activity) instanceof WarningFragment);

        shadowOf(cm).setActiveNetworkInfo(network);
        // Once the network is restored, Try again leads on to the search.
        activity.findViewById(R.id.buttonTryAgain).performClick();
        TestBackend.idleUntil(() -> content(activity) instanceof SearchFragment);
    }

    @Test
    public void drawerOpensTheScreens() throws Exception {
        consentAndPermissionGiven();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView menu = (ListView) activity.getLeftDrawerList();
        // Position 2 of the left drawer opens VisitsActivity. performItemClick needs a view for
        // that position, so one is built from the adapter.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        assertEquals(VisitsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.about).performClick();
        // getNextStartedActivity removes each intent from the queue, so every assertion sees the
        // intent of the click just before it.
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        idle();
        activity.findViewById(R.id.menu_share).performClick();
        // Sharing goes through a chooser intent rather than a named activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void contactsDrawerListsAndDeletesAContact() throws Exception {
        consentAndPermissionGiven();
        // A message from anna to max makes anna max's only contact, with one unread message.
        server.sendMessage(annaId, maxId, "Hello max");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView contacts = activity.findViewById(R.id.contacts_recycler_view);
        TestBackend.idleUntil(() -> contacts.getAdapter().getItemCount() == 1);
        // With a contact present the empty view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        // the chat read, the drawer's unread count goes
        assertEquals(1, ((ContactListAdapter) contacts.getAdapter()).getContact(0).getUnreadCount());
        // Only the local database is changed. The drawer must pick up the read state on its own,
        // which the next wait checks.
        ChatDatabaseHelper.getInstance(activity).setContactRead(Integer.parseInt(annaId));
        TestBackend.idleUntil(() -> ((ContactListAdapter) contacts.getAdapter()).getContact(0).getUnreadCount() == 0);

        // a tap opens the chat
        contacts.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // The layout creates the view holders. Before it, findViewHolderForAdapterPosition would
        // return null.
        contacts.layout(0, 0, 600, 800);
        RecyclerView.ViewHolder row = contacts.findViewHolderForAdapterPosition(0);
        row.itemView.performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // swiped away, the row offers undo for 6 s; then the contact is removed on the stand-in
        swipe(contacts, row);
        // Runs the work queued by the swipe so the row is shown again with its undo view.
        idle();
        assertEquals(View.VISIBLE, contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.undoView).getVisibility());
        // a pull to refresh before the time ends reloads the list
        Object swiped = ((ContactListAdapter) contacts.getAdapter()).getContact(0);
        // The refresh listener is read from SwipeRefreshLayout's private mListener by reflection
        // and called directly, in place of a pull gesture.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(activity.findViewById(R.id.right_swipe_layout))).onRefresh();
        TestBackend.idleUntil(() -> ((ContactListAdapter) contacts.getAdapter()).getContact(0) != swiped);
        // Moving the main looper clock on by 7 s passes the 6 s undo window, so the removal goes
        // ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // The session id is read from preferences so the server can be asked directly for max's
        // contacts.
        final String session = prefs.getString("session_id", "");
        // An empty getContacts answer from the server shows the removal reached the backend, not
        // only the list.
        TestBackend.idleUntil(() -> TestBackend.post(server, "getContacts", "session_id=" + session)
                .getJSONArray("response").length() == 0);
        TestBackend.idleUntil(() -> contacts.getAdapter().getItemCount() == 0);
    }

    /** What the left swipe of the ItemTouchHelper reports: its callback's onSwiped. */
    private static void swipe(RecyclerView list, RecyclerView.ViewHolder row) throws Exception {
        // ItemTouchHelper attaches itself as an item decoration, so the decorations are searched
        // for it. Its private mCallback is then called with a left swipe on the given row.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i))).onSwiped(row, ItemTouchHelper.LEFT);
                return;
            }
        }
        // Reached only when no ItemTouchHelper is attached to the list.
        throw new AssertionError("no swipe helper");
    }

    /**
     * Counts IntroHelper views among the direct children of the window's decor view. Overlays
     * nested deeper are not counted.
     */
    private static int intros(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int n = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof IntroHelper) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void eachIntroIsShownOnce() throws Exception {
        consentAndPermissionGiven();
        // The shown state of each intro must carry over between the activity instances built in
        // the loop.
        prefs.edit().putBoolean("intro_enabled", true).commit();

        // first the menu intro, next time the search settings intro, then none
        for (int expected : new int[]{1, 1, 0}) {
            // A new activity is built on each pass. The count can drop to 0 on the third pass only
            // if the first two intros were remembered.
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits for the search fragment to be resumed, not just attached, before counting.
            TestBackend.idleUntil(() -> content(activity) instanceof SearchFragment && content(activity).isResumed());
            idle();
            assertEquals(expected, intros(activity));
        }
        // At the end both intro keys are marked as shown.
        assertTrue(IntroHelper.isIntroShown(TestBackend.context(), "main_menu"));
        assertTrue(IntroHelper.isIntroShown(TestBackend.context(), "search_settings"));
    }
}
