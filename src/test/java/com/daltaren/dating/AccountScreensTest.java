/*
 * Robolectric tests for screens that mostly show pages or open other screens: password recovery
 * through the test backend, the terms web page, the about links, the help meta block and the debug
 * endpoint switch. Each test starts a fresh server with one user and does not log in.
 */
package com.daltaren.dating;

import static com.daltaren.dating.TestBackend.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** Recover, Terms, About, Help and Debug screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        server.createUser("anna", "secret1", "anna@example.com", "FEMALE");
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // debounced click listeners re-enable themselves here
        server.stop();
    }

    @Test
    public void recoverSendsResetMail() throws Exception {
        RecoverActivity activity = Robolectric.buildActivity(RecoverActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.mail)).setText("anna@example.com");
        activity.findViewById(R.id.submit).performClick();
        // The request runs off the main thread, so the test polls for the alert instead of idling
        // once.
        TestBackend.idleUntil(() -> latestAlert() != null);

        // The first entry in the server's mails records is the reset mail to the entered address.
        JSONObject mail = server.records("mails").getJSONObject(0);
        assertEquals("anna@example.com", mail.getString("to"));
        assertEquals(activity.getString(R.string.recoverMailSent), shadowOf(latestAlert()).getMessage().toString());
        // Confirming the alert is what closes the screen.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsShowsTheAskedPageAndAcceptCloses() {
        // The page extra chooses both the page the web view loads and the title the screen takes.
        Intent intent = new Intent(TestBackend.context(), TermsActivity.class).putExtra("page", "privacy");
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        // Only the prefix is checked, because a language parameter follows it.
        assertTrue(url, url.startsWith("https://www.app-site.example/privacy.php?lang="));
        assertEquals(activity.getString(R.string.consentPrivacy), activity.getTitle().toString());

        activity.findViewById(R.id.action_accept).performClick();
        // Accept sets RESULT_OK before finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutOpensPagesAndLongPressOpensDebug() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        int[] links = {R.id.terms, R.id.imprint, R.id.licences};
        String[] pages = {"terms", "imprint", "licences"};
        for (int i = 0; i < links.length; i++) {
            // The debounced click listeners stay disabled until queued work runs, so the looper is
            // idled before each click or the click would be ignored.
            ShadowLooper.idleMainLooper();
            activity.findViewById(links[i]).performClick();
            // Each link starts the terms screen with its own page extra, and
            // getNextStartedActivity consumes the intent, so each pass sees only its own start.
            assertEquals(pages[i], shadowOf(activity).getNextStartedActivity().getStringExtra("page"));
        }
        // A long press on the logo is the way into the debug screen.
        activity.findViewById(R.id.logo).performLongClick();
        assertEquals(DebugActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpShowsMetaOnlyWhenAsked() {
        // Seeded username that the meta block prints.
        PreferenceManager.getDefaultSharedPreferences(TestBackend.context()).edit().putString("username", "anna").commit();
        // Only with this extra is the meta block visible, while the second screen built without it
        // hides the block with GONE.
        Intent intent = new Intent(TestBackend.context(), HelpActivity.class).putExtra("extra_show_meta", true);
        TextView meta = Robolectric.buildActivity(HelpActivity.class, intent).setup().get().findViewById(R.id.meta);
        assertEquals(View.VISIBLE, meta.getVisibility());
        assertTrue(meta.getText().toString().contains("User: anna"));

        HelpActivity plain = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.meta).getVisibility());
    }

    @Test
    public void debugSwitchesTheEndpointSetting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TestBackend.context());
        prefs.edit().putString("endpoint", "live").commit();
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        RadioGroup group = activity.findViewById(R.id.endpoint);
        // The stored value "live" makes the live button checked on start.
        assertEquals(R.id.endpoint_live, group.getCheckedRadioButtonId());

        activity.findViewById(R.id.endpoint_local).performClick();
        // Picking local stores the full base URL, not a short key like the seeded one.
        assertEquals("http://127.0.0.1:8080/v1/", prefs.getString("endpoint", null));
    }
}
