/*
 * Drives the city autocomplete screen under Robolectric against a fresh BackendServer for each
 * test. Text typed into the field leads to a suggestcity lookup, the results fill the
 * RecyclerView, and a tapped row ends the activity with the chosen City as its result. The one
 * test also holds the server's monitor while a separate ApiClient call to the same endpoint is
 * started. That call must still be answered, so a new keystroke must not cancel calls that the
 * picker did not start.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltaren.dating.cityautocomplete.CityAutocompleteActivity;
import com.daltaren.dating.model.City;
import com.daltaren.dating.util.ApiClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

/** The city picker: typed text, suggestcity, the list, and the picked city handed back. */
@RunWith(RobolectricTestRunner.class)
public class CityAutocompleteTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(); // debounced click listeners re-enable themselves here
        server.stop();
    }

    @Test
    public void typedTextListsCitiesAndReturnsThePickedOne() throws Exception {
        CityAutocompleteActivity activity = Robolectric.buildActivity(CityAutocompleteActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        ((EditText) activity.findViewById(R.id.text_view)).setText("Hamb");
        // Waits until the first lookup has filled the list, so the second text starts from a list
        // that already has results.
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // A later keystroke cancels only the picker's own earlier lookup, not another call in flight.
        ((EditText) activity.findViewById(R.id.text_view)).setText("Hambu");
        ShadowLooper.idleMainLooper();
        // Polls every 10 ms in real time until the main looper has a pending task. The 30000 ms
        // bound stops the test from hanging if no task ever arrives.
        for (long end = System.currentTimeMillis() + 30000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10); // until the typing pause has passed and the lookup waits on the main looper
        }
        AtomicBoolean otherCallAnswered = new AtomicBoolean();
        synchronized (server) { // the stand-in answers nothing meanwhile, so the other call stays in flight
            // This call is independent of the picker and goes to the same endpoint. The test
            // passes only if it still reaches onSuccessArray.
            new ApiClient(activity).sendRequest("suggestcity", null, false, null, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccessArray(JSONArray resp) {
                    otherCallAnswered.set(true);
                }
            });
            ShadowLooper.idleMainLooper(); // the lookup starts
            // Gives both requests 200 ms to reach the server while its monitor is held.
            Thread.sleep(200);
        }
        // The server answers once the monitor is released. If the picker's new lookup had
        // cancelled this call, the condition would never become true.
        TestBackend.idleUntil(otherCallAnswered::get);

        // Without an explicit measure and layout the RecyclerView has no child views, and
        // getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View first = list.getChildAt(0);
        // The row shows the name and the country joined by a comma, while the returned City
        // carries the country as a code.
        assertEquals("Hamburg, Germany", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        first.performClick();

        // The click ends the picker with RESULT_OK and puts the City under the extra key city.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        City city = (City) shadowOf(activity).getResultIntent().getSerializableExtra("city");
        assertEquals("Hamburg", city.getName());
        assertEquals("DE", city.getCountryCode());
    }
}
