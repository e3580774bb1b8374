/*
 * Drives LauncherActivity under Robolectric against a fresh backend per test, covering the
 * activation link, Facebook login and registration, the saved-credential sign-in, location updates
 * and the link buttons. Each test builds a new activity and polls with TestBackend.idleUntil until
 * queued work has finished. It then reads the results from the default preferences the app writes,
 * the server's user records, toasts, dialogs and the shadow's queue of started activities. setUp
 * creates anna and keeps her id for server lookups. tearDown idles the looper, clears the static
 * Facebook token and stops the server, so no state carries into the next test.
 */
package com.daltaren.dating;

import static com.daltaren.dating.TestBackend.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** LauncherActivity's other paths: activation link, Facebook, Smart Lock and its links. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * One server per test, created in setUp and stopped in tearDown; tests read its records
     * directly to see what the app sent.
     */
    private BackendServer server;
    private String annaId;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = TestBackend.start();
        annaId = server.createUser("anna", "secret1", "anna@example.com", "FEMALE");
        // The same default preferences file the app writes, so assertions here see its login,
        // activation and flag values.
        prefs = PreferenceManager.getDefaultSharedPreferences(TestBackend.context());
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // debounced click listeners re-enable themselves here
        // The current access token is static SDK state; without clearing it, a token set by one
        // Facebook test would still be current in the next.
        AccessToken.setCurrentAccessToken(null);
        server.stop();
    }

    private static boolean started(Activity a, Class<?> cls) {
        // peek leaves the intent queued, so idleUntil can poll this repeatedly and a later
        // getNextStartedActivity still finds it.
        Intent next = shadowOf(a).peekNextStartedActivity();
        // Stays false until some activity has been started, then matches on the fully qualified
        // class name of the intent's component.
        return next != null && next.getComponent().getClassName().equals(cls.getName());
    }

    /** Opens LauncherActivity from the activation link with that code (the launcher being the one screen for it). */
    private LauncherActivity launchWithLink(String code) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/activation?code=" + code));
        // Exactly one activity must resolve the link, so a lost intent filter or a second handler
        // fails here rather than in the activation steps.
        assertEquals(1, TestBackend.context().getPackageManager().queryIntentActivities(link, 0).size());
        // setup() runs the full launch lifecycle, so the activity handles the link intent as it
        // would on a real start.
        return Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
    }

    @Test
    public void activationLinkActivatesAccount() throws Exception {
        // The account is reset to unactivated so the link has something to change; the login below
        // gives the app a session for the request.
        server.set(annaId, "activated", "0");
        TestBackend.login(server, "anna", "secret1");
        launchWithLink(server.user(annaId).getString("activation_code"));
        // The local flag is written only after the server's reply is handled, so it marks the end
        // of the whole activation round trip.
        TestBackend.idleUntil(() -> prefs.getBoolean("activated", false));

        assertEquals("1", server.user(annaId).getString("activated"));
        assertEquals(TestBackend.context().getString(R.string.activationSucceed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongActivationCodeShowsError() throws Exception {
        server.set(annaId, "activated", "0");
        TestBackend.login(server, "anna", "secret1");
        launchWithLink("WRONG123");
        // The wrong code must end in an alert dialog; polling stops as soon as one exists.
        TestBackend.idleUntil(() -> latestAlert() != null);

        assertEquals(TestBackend.context().getString(R.string.activationCodeFail), shadowOf(latestAlert()).getMessage().toString());
        // A rejected code leaves both the server record and the local flag unactivated.
        assertEquals("0", server.user(annaId).getString("activated"));
        assertFalse(prefs.getBoolean("activated", false));
    }

    @Test
    public void facebookLoginOpensMainActivity() throws Exception {
        // Links anna to this token and sets her ghost flag, so the login reply carries a value the
        // app must copy into preferences.
        server.linkFacebook(annaId, "fb-token-anna");
        server.set(annaId, "ghost", "1");
        // Setting the SDK's current token directly lets the button click find an existing Facebook
        // login without the SDK's own screens.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-anna", "app", "fb-anna"));
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        activity.findViewById(R.id.fbAuthButton).performClick();
        TestBackend.idleUntil(() -> started(activity, MainActivity.class));

        assertEquals("anna", prefs.getString("username", null));
        assertTrue(prefs.getBoolean("used_facebook_login", false));
        assertTrue(prefs.getBoolean("ghost", false));
    }

    @Test
    public void facebookRegistrationAfterAcceptingTerms() throws Exception {
        // The server has no user for this token, so the click takes the registration path, which
        // first shows the terms in an alert.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-new", "app", "fb-new"));
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        activity.findViewById(R.id.fbAuthButton).performClick();
        TestBackend.idleUntil(() -> latestAlert() != null);
        // Accepting the terms with the positive button lets the registration run and then open
        // MainActivity.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(() -> started(activity, MainActivity.class));

        assertTrue(prefs.getBoolean("intro_enabled", false));
        assertTrue(prefs.getBoolean("used_facebook_login", false));
        // The app stores the new id as an int while server ids are strings, so it is converted
        // before the stored username is compared with the new record.
        String newId = String.valueOf(prefs.getInt("user_id", 0));
        assertEquals(prefs.getString("username", null), server.user(newId).getString("username"));
    }

    @Test
    public void smartLockOffersSavedCredentialAtNextStart() throws Exception {
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((TextView) first.findViewById(R.id.usernameView)).setText("anna");
        ((TextView) first.findViewById(R.id.passwordView)).setText("secret1");
        first.findViewById(R.id.signIn).performClick();
        TestBackend.idleUntil(() -> started(first, MainActivity.class));
        shadowOf(first).getNextStartedActivity();
        // A successful classic login must also record that the credential was saved for later
        // sign-in.
        assertTrue(prefs.getBoolean("used_google_credentials", false));

        // logged out again: the next start offers the saved credential
        prefs.edit().remove("login").remove("session_id").commit();
        LauncherActivity next = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The smart sign-in panel becomes visible only after the saved credential has been
        // retrieved, which happens asynchronously after setup.
        TestBackend.idleUntil(() -> next.findViewById(R.id.mainSmartSignIn).getVisibility() == View.VISIBLE);
        Button smart = next.findViewById(R.id.buttonSmartLogin);
        // The button's label is loginAs formatted with the saved username.
        assertEquals(next.getString(R.string.loginAs, "anna"), smart.getText().toString());

        smart.performClick();
        TestBackend.idleUntil(() -> started(next, MainActivity.class));
        // A non-empty session id shows that the smart sign-in completed a real login against the
        // server, not only a screen change.
        assertFalse(prefs.getString("session_id", "").isEmpty());
    }

    @Test
    public void repeatedStartsKeepOneLocationListener() {
        // With coarse location granted, each launch can register for network location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Robolectric.buildActivity(LauncherActivity.class).setup();

        LocationManager lm = (LocationManager) TestBackend.context().getSystemService(Context.LOCATION_SERVICE);
        // Two launches must leave exactly one listener on the network provider, so a second start
        // must not add another.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void smartSignInWhileConnectingLeavesNoBlockingDialog() {
        // These preferences make the launcher offer smart sign-in without a login having happened
        // in this test.
        prefs.edit().putBoolean("used_google_credentials", true).putString("username", "anna").commit();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).create().start().resume().get();
        activity.findViewById(R.id.buttonSmartLogin).performClick(); // the Google client still connects
        ShadowLooper.idleMainLooper();

        // A click before the client is connected only shows the connecting toast.
        assertEquals(activity.getString(R.string.connecting), ShadowToast.getTextOfLatestToast());
        // Either no dialog was ever shown or the latest one is dismissed; a progress dialog left
        // showing would block the screen.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void linksOpenRecoverHelpAboutAndRegistration() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // links and screens are parallel arrays: index i pairs a button with the activity its
        // click must open.
        int[] links = {R.id.recover, R.id.help, R.id.about, R.id.signUp};
        Class<?>[] screens = {RecoverActivity.class, HelpActivity.class, AboutActivity.class, RegisterActivity.class};
        for (int i = 0; i < links.length; i++) {
            ShadowLooper.idleMainLooper(); // lets the debounced click listeners take the next tap
            activity.findViewById(links[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each pass checks only
            // the start caused by its own click.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
