/*
 * Robolectric tests that drive the account-editing screens against a local test backend and then
 * check both the server record and the default shared preferences. Each test starts a fresh server
 * with two users and logs in as the first, so the second user's name and address are already
 * taken. Asynchronous work is awaited with TestBackend.idleUntil polling a condition, while
 * effects that stay on the main thread only need ShadowLooper.idleMainLooper.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Changing username, e-mail, password, birthday and city against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountChangeTest {

    /**
     * Restarted in setUp and stopped in tearDown, so records never carry over between tests.
     */
    private BackendServer server;
    /**
     * Id of the logged-in user, whose server record the assertions read.
     */
    private String userId;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        userId = server.createUser("alice", "secret1", "alice@example.com", "FEMALE");
        // This second user exists only so that its name and address count as taken.
        server.createUser("bob", "secret2", "bob@example.com", "MALE");
        TestBackend.login(server, "alice", "secret1");
        // The same default preferences the screens read and write, which tests seed before
        // building an activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(TestBackend.context());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads a view's text and throws ClassCastException if the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void changeUsernameRefusesTakenNameAndStoresFreeOne() throws Exception {
        ChangeUsernameActivity activity = Robolectric.buildActivity(ChangeUsernameActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.username);
        // The field starts out filled with the current username stored at login.
        assertEquals("alice", name.getText().toString());

        name.setText("bob");
        // The availability check answers asynchronously after the edit, so the test waits for the
        // status label before submitting.
        TestBackend.idleUntil(() -> text(activity, R.id.usernameStatus).equals(activity.getString(R.string.usernameTaken)));
        activity.findViewById(R.id.submit).performClick();
        // A taken name is refused on submit by setting the error on the field.
        assertEquals(activity.getString(R.string.usernameTaken), String.valueOf(name.getError()));

        name.setText("alice_new");
        TestBackend.idleUntil(() -> text(activity, R.id.usernameStatus).equals(activity.getString(R.string.usernameFree)));
        activity.findViewById(R.id.submit).performClick();
        // The screen finishes only once the change is saved, so finishing marks the point where
        // both stores can be read.
        TestBackend.idleUntil(activity::isFinishing);

        assertEquals("alice_new", server.user(userId).getString("username"));
        // The new name is stored locally as well as on the server.
        assertEquals("alice_new", prefs.getString("username", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void changeUsernameWaitsForTheEditedNamesCheck() throws Exception {
        ChangeUsernameActivity activity = Robolectric.buildActivity(ChangeUsernameActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.username);
        name.setText("alice_new");
        TestBackend.idleUntil(() -> text(activity, R.id.usernameStatus).equals(activity.getString(R.string.usernameFree)));

        // Editing again makes the earlier "free" answer stale, and the submit follows before any
        // new answer arrives.
        name.setText("alice_newer");
        activity.findViewById(R.id.submit).performClick();
        // Runs the queued main-thread work so the toast shown on submit becomes visible.
        ShadowLooper.idleMainLooper();
        // Submit is refused with the "check in progress" message, and the stored name stays the
        // old one.
        assertEquals(activity.getString(R.string.usernameCheckProcess), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("alice", server.user(userId).getString("username"));
    }

    @Test
    public void changeMailStoresAddressAndAsksForConfirmation() throws Exception {
        // Seeds the current address plus an activated flag, so the test can see the flag cleared.
        prefs.edit().putString("mail", "alice@example.com").putBoolean("activated", true).commit();
        ChangeMailActivity activity = Robolectric.buildActivity(ChangeMailActivity.class).setup().get();
        // The current address shown comes from preferences.
        assertEquals("alice@example.com", text(activity, R.id.currentMail));

        ((EditText) activity.findViewById(R.id.mail)).setText("alice@new.example");
        activity.findViewById(R.id.submit).performClick();
        String ask = activity.getString(R.string.changeMailSucceedActivate);
        // The confirmation prompt is looked up by its message and appears only after the server
        // accepts the change.
        TestBackend.idleUntil(() -> SettingsTest.dialogWithMessage(ask) != null);
        // Pressing its positive button is what finishes the screen.
        SettingsTest.dialogWithMessage(ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertEquals("alice@new.example", server.user(userId).getString("mail"));
        assertEquals("alice@new.example", prefs.getString("mail", null));
        // Changing the address clears the activated flag, and the default of true makes a missing
        // key fail this assert too.
        assertFalse(prefs.getBoolean("activated", true));
    }

    @Test
    public void changeMailShowsServerFieldError() throws Exception {
        ChangeMailActivity activity = Robolectric.buildActivity(ChangeMailActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.mail)).setText("bob@example.com");
        activity.findViewById(R.id.submit).performClick();

        // The server's field error for a taken address appears as a dialog, while the record stays
        // unchanged and the screen stays open.
        TestBackend.idleUntil(() -> SettingsTest.dialogWithMessage("This e-mail address is already registered.") != null);
        assertEquals("alice@example.com", server.user(userId).getString("mail"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void changePasswordMarksWrongCurrentPasswordThenSucceeds() throws Exception {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        EditText current = activity.findViewById(R.id.currentPassword);
        // The new passwords match, so only the server can refuse this attempt, on the current
        // password.
        current.setText("wrong");
        ((EditText) activity.findViewById(R.id.newPassword)).setText("better5");
        ((EditText) activity.findViewById(R.id.newPasswordRepeat)).setText("better5");
        activity.findViewById(R.id.submit).performClick();

        String wrong = "The current password is wrong.";
        TestBackend.idleUntil(() -> SettingsTest.dialogWithMessage(wrong) != null);
        // The server's message appears both in a dialog and as the error on the current-password
        // field.
        assertEquals(wrong, String.valueOf(current.getError()));
        assertEquals("secret1", server.user(userId).getString("password"));

        SettingsTest.dialogWithMessage(wrong).dismiss();
        current.setText("secret1");
        // Runs the main-thread work queued by the dismiss and the text change before the second
        // submit.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.submit).performClick();
        TestBackend.idleUntil(activity::isFinishing);
        assertEquals("better5", server.user(userId).getString("password"));
        // Success is announced with a toast after the screen finishes.
        assertEquals(activity.getString(R.string.changePasswordSucceed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordChecksRepeatLocally() {
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.currentPassword)).setText("secret1");
        ((EditText) activity.findViewById(R.id.newPassword)).setText("better5");
        ((EditText) activity.findViewById(R.id.newPasswordRepeat)).setText("better6");
        activity.findViewById(R.id.submit).performClick();
        // The repeat mismatch is caught on the main thread, so one idle is enough for the toast
        // and nothing has to be awaited.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.passwordRepeatFail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void changeBirthdayWithDatePicker() throws Exception {
        // submitBirthday picks day 20 of month index 4 in 1991, and the screen finishes once the
        // server accepts.
        ChangeBirthdayActivity activity = submitBirthday(1991);
        TestBackend.idleUntil(activity::isFinishing);

        // Month index 4 is zero-based and so appears as 05 in the stored year-month-day string.
        assertEquals("1991-05-20", server.user(userId).getString("birthday"));
        assertEquals("1991-05-20", prefs.getString("birthday", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void changeBirthdayShowsTheServersRefusal() throws Exception {
        // A recent year that the server refuses on age.
        submitBirthday(2020);

        // the stand-in refuses with a message and no response object
        TestBackend.idleUntil(() -> SettingsTest.dialogWithMessage("You must be at least 18 years old.") != null);
        // After the refusal the preference keeps the value seeded in submitBirthday.
        assertEquals("1990-01-15", prefs.getString("birthday", null));
    }

    /** Picks 20 May of that year on the birthday screen (the stored one is 1990-01-15) and submits it. */
    private ChangeBirthdayActivity submitBirthday(int year) {
        // Seeded so the refusal test can check that it is left untouched.
        prefs.edit().putString("birthday", "1990-01-15").commit();
        ChangeBirthdayActivity activity = Robolectric.buildActivity(ChangeBirthdayActivity.class).setup().get();
        // Tapping the field opens the date picker fragment, which the test finds by its tag after
        // the looper has run the fragment transaction.
        activity.findViewById(R.id.birthday).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        // what the year list and the month view tell the picker on a tap, then its Done button
        picker.onYearSelected(year);
        // The month argument is zero-based, so 4 is the fifth month.
        picker.onDayOfMonthSelected(year, 4, 20);
        // Done hands the picked date to the screen, and idling lets it arrive there before submit.
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.submit).performClick();
        return activity;
    }

    @Test
    public void changeCityWithPlacePicker() throws Exception {
        // Seeds only a city name, with no place id.
        prefs.edit().putString("city", "Berlin").commit();
        ChangeCityActivity activity = Robolectric.buildActivity(ChangeCityActivity.class).setup().get();
        activity.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();
        // Submitting a name that has no place id is refused with a dialog.
        assertNotNull(SettingsTest.dialogWithMessage(activity.getString(R.string.noCityId)));

        activity.findViewById(R.id.selectedCity).performClick();
        // Tapping the city starts the place picker, and the test answers it directly with a result
        // intent.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertNotNull(picker);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                PlaceAutocomplete.newResultIntent("ChIJ-hamburg", "Hamburg", "Hamburg, Germany", new LatLng(53.55, 9.99)));
        activity.findViewById(R.id.submit).performClick();
        TestBackend.idleUntil(activity::isFinishing);

        assertEquals("Hamburg", server.user(userId).getString("city"));
        assertEquals("Hamburg", prefs.getString("city", null));
        // Coordinates are stored as decimal strings, 53.55 and 9.99 exactly as the place gave
        // them.
        assertEquals("53.55", prefs.getString("lat", null));
        assertEquals("9.99", prefs.getString("lon", null));
        // Changing the city also removes the cached search results.
        assertNull(prefs.getString("search_cache", null));
    }
}
