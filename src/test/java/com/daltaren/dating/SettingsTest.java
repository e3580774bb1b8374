/*
 * Drives the settings screens against a running backend, checking both the UI and the records the
 * server keeps. Each test starts a fresh server and logs in the same user, so every screen runs
 * with a live session and default preferences. The tests cover the two preference tabs and the
 * screens they open: ghost mode, privacy consent, deactivation, rating with its follow-up
 * feedback, and log out. Helpers find shown dialogs by message and fragments by class, because the
 * screens create them without ids the test can reach directly. Server work is asynchronous, so
 * results are awaited with polling idles rather than a single looper idle.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import com.daltaren.dating.fragment.AccountSettingsFragment;
import com.daltaren.dating.fragment.NotificationSettingsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The settings tabs and the account screens they open: ghost mode, privacy, deactivation, rating and feedback, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Restarted for every test, so records such as sessions, consents and feedback always start
     * empty.
     */
    private BackendServer server;
    /**
     * Kept as the server returns it, a numeric string, which is why the feedback test parses it
     * before comparing it with an int field.
     */
    private String userId;
    /**
     * The app's default preferences, read directly to see what each screen stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        userId = server.createUser("alice", "secret1", "alice@example.com", "FEMALE");
        TestBackend.login(server, "alice", "secret1");
        prefs = PreferenceManager.getDefaultSharedPreferences(TestBackend.context());
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's start gets a fresh one.
        server.stop();
    }

    /** A shown AlertDialog with this message (progress dialogs are AlertDialogs too). */
    static AlertDialog dialogWithMessage(String message) {
        // The shown-dialogs list also keeps dialogs that were dismissed, so isShowing filters out
        // an earlier confirmation whose text might repeat.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        // Null when nothing matches, which lets callers poll with a null check until a dialog
        // appears.
        return null;
    }

    /**
     * Returns the first attached fragment of the class, or null; the pager must have been idled
     * after setup, or its fragments are not attached yet.
     */
    private static <T extends Fragment> T fragment(PreferencesActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    @Test
    public void preferencesTabsOpenAccountScreensAndHoldPushSwitches() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Lets the pager attach its two tab fragments so the lookups below find them.
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Two tabs, account at index 0 and notifications at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Notifications", pager.getAdapter().getPageTitle(1));

        AccountSettingsFragment account = fragment(activity, AccountSettingsFragment.class);
        account.findPreference("change_mail").performClick();
        assertEquals(ChangeMailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        account.findPreference("deactivate").performClick();
        assertEquals(DeactivationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PreferenceFragmentCompat notifications = fragment(activity, NotificationSettingsFragment.class);
        notifications.findPreference("push_messages").performClick();
        // The default passed is true, so this passes only if the click stored false, meaning the
        // switch began checked.
        assertFalse(prefs.getBoolean("push_messages", true));
    }

    @Test
    public void logoutEndsSessionWipesPreferencesAndShowsLauncher() throws Exception {
        // Seeds one value logout should remove ("mail") and one it should keep ("push_sound") so
        // both sides of the wipe are checked.
        prefs.edit().putString("mail", "alice@example.com").putBoolean("push_sound", false).commit();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        fragment(activity, AccountSettingsFragment.class).findPreference("logout").performClick();
        // peek does not consume the intent, so getNextStartedActivity below still returns the
        // launcher start.
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Server-side proof that logout ended the session, not just local state.
        assertEquals(0, server.user(userId).getJSONArray("sessions").length());
        assertFalse(prefs.getBoolean("login", false));
        assertFalse(prefs.contains("session_id"));
        assertFalse(prefs.contains("mail"));
        // Logout clears login, session id and mail but keeps the username and the push setting.
        assertEquals("alice", prefs.getString("username", null));
        assertFalse(prefs.getBoolean("push_sound", true));

        // the next login still goes to the same server
        LauncherActivity next = Robolectric.buildActivity(LauncherActivity.class, launcher).setup().get();
        ((TextView) next.findViewById(R.id.usernameView)).setText("alice");
        ((TextView) next.findViewById(R.id.passwordView)).setText("secret1");
        next.findViewById(R.id.signIn).performClick();
        // The login flag turning true marks a finished sign-in; the session count goes back from 0
        // to 1.
        TestBackend.idleUntil(() -> prefs.getBoolean("login", false));
        assertEquals(1, server.user(userId).getJSONArray("sessions").length());
    }

    @Test
    public void ghostModeFollowsServerAnswer() throws Exception {
        GhostModeActivity activity = Robolectric.buildActivity(GhostModeActivity.class).setup().get();
        // Ghost mode starts off for a new user.
        Switch ghost = activity.findViewById(R.id.ghostModeSwitch);
        assertFalse(ghost.isChecked());

        // Sets the pressed state a real touch would have before the click is delivered.
        ghost.setPressed(true);
        ghost.performClick();
        // The "ghost" key appears only once the server's answer has been handled, so the asserts
        // below see the final state.
        TestBackend.idleUntil(() -> prefs.contains("ghost"));

        assertTrue(prefs.getBoolean("ghost", false));
        assertTrue(ghost.isChecked());
        // The server stores the flag as the string "1".
        assertEquals("1", server.user(userId).getString("ghost"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void ghostModeFailureRevertsSwitchAndLabel() {
        ConnectivityManager cm = (ConnectivityManager) TestBackend.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request cannot succeed, so the screen must undo the toggle.
        shadowOf(cm).setActiveNetworkInfo(null);
        GhostModeActivity activity = Robolectric.buildActivity(GhostModeActivity.class).setup().get();
        Switch ghost = activity.findViewById(R.id.ghostModeSwitch);

        ghost.setPressed(true);
        ghost.performClick();
        // A single idle is enough here because the failure is handled without waiting on the
        // server.
        ShadowLooper.idleMainLooper();

        assertFalse(ghost.isChecked());
        // The label is reverted along with the checked state.
        assertEquals(activity.getString(R.string.off), ghost.getText().toString());
    }

    @Test
    public void privacySwitchSendsConsent() throws Exception {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        PreferenceFragmentCompat privacy = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.privacyFragment);

        privacy.findPreference("ads_personalized_disabled").performClick();
        // Polls until the server has recorded at least one consent.
        TestBackend.idleUntil(() -> server.records("consents").length() > 0);

        JSONObject user = server.user(userId);
        assertFalse(user.getBoolean("privacy_personalized"));
        // Only the personalised-ads consent is withdrawn; location-based stays granted.
        assertTrue(user.getBoolean("privacy_location_based"));
        assertTrue(prefs.getBoolean("ads_personalized_disabled", false));
        // Polled because the success toast can appear after the consent record is written.
        TestBackend.idleUntil(() -> activity.getString(R.string.savingSuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deactivationSendsReasonThenLogsOut() throws Exception {
        DeactivationActivity activity = Robolectric.buildActivity(DeactivationActivity.class).setup().get();
        RadioGroup reasons = activity.findViewById(R.id.reasons);
        // Child index 5 is the sixth option, matching settings_reason6 asserted below.
        reasons.getChildAt(5).performClick();
        ((EditText) activity.findViewById(R.id.note)).setText("moving abroad");
        activity.findViewById(R.id.submit).performClick();

        // Submitting shows a confirmation first; nothing is sent until it is accepted.
        AlertDialog confirm = dialogWithMessage(activity.getString(R.string.deactivateProfilQuestion));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = activity.getString(R.string.deactivateProfilSuccess);
        // The success dialog appears only after the server call returns, so it is polled for by
        // message.
        TestBackend.idleUntil(() -> dialogWithMessage(done) != null);
        dialogWithMessage(done).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(activity::isFinishing);
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // Masking with CLEAR_TASK checks that this flag is set whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        JSONArray deactivations = server.records("deactivations");
        // The stored reason is the option's text, not its index.
        assertEquals(activity.getString(R.string.settings_reason6), deactivations.getJSONObject(0).getString("reason"));
        assertEquals("moving abroad", deactivations.getJSONObject(0).getString("reasonNote"));
        assertTrue(server.user(userId).getBoolean("deactivated"));
        // Deactivation also drops the session on the server and clears the local login flag.
        assertEquals(0, server.user(userId).getJSONArray("sessions").length());
        assertFalse(prefs.getBoolean("login", false));
    }

    @Test
    public void ratingFromSettingsThenFeedbackNote() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        fragment(settings, AccountSettingsFragment.class).findPreference("rate_app").performClick();
        // The rating dialog is the most recent one shown after the click.
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(2);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A rating of 2 leads to the feedback screen with the rating passed as the string "2".
        ShadowLooper.idleMainLooper();

        Intent feedback = shadowOf(settings).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("2", feedback.getStringExtra("rating"));
        // The rating alone creates the first feedback record, before any note is written.
        TestBackend.idleUntil(() -> server.records("feedback").length() == 1);
        assertEquals("2", server.records("feedback").getJSONObject(0).getString("rating"));

        // Built from the captured intent so the activity receives the same rating extra.
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, feedback).setup().get();
        ((EditText) activity.findViewById(R.id.note)).setText("More filters please");
        activity.findViewById(R.id.submit).performClick();
        TestBackend.idleUntil(activity::isFinishing);

        // Index 1, because index 0 is the rating-only record from the dialog.
        JSONObject note = server.records("feedback").getJSONObject(1);
        assertEquals("More filters please", note.getString("note"));
        assertEquals("2", note.getString("rating"));
        // The server stores the user id as a number, so the string id is parsed for the
        // comparison.
        assertEquals(Integer.parseInt(userId), note.getInt("user_id"));
        assertEquals(activity.getString(R.string.thankYou), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackNeedsANote() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Submitting with an empty note must set an error on the field and keep the screen open.
        activity.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(((EditText) activity.findViewById(R.id.note)).getError());
        assertFalse(activity.isFinishing());
    }
}
