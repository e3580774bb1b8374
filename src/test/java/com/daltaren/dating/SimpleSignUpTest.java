/*
 * Walks the simple sign-up flow, which starts from a social login intent, through a live backend:
 * gender, location, birthday, then submit. The flow is a ViewFlipper whose page index shows
 * progress: gender leads to page 2 when a device location is available, and stays on page 1 for
 * the city picker when permission is denied. A shared helper finishes the flow for each path and
 * returns the new user's id once MainActivity starts. Clicks idle the looper on both sides so
 * debounced listeners are ready and any posted work has run.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.daltaren.dating.cityautocomplete.CityAutocompleteActivity;
import com.daltaren.dating.model.City;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** SimpleSignUp: gender, location (device or city picker), birthday, terms, simpleSignUp. */
@RunWith(RobolectricTestRunner.class)
public class SimpleSignUpTest {

    private BackendServer server;
    private ActivityController<SimpleSignUp> controller;
    private SimpleSignUp activity;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // The social provider and token extras put the screen into sign-up for a social account
        // rather than a password account.
        Intent intent = new Intent(TestBackend.context(), SimpleSignUp.class)
                .putExtra("extra_social_provider", "google").putExtra("extra_social_token", "token-1");
        // The controller is kept so a test can recreate the activity to simulate rotation.
        controller = Robolectric.buildActivity(SimpleSignUp.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // debounced click listeners re-enable themselves here
        server.stop();
    }

    private void click(int id) {
        // Idled first so a debounced listener from an earlier click is enabled again before this
        // one.
        ShadowLooper.idleMainLooper();
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int page() {
        return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild();
    }

    /** Takes the started intents (the city picker's too) until MainActivity's. */
    private boolean startedMain() {
        // Drains started intents in order, skipping others such as the city picker's; false when
        // none are left, so idleUntil keeps polling.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Birthday page, a rotation if asked, terms, submit; returns the new user's id once MainActivity opens. */
    private String pickBirthdayAndSubmit(boolean rotate) throws Exception {
        // Page 2 is the birthday page.
        assertEquals(2, page());
        click(R.id.container_dateofbirth);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 5 is stored as "1990-06-01".
        picker.updateDate(1990, 5, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The recreated instance replaces the field so later lookups use the new views; terms must
        // still be visible afterwards.
        if (rotate) activity = controller.recreate().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.terms).getVisibility());
        click(R.id.submit);
        TestBackend.idleUntil(this::startedMain);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("fresh_user", false));
        // The id is read as an int with 0 as default and turned into a string for the server
        // lookup.
        String id = String.valueOf(PreferenceManager.getDefaultSharedPreferences(activity).getInt("user_id", 0));
        assertEquals("1990-06-01", server.user(id).getString("birthday"));
        return id;
    }

    /**
     * Grants fine location, enables the manager and delivers one GPS fix stamped with the current
     * time.
     */
    private void simulateDeviceLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.137);
        here.setLongitude(11.575);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).simulateLocation(here);
    }

    @Test
    public void signUpWithDeviceLocation() throws Exception {
        simulateDeviceLocation();
        click(R.id.gender_female);
        // With a location available, choosing gender moves straight to the birthday page.
        TestBackend.idleUntil(() -> page() == 2);

        String id = pickBirthdayAndSubmit(false);
        assertEquals("FEMALE", server.user(id).getString("gender"));
        assertEquals("48.137", server.user(id).getString("lat"));
        // The latitude is also kept locally as a string preference.
        assertEquals("48.137", PreferenceManager.getDefaultSharedPreferences(activity).getString("pos_lat", null));
    }

    @Test
    public void rotationKeepsSubmitOnceAllIsSet() throws Exception {
        simulateDeviceLocation();
        click(R.id.gender_male);
        TestBackend.idleUntil(() -> page() == 2);

        assertEquals("MALE", server.user(pickBirthdayAndSubmit(true)).getString("gender"));
    }

    @Test
    public void signUpWithCityPickerAfterLocationDenied() throws Exception {
        click(R.id.gender_male);
        // first time: the rationale, then the system request, which the user denies
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // The first request shows a rationale dialog before asking the system.
        assertEquals(activity.getString(R.string.requestLocationNote), shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The denial is delivered by calling the result callback directly with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial the flow stays on page 1, where a city must be picked by hand.
        assertEquals(1, page());

        activity.findViewById(R.id.autocomplete_fragment).performClick(); // the fragment root takes the tag's id
        // The picker is started for a result, and receiveResult below answers that same intent.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CityAutocompleteActivity.class.getName(), picker.getComponent().getClassName());
        City city = new City();
        city.setValue("Hamburg, Germany");
        city.setCity("Hamburg");
        city.setCountry("Germany");
        city.setCountryCode("DE");
        city.setLat(53.55);
        city.setLon(9.993);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("city", city));
        // The chosen city's display value is shown in place of the search field.
        assertEquals("Hamburg, Germany", ((TextView) activity.findViewById(R.id.text_view)).getText().toString());

        String id = pickBirthdayAndSubmit(false);
        assertEquals("MALE", server.user(id).getString("gender"));
        // The server stores the city field, not the longer display value.
        assertEquals("Hamburg", server.user(id).getString("city"));
    }
}
