/*
 * Tests RegisterActivity's multi-step form against a local BackendServer that already holds a user
 * anna. Two helpers fill in the steps in order: the first covers gender and search gender, the
 * username with its async availability check, and the birthday picker. The second covers mail,
 * password, a city chosen through the Places autocomplete result, and the terms box, then submits.
 * Each test then checks where the wizard lands: MainActivity with the new user stored on the
 * server, or an earlier step with an error. Clicks go through click(), which idles the main looper
 * around each tap so the debounced listeners accept the next one.
 */
package com.daltaren.dating;

import static com.daltaren.dating.TestBackend.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import backend.BackendServer;

/** RegisterActivity's wizard against the stand-in: success, username taken, field errors per step. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private BackendServer server;
    /**
     * Kept so tests can recreate or destroy the activity; after a recreate, the activity field
     * must be refreshed from it.
     */
    private ActivityController<RegisterActivity> controller;
    private RegisterActivity activity;

    @Before
    public void setUp() {
        server = TestBackend.start();
        server.createUser("anna", "secret1", "anna@example.com", "FEMALE");
        // Every test starts on step 1 with only anna registered, so the name anna is taken and
        // bella is free.
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // debounced click listeners re-enable themselves here
        server.stop();
    }

    private void click(int id) {
        ShadowLooper.idleMainLooper(); // the debounced listeners take the next tap only after idling
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The ViewFlipper's child index starts at 0, so child 2 is reported as step 3.
     */
    private int step() {
        return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild() + 1;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Steps 1 and 2: gender, searched gender, username (checked by hasUsername2) and birthday. */
    private void enterGenderNameAndBirthday(String username, int birthYear) throws Exception {
        ((RadioButton) activity.findViewById(R.id.iAmFemale)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.iSearchMale)).setChecked(true);
        click(R.id.next1);
        type(R.id.username, username);
        TextView status = activity.findViewById(R.id.usernameStatus);
        String free = activity.getString(R.string.usernameFree), taken = activity.getString(R.string.usernameTaken);
        // The username check runs against the server in the background; going on before the status
        // shows free or taken would press next2 while the check is still open.
        TestBackend.idleUntil(() -> status.getText().toString().equals(free) || status.getText().toString().equals(taken));
        click(R.id.birthday);
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        // what the year list and the month view tell the picker on a tap, then its Done button
        picker.onYearSelected(birthYear);
        // The month index starts at 0, so month 2 is March; with 1995 the server later stores
        // 1995-03-14.
        picker.onDayOfMonthSelected(birthYear, 2, 14);
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        click(R.id.next2);
    }

    /** Steps 3 to 6: mail (none typed for null), password, a city picked in Places autocomplete, terms, submit. */
    private void enterRestAndSubmit(String mail) {
        // A null mail leaves both mail fields empty, for the Google sign-in case where the mail
        // comes from the account.
        if (mail != null) {
            type(R.id.mail, mail);
            type(R.id.mailRepeat, mail);
        }
        click(R.id.next3);
        type(R.id.password, "secret2");
        type(R.id.password2, "secret2");
        click(R.id.next4);
        click(R.id.searchCity);
        // Tapping searchCity starts the autocomplete screen for a result; its intent is taken here
        // and answered right away with a fixed Berlin place.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                PlaceAutocomplete.newResultIntent("place-berlin", "Berlin", "Berlin, Germany", new LatLng(52.52, 13.405)));
        click(R.id.next5);
        ((CheckBox) activity.findViewById(R.id.acceptTerms)).setChecked(true);
        click(R.id.submit);
    }

    /** Takes the started intents (the place picker's too) until MainActivity's. */
    private boolean startedMain() {
        // The loop drains the queue of started intents until it finds MainActivity; when the queue
        // runs empty it returns false, so idleUntil keeps polling.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as implicit ones, are skipped rather than
            // dereferenced.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void registrationOpensMainActivity() throws Exception {
        enterGenderNameAndBirthday("bella", 1995);
        assertEquals(3, step());
        enterRestAndSubmit("bella@example.com");
        TestBackend.idleUntil(this::startedMain);

        // The preference holds the new user's id as an int, defaulting to 0; the server looks
        // users up by string id, hence the conversion.
        String id = String.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getInt("user_id", 0));
        assertEquals("bella", server.user(id).getString("username"));
        assertEquals("Berlin", server.user(id).getString("city"));
        assertEquals("1995-03-14", server.user(id).getString("birthday"));
        // FEMALE comes from the iAmFemale radio button on step 1, so this also checks that the
        // first step's choice survives to the final submit.
        assertEquals("FEMALE", server.user(id).getString("gender"));
    }

    @Test
    public void googleAccountSurvivesRotation() throws Exception {
        enterGenderNameAndBirthday("bella", 1995);
        click(R.id.googleSignIn);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_SIGN_IN_ACCOUNT, new GoogleSignInAccount("bella@gmail.example", "google-token")));
        // recreate() destroys the activity and builds a new one, so the field must point at the
        // new instance for the later helpers to use.
        activity = controller.recreate().get();
        // No mail is typed after the rotation, so the mail checked below can only come from the
        // Google account kept across recreation.
        enterRestAndSubmit(null);
        TestBackend.idleUntil(this::startedMain);

        String id = String.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getInt("user_id", 0));
        assertEquals("bella@gmail.example", server.user(id).getString("mail"));
    }

    @Test
    public void locationUpdatesEndWhenTheScreenCloses() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The location button is tapped twice with the permission granted and the network provider
        // enabled, and only then is the screen closed.
        click(R.id.btnRequestLocationPermission);
        click(R.id.btnRequestLocationPermission);
        // After destroy, a location delivered to the LocationManager must not reach the activity
        // anymore.
        controller.pause().stop().destroy();

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.137);
        here.setLongitude(11.575);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        // The preference staying at its default shows that no update was handled after the screen
        // was destroyed.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("pos_lat", ""));
    }

    @Test
    public void takenUsernameKeepsStepTwo() throws Exception {
        // anna was created in setUp, so the availability check reports the name as taken.
        enterGenderNameAndBirthday("anna", 1995);

        assertEquals(activity.getString(R.string.usernameTaken), ((TextView) activity.findViewById(R.id.usernameStatus)).getText().toString());
        assertEquals(activity.getString(R.string.usernameTaken), ShadowToast.getTextOfLatestToast());
        // A taken name keeps next2 from moving on, so the flipper still shows step 2.
        assertEquals(2, step());
    }

    @Test
    public void registeredMailGoesBackToStepThreeAndOffersLogin() throws Exception {
        enterGenderNameAndBirthday("bella", 1995);
        // anna's mail is already registered, so the server rejects the submit and an alert
        // appears.
        enterRestAndSubmit("anna@example.com");
        TestBackend.idleUntil(() -> latestAlert() != null);

        // The wizard jumps back to the mail step, step 3, while the alert is open.
        assertEquals(3, step());
        // Confirming the alert ends the screen with RESULT_OK and hands the typed mail back to the
        // caller in the mail extra.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("anna@example.com", shadowOf(activity).getResultIntent().getStringExtra("mail"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void underageBirthdayGoesBackToStepTwo() throws Exception {
        // A birth year ten years back gives an age of at most 10, below the 18 the server's
        // message requires, so the submit is rejected.
        enterGenderNameAndBirthday("bella", Calendar.getInstance().get(Calendar.YEAR) - 10);
        enterRestAndSubmit("bella@example.com");
        TestBackend.idleUntil(() -> latestAlert() != null);

        // The age error sends the wizard back to the birthday step, step 2.
        assertEquals(2, step());
        assertEquals("You must be at least 18 years old.", shadowOf(latestAlert()).getMessage().toString());
    }
}
