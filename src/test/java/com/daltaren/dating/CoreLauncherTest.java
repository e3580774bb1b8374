/*
 * Checks the launcher's two ways into the app against a fresh BackendServer holding one user,
 * anna. The first is the username and password form, used through the button and through the
 * keyboard's send action. The second is a view intent whose link ends in anna's login token. Each
 * test builds the activity through launch and waits until it has started MainActivity. It then
 * checks what the login left in the default SharedPreferences: the username, the login type, the
 * user id or the login flag.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** CoreLauncherActivity: its own login form, and the /login/<token> link. */
@RunWith(RobolectricTestRunner.class)
public class CoreLauncherTest {

    private BackendServer server;
    /**
     * The server returns the id as a string. Tests compare it with the int user_id in preferences
     * after parseInt.
     */
    private String annaId;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = TestBackend.start();
        annaId = server.createUser("anna", "secret1", "anna@example.com", "FEMALE");
        // These are the preferences the activity writes to, read back after each login.
        prefs = PreferenceManager.getDefaultSharedPreferences(TestBackend.context());
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // debounced click listeners re-enable themselves here
        server.stop();
    }

    private static CoreLauncherActivity launch(String link) {
        // A null link gives a plain intent, so the activity shows its own form. Any other link
        // becomes the data URI of an ACTION_VIEW intent.
        Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(CoreLauncherActivity.class, intent).setup().get();
    }

    private static boolean startedMain(CoreLauncherActivity a) {
        // peekNextStartedActivity leaves the intent on the queue, so idleUntil can call this check
        // many times without using it up.
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    @Test
    public void loginFromItsOwnFields() throws Exception {
        CoreLauncherActivity activity = launch(null);
        // Without a link the username section is shown and the other sign-in section is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.usernameSignInSection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainSignIn).getVisibility());
        ((TextView) activity.findViewById(R.id.username)).setText("anna");
        ((TextView) activity.findViewById(R.id.password)).setText("secret1");
        activity.findViewById(R.id.buttonSignIn).performClick();
        TestBackend.idleUntil(() -> startedMain(activity));

        assertTrue(activity.isFinishing());
        assertEquals("anna", prefs.getString("username", null));
        // last_used_login_type records which form was used, here username.
        assertEquals("username", prefs.getString("last_used_login_type", null));
    }

    @Test
    public void keyboardSendFallsBackToStoredUsername() throws Exception {
        // commit writes synchronously, so the username is stored before setup lets the activity
        // read it.
        prefs.edit().putString("username", "anna").commit();
        CoreLauncherActivity activity = launch(null);
        TextView password = activity.findViewById(R.id.password);
        password.setText("secret1");
        // No username is typed, so the login has to use the stored anna. The stored user_id
        // checked below shows that it did.
        password.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestBackend.idleUntil(() -> startedMain(activity));

        assertEquals(Integer.parseInt(annaId), prefs.getInt("user_id", 0));
    }

    @Test
    public void tokenLinkLogsIn() throws Exception {
        // The token is read from anna's server record, so the link carries the value the server
        // expects.
        String token = server.user(annaId).getString("login_token");
        CoreLauncherActivity activity = launch("https://www.app-site.example/login/" + token);
        TestBackend.idleUntil(() -> startedMain(activity));

        assertTrue(prefs.getBoolean("login", false));
        assertEquals(Integer.parseInt(annaId), prefs.getInt("user_id", 0));
    }
}
