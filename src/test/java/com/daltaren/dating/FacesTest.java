/*
 * Drives FacesActivity, the screen of swipeable cards, against a BackendServer with anna logged in
 * and ben as the only suggestion. It checks both the screen and the server's stored state. open
 * builds the activity and waits until the likes sync time is stored and either a card or the empty
 * view is shown. The other helpers find the FacesFragment and the LikesFragment tabs among the
 * activity's fragments. Votes are checked on the server only after controller.pause(), because the
 * tests expect them to be sent when the screen is left. The offline tests show that unsent votes
 * still go out on a later pause.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daltaren.dating.fragment.FacesFragment;
import com.daltaren.dating.fragment.LikesFragment;
import com.daltaren.dating.model.Member;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** The faces screen's jobs (swipe, match, card, search settings) through FacesActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacesTest {

    private BackendServer server;
    /**
     * Server ids of the two users, as returned by createUser.
     */
    private String anna, ben;
    /**
     * The controller is kept so tests can pause and resume the same activity instance.
     */
    private ActivityController<FacesActivity> controller;
    private FacesActivity activity;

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

    /** Opens the faces screen and waits for the likes sync and the first batch of faces. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(FacesActivity.class).setup();
        activity = controller.get();
        // A sync_time_LIKES above 0 marks the likes sync as done. The second condition accepts
        // both outcomes of the faces load, a card or no card.
        TestBackend.idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity).getLong("sync_time_LIKES", 0) > 0
                && (fling().getSelectedView() != null || view(R.id.emptyView).getVisibility() == View.VISIBLE));
    }

    private View view(int id) {
        // Searches only the FacesFragment's view, not the whole activity.
        return faces().getView().findViewById(id);
    }

    private FacesFragment faces() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FacesFragment) return (FacesFragment) f;
        }
        throw new AssertionError("no faces tab");
    }

    private SwipeFlingAdapterView fling() {
        return (SwipeFlingAdapterView) view(R.id.flingContainer);
    }

    private LikesFragment likesTab(Member.RelationType type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Tells the likes tabs apart by the RelationType name stored under type in each tab's
            // arguments.
            if (f instanceof LikesFragment && type.name().equals(f.getArguments().getString("type"))) return (LikesFragment) f;
        }
        throw new AssertionError("no tab " + type);
    }

    private int rows(LikesFragment tab) {
        return ((RecyclerView) tab.getView().findViewById(R.id.list)).getAdapter().getItemCount();
    }

    private String cardName() {
        // Reads the name shown on the top card of the fling container.
        return ((TextView) fling().getSelectedView().findViewById(R.id.username)).getText().toString();
    }

    @Test
    public void swipeRightOnOneWhoLikedMeShowsTheMatchAndBothListsHoldIt() throws Exception {
        // ben already likes anna, so her like on his card makes a match.
        server.like(ben, anna, true);
        open();
        assertEquals("ben", cardName());

        view(R.id.thumbsUp).performClick();
        // Runs the click's queued main-looper work so the match dialog is shown.
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You and ben like each other.", shadowOf(dialog).getMessage().toString());
        TestBackend.idleUntil(() -> rows(likesTab(Member.RelationType.MATCH)) == 1);

        // the chat button opens the chat with ben
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The neutral button of the match dialog leads to ChatActivity.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());

        // leaving the screen sends the like; ben's own likes list then holds the match
        controller.pause();
        // anna's like reaches the server only after the pause, so the test waits for it to arrive.
        TestBackend.idleUntil(() -> server.user(anna).getJSONArray("likes").length() == 1);
        // ben's side is read through a getLikes request with ben's own server session.
        JSONObject benLikes = TestBackend.post(server, "getLikes", "session_id=" + server.session(ben));
        JSONArray matches = benLikes.getJSONObject("response").getJSONArray("matches");
        assertEquals(1, matches.length());
        assertEquals("anna", matches.getJSONObject(0).getString("username"));
    }

    @Test
    public void aDislikeIsSentAndStoredNowhereElse() throws Exception {
        open();
        view(R.id.thumbsDown).performClick();
        ShadowLooper.idleMainLooper();
        // No dialog of any kind follows a dislike, so getLatestAlertDialog is still null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.pause();
        TestBackend.idleUntil(() -> server.user(anna).getJSONArray("dislikes").length() == 1);
        assertEquals(ben, server.user(anna).getJSONArray("dislikes").getString(0));
        // The local I_LIKE list stays empty, so the dislike is kept only on the server.
        assertEquals(0, ChatDatabaseHelper.getInstance(activity).getLikes(Member.RelationType.I_LIKE).getCount());
    }

    @Test
    public void noSuggestionsLeftShowsTheEmptyView() throws Exception {
        // With ben deactivated there is no one left to suggest.
        server.set(ben, "deactivated", "1");
        open();
        assertEquals(View.VISIBLE, view(R.id.emptyView).getVisibility());
        // The vote controls are made invisible, not gone, while the empty view shows.
        assertEquals(View.INVISIBLE, view(R.id.control).getVisibility());
    }

    @Test
    public void theCardOpensTheProfile() throws Exception {
        open();
        View card = fling().getSelectedView();
        // A down and an up at the same point, 10 ms apart, make a tap on the card rather than a
        // fling.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile receives the member as a JSON string under user.
        assertEquals("ben", new JSONObject(profile.getStringExtra("user")).getString("username"));
    }

    @Test
    public void changedSearchSettingsReloadTheFaces() throws Exception {
        open();
        // clickMenuItem must report the search settings item as handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_search_settings));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SearchSettingsActivity.class.getName(), settings.getComponent().getClassName());

        // ben is well over 20; a filter of 19..20 leaves nobody
        server.set(ben, "birthday", "1970-01-01");
        // The filter is stored under search_settings before the result arrives, so the reload that
        // follows RESULT_OK reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("search_settings", "{\"age_filter\":true,\"age_from\":19,\"age_to\":20}").commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, settings);
        TestBackend.idleUntil(() -> view(R.id.emptyView).getVisibility() == View.VISIBLE);
        // The new filter also reaches anna's record on the server.
        assertTrue(server.user(anna).get("filter").toString().contains("\"age_to\":20"));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void votesNotSentWhileOfflineGoOutOnTheNextPause() throws Exception {
        open();
        view(R.id.thumbsDown).performClick();
        ShadowLooper.idleMainLooper();
        // The current network is kept so it can be restored.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // This pause happens offline, so the dislike cannot be sent yet.
        controller.pause();
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // Back online, one more resume and pause must send the vote that was kept.
        controller.resume().pause();
        TestBackend.idleUntil(() -> server.user(anna).getJSONArray("dislikes").length() == 1);
    }

    @Test
    public void votesOfAFailedFacesLoadGoOutOnThePause() throws Exception {
        // These five men plus ben make six suggestions.
        for (int i = 0; i < 5; i++) {
            server.createUser("man" + i, "secret", "man" + i + "@example.org", "MALE");
        }
        open();
        // six cards: a vote leaves five, so more faces are asked for with the vote, offline
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        view(R.id.thumbsDown).performClick();
        ShadowLooper.idleMainLooper();
        // The network is restored before the pause, so the vote that failed together with the
        // faces request is sent then.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        controller.pause();
        TestBackend.idleUntil(() -> server.user(anna).getJSONArray("dislikes").length() == 1);
    }
}
