/*
 * Tests the username and password sign-in on LauncherActivity: setUp creates anna with her ghost
 * flag set and builds the activity, and signIn fills both fields and clicks the button. A correct
 * password must open MainActivity and store the login flag, username, session id, gender and ghost
 * flag in default preferences. A wrong password must show an alert and clear the password field,
 * and an empty field must only show a toast; neither may start an activity.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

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

/** The launcher's classic login: its own fields and button against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private BackendServer server;
    private LauncherActivity activity;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // The ghost flag is set on the server so the test can check that the login reply's value
        // reaches preferences.
        server.set(server.createUser("anna", "secret1", "anna@example.com", "FEMALE"), "ghost", "1");
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // debounced click listeners re-enable themselves here
        server.stop();
    }

    private void signIn(String username, String password) {
        ((TextView) activity.findViewById(R.id.usernameView)).setText(username);
        ((TextView) activity.findViewById(R.id.passwordView)).setText(password);
        activity.findViewById(R.id.signIn).performClick();
    }

    @Test
    public void loginOpensMainActivity() throws Exception {
        signIn("anna", "secret1");
        // Polls with peek so the intent stays queued for getNextStartedActivity below.
        TestBackend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("login", false));
        assertEquals("anna", prefs.getString("username", null));
        assertFalse(prefs.getString("session_id", "").isEmpty());
        assertEquals("FEMALE", prefs.getString("gender", null));
        assertTrue(prefs.getBoolean("ghost", false));
    }

    @Test
    public void wrongPasswordShowsPasswordIncorrectDialog() throws Exception {
        signIn("anna", "wrong");
        // Polls for the support AlertDialog type specifically, so any other kind of dialog shown
        // while the request runs does not end the wait.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.passwordIncorrectDetails),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The password field is emptied after the failed attempt, and no activity has been
        // started.
        assertEquals("", ((TextView) activity.findViewById(R.id.passwordView)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldShowsFillAll() {
        signIn("anna", "");
        // The empty-field case needs no server reply, so one idle is enough for the toast to show.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.fillAll), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
