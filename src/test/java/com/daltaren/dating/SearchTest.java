/*
 * Tests the dashboard's search list in MainActivity against a local BackendServer: the logged-in
 * male user max sees the female users anna and bea. dashboard() starts MainActivity and waits
 * until the list has the expected number of rows. openSettings() and accept() open the search
 * settings screen and hand its result back, because the test must pass activity results between
 * screens itself. The tests change age, extended, global and username filters and check the rows
 * and the filter stored on the server. Others check likes from the list, opening a profile, the
 * empty view, the fifteen-minute cache of the first page, and paging.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.daltaren.dating.adapter.SearchAdapter;
import com.daltaren.dating.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import me.kaede.tagview.TagView;

import java.util.ArrayList;
import java.util.Arrays;

import backend.BackendServer;

/** SearchFragment on the dashboard: results, filter, username search, like, paging and cache. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private BackendServer server;
    /**
     * Only anna and bea are female at first, so a fresh search shows two rows unless a test adds
     * more users.
     */
    private String maxId, annaId, beaId;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        maxId = server.createUser("max", "secret1", "max@example.com", "MALE");
        annaId = server.createUser("anna", "secret1", "anna@example.com", "FEMALE");
        beaId = server.createUser("bea", "secret1", "bea@example.com", "FEMALE");
        // The two birthdays lie far apart so that an age range can take in one user and leave out
        // the other.
        server.set(annaId, "birthday", "2000-01-01");
        server.set(beaId, "birthday", "1970-01-01");
        TestBackend.login(server, "max", "secret1");
        prefs = PreferenceManager.getDefaultSharedPreferences(TestBackend.context());
        // consent given, notifications allowed: the dashboard goes straight to the search
        prefs.edit().putBoolean("ads_personalized_disabled", false).putString("birthday", "1995-01-01").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private static ArrayList<String> names(Activity activity) {
        ArrayList<String> names = new ArrayList<>();
        for (User u : ((SearchAdapter) list(activity).getAdapter()).getProfiles()) {
            names.add(u.getUsername());
        }
        return names;
    }

    /**
     * The wait also covers the list view not yet existing, because the search fragment is added
     * after setup().
     */
    private static MainActivity dashboard(final int results) throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.idleUntil(() -> list(activity) != null && list(activity).getAdapter() != null
                && list(activity).getAdapter().getItemCount() == results);
        return activity;
    }

    /** Opens the search settings with the FAB; returns the started settings screen. */
    private static ActivityController<SearchSettingsActivity> openSettings(MainActivity activity) {
        activity.findViewById(R.id.action_search).performClick();
        // peek leaves the intent in the queue, so accept() can later take it with getNext and
        // deliver the result against it.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(SearchSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchSettingsActivity.class, started.intent).setup();
    }

    /** Leaves the settings screen with its accept button and hands its result to the dashboard. */
    private static void accept(MainActivity activity, ActivityController<SearchSettingsActivity> settings) {
        settings.get().findViewById(R.id.action_accept).performClick();
        // The settings screen is taken through its full close before its result is read.
        settings.pause().stop().destroy();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result goes back against the same intent that started the settings screen, which is
        // how the dashboard knows which request it answers.
        shadowOf(activity).receiveResult(started.intent, shadowOf(settings.get()).getResultCode(),
                shadowOf(settings.get()).getResultIntent());
    }

    @Test
    public void filterChangeChangesResults() throws Exception {
        final MainActivity activity = dashboard(2);

        ActivityController<SearchSettingsActivity> settings = openSettings(activity);
        ((CheckBox) settings.get().findViewById(R.id.ageFilter)).setChecked(true);
        ((RangeBar) settings.get().findViewById(R.id.seekBarAge)).setRangePinsByValue(20, 35);
        accept(activity, settings);

        // With the age filter set to 20 through 35, only anna's birthday falls inside the range,
        // so bea drops out.
        TestBackend.idleUntil(() -> names(activity).equals(Arrays.asList("anna")));
        assertTrue(server.user(maxId).getJSONObject("filter").getBoolean("age_filter"));
        assertTrue(prefs.getBoolean("search_settings_saved", false));
    }

    @Test
    public void extendedFilterIsSentWithTheNextSearch() throws Exception {
        final MainActivity activity = dashboard(2);

        ActivityController<SearchSettingsActivity> settings = openSettings(activity);
        settings.get().findViewById(R.id.addFilter).performClick();
        // The first dialog lists the available filters; choosing item 0 opens a second dialog with
        // that filter's options.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ListView optionList = options.getListView();
        // An item click through the list view checks the first option, and the positive button
        // then adds it as a tag.
        optionList.performItemClick(optionList.getAdapter().getView(0, null, optionList), 0, 0);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((TagView) settings.get().findViewById(R.id.tagview)).getTags().size());
        accept(activity, settings);

        // nobody on the stand-in has answered that question
        TestBackend.idleUntil(() -> list(activity).getAdapter().getItemCount() == 0);
        // The server stores the chosen filter under enabled, one entry for one tag.
        assertEquals(1, server.user(maxId).getJSONObject("filter").getJSONObject("enabled").length());
    }

    @Test
    public void globalSearchSettingsAreSentWithTheNextSearch() throws Exception {
        // The two users get different countries so that a country restriction leaves exactly one
        // of them.
        server.set(annaId, "country", "DE");
        server.set(beaId, "country", "FR");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = main.get();
        TestBackend.idleUntil(() -> list(activity) != null && list(activity).getAdapter() != null
                && list(activity).getAdapter().getItemCount() == 2);

        ListView menu = (ListView) activity.getLeftDrawerList();
        // Drawer entry 8 starts the global search settings for a result; the index depends on the
        // drawer's order.
        menu.performItemClick(menu.getAdapter().getView(8, null, menu), 8, 8);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The dashboard is paused and stopped while the other screen is in front, as it would be
        // on a device.
        main.pause().stop();
        ActivityController<GlobalSearchSettingsActivity> global =
                Robolectric.buildActivity(GlobalSearchSettingsActivity.class, started.intent).setup();
        ((CompoundButton) global.get().findViewById(R.id.globalSearchEnabled)).setChecked(true);
        AutoCompleteTextView countries = global.get().findViewById(R.id.country_autocomplete);
        ListAdapter suggestions = countries.getAdapter();
        for (int i = 0; i < suggestions.getCount(); i++) {
            if (suggestions.getItem(i).toString().equals("Germany")) {
                // Choosing an autocomplete suggestion goes through the item click listener, the
                // same path a tap on the dropdown takes.
                countries.getOnItemClickListener().onItemClick(null, null, i, i);
                break;
            }
        }
        global.get().findViewById(R.id.action_accept).performClick();
        global.pause().stop().destroy();
        // Accepting with global search on stores search type 2 in the preferences before any
        // result reaches the dashboard.
        assertEquals(2, prefs.getInt("search_type", 0));

        shadowOf(activity).receiveResult(started.intent, shadowOf(global.get()).getResultCode(), shadowOf(global.get()).getResultIntent());
        // The search runs again when the dashboard comes back to the front; with Germany chosen,
        // only anna with country DE is left.
        main.restart().start().resume();
        TestBackend.idleUntil(() -> names(activity).equals(Arrays.asList("anna")));
    }

    @Test
    public void usernameSearchShowsOnlyThatUser() throws Exception {
        final MainActivity activity = dashboard(2);

        ActivityController<SearchSettingsActivity> settings = openSettings(activity);
        ((EditText) settings.get().findViewById(R.id.username)).setText("bea");
        accept(activity, settings);

        TestBackend.idleUntil(() -> names(activity).equals(Arrays.asList("bea")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.usernameSearch).getVisibility());

        // closing the username chip goes back to the whole search
        activity.findViewById(R.id.usernameSearchClose).performClick();
        TestBackend.idleUntil(() -> names(activity).size() == 2);
    }

    @Test
    public void likeFromListIsStored() throws Exception {
        server.setLocation(maxId, "Hamburg", 53.55, 10.0);
        server.setLocation(annaId, "Berlin", 52.52, 13.405);
        final MainActivity activity = dashboard(2);
        // The row order comes from the server, so anna's position is looked up rather than
        // assumed.
        int position = names(activity).indexOf("anna");
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        // the row shows the city with the distance (255 km; miles in the test locale)
        assertEquals("Berlin · 157 mi", ((TextView) holder.itemView.findViewById(R.id.city)).getText().toString());
        holder.itemView.findViewById(R.id.buttonLike).performClick();

        TestBackend.idleUntil(() -> server.user(maxId).getJSONArray("likes").toString().contains("\"" + annaId + "\""));
        // The like is also written into the adapter's copy of the profile, not only sent to the
        // server.
        TestBackend.idleUntil(() -> "YES".equals(((SearchAdapter) list(activity).getAdapter()).getProfiles().get(position).getILike()));
        // the cached page carries the like too
        assertTrue(prefs.getString("search_cache", "").contains("\"i_like\":\"YES\""));
    }

    @Test
    public void rowOpensProfileAndReloadsOnResult() throws Exception {
        final MainActivity activity = dashboard(2);
        // Tapping the row's card opens the profile of the user at that position.
        list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_view).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(names(activity).get(0), User.fromJsonString(started.intent.getStringExtra("user")).getUsername());

        // cleo is added before the result comes back, so a third row can only appear if the result
        // triggers a fresh load rather than the cache.
        server.createUser("cleo", "secret1", "cleo@example.com", "FEMALE");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        TestBackend.idleUntil(() -> names(activity).size() == 3);
    }

    @Test
    public void emptyResultShowsNoHits() throws Exception {
        server.set(annaId, "deactivated", "1");
        server.set(beaId, "deactivated", "1");
        final MainActivity activity = dashboard(0);
        TestBackend.idleUntil(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        // Only the fixed start of the no-hits text is compared, formatted with an empty argument
        // and trimmed, because the screen fills in its own argument.
        assertTrue(((TextView) activity.findViewById(R.id.empty)).getText().toString()
                .startsWith(activity.getString(R.string.noHitsSearch, "").trim()));
    }

    @Test
    public void firstPageIsReusedForFifteenMinutes() throws Exception {
        dashboard(2);
        server.createUser("cleo", "secret1", "cleo@example.com", "FEMALE");

        // a new dashboard within 15 minutes shows the cached page
        MainActivity second = dashboard(2);
        // cleo exists on the server, but the count stays at 2 because the first page comes from
        // the cache.
        assertEquals(2, list(second).getAdapter().getItemCount());

        // an older cache goes to the server
        prefs.edit().putLong("search_cache_time", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        // 16 minutes is one past the 15-minute window, so this dashboard asks the server and sees
        // cleo as the third row.
        dashboard(3);
    }

    @Test
    public void pagingStopsAtTheLastPage() throws Exception {
        // 23 more female users plus anna and bea make 25 hits: a first page of 20 rows, then a
        // page of 5.
        for (int i = 0; i < 23; i++) {
            server.createUser("user" + i, "secret1", "user" + i + "@example.com", "FEMALE");
        }
        final MainActivity activity = dashboard(20);

        // Scrolling to the last row of the first page asks for the next page.
        list(activity).scrollToPosition(19);
        TestBackend.idleUntil(() -> list(activity).getAdapter().getItemCount() == 25);

        // the last page said hasMoreItems false: scrolling on loads nothing more
        list(activity).scrollToPosition(24);
        // About 20 idle rounds of 20 ms each give any unwanted page request time to arrive before
        // the count is checked.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(25, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aPageAskedForDuringAnotherSearchIsLoadedLater() throws Exception {
        for (int i = 0; i < 23; i++) {
            server.createUser("user" + i, "secret1", "user" + i + "@example.com", "FEMALE");
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = main.get();
        TestBackend.idleUntil(() -> list(activity) != null && list(activity).getAdapter() != null
                && list(activity).getAdapter().getItemCount() == 20);

        // back on the dashboard after the cache expired: a new search runs while the list is
        // scrolled to its end
        prefs.edit().putLong("search_cache_time", System.currentTimeMillis() - 16 * 60 * 1000).commit();
        // With the cache time pushed back past 15 minutes, the pause and resume start a new search
        // from the server.
        main.pause().resume();
        // The large scroll reaches the end of the list while that search is still running, asking
        // for a page during the search.
        list(activity).scrollBy(0, 100000);
        final SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_container);
        TestBackend.idleUntil(() -> !refresh.isRefreshing());
        ShadowLooper.idleMainLooper();

        // scrolling to the end again loads the next page
        list(activity).scrollBy(0, -100000);
        list(activity).scrollBy(0, 100000);
        TestBackend.idleUntil(() -> list(activity).getAdapter().getItemCount() == 25);
    }

    @Test
    public void globalSearchSettingsShowOneFormAfterRotation() {
        ActivityController<GlobalSearchSettingsActivity> global = Robolectric.buildActivity(GlobalSearchSettingsActivity.class).setup();
        global.recreate();
        // After recreation, the fragment manager holds a single fragment, so the settings form is
        // not added twice.
        assertEquals(1, global.get().getSupportFragmentManager().getFragments().size());
    }
}
