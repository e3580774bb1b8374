/*
 * Extends the core sign-up flow with Facebook pre-fill, an optional reCAPTCHA check before
 * submitting, a location lookup and an analytics event on completion. onCreate loads the session
 * and, when a Facebook user extra is present, copies gender, birthday and email into the shared
 * sign-up state. The location comes from the last known fix if it is less than an hour old.
 * Otherwise it comes from a single low-power update with a 3 second timeout, which falls back to
 * page 1 for manual entry. The loading dialog in locationDialog is shared by these paths, and
 * their callbacks close it.
 */
package com.daltaren.dating;

import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import android.support.v7.app.AlertDialog;

import com.daltaren.dating.utils.Session;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class SimpleSignUp extends CoreSimpleSignUp {
    /**
     * Holds the simple name of CoreSimpleSignUp, which goToMain sends as the sign-up method to
     * analytics.
     */
    private static final String TAG = CoreSimpleSignUp.class.getSimpleName();

    private Session session;

    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;

    /**
     * Receives the single update asked for by requestLocationFallback. It closes the loading
     * dialog first, then passes on only the first location in the result and ignores a null or
     * empty result.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {

            if(locationDialog != null && locationDialog.isShowing())
            {
                locationDialog.cancel();
            }

            if(result != null && result.getLocations().size() > 0)
            {
                Location location = result.getLocations().get(0);

                if(location != null)
                {
                    // Handle location data.
                    onLocationFound(location.getLatitude(), location.getLongitude());
                }
            }
        }
    };

    /**
     * Parses the JSON in "extra_facebook_user" and fills only the fields it contains. Gender is
     * upper-cased, so "male" becomes "MALE", and the birthday must be in month/day/year form such
     * as "07/21/1990". Any exception is printed and skips everything after it, including
     * resumeSignUp.
     */
    private void prefillFromFacebook()
    {
        try {
            JSONObject user
                = new JSONObject(getIntent().getStringExtra("extra_facebook_user"));

            // Get profile from facebook.
            if(user.has("gender"))
                state.user.setGender(
                    user.getString("gender").toUpperCase());

            if(user.has("birthday"))
            {
                Date birthday = new SimpleDateFormat("MM/dd/yyyy", Locale.US)
                    .parse(user.getString("birthday"));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(birthday);

                state.user.setBirthday(calendar);

            }

            // Get email.
            if(user.has("email"))
                setEmail(user.getString("email"));

            // Runs only after every field that is present has been copied, so the flow resumes
            // with the pre-filled state.
            resumeSignUp();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for fresh updates on the current thread's looper and, after 3000 ms, removes them
     * whether or not one arrived. If the state still has no location by then, the user is sent to
     * page 1 to enter one. It needs locationClient and locationRequest, which onLocationReady sets
     * up.
     */
    private void requestLocationFallback()
    {
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        new Handler().postDelayed(
            () ->
            {
                locationClient.removeLocationUpdates(locationCallback);

                if(locationDialog != null && locationDialog.isShowing())
                {
                    try {
                        // An IllegalArgumentException from cancel is printed and caught, so the
                        // location check below still runs.
                        locationDialog.cancel();
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                }

                if(!state.user.hasLocation())
                {
                    // Manually set location.
                    showPage(1);
                }
            }
            , 3000);
    }

    @Override
    public void onSignUpResponse(JSONObject resp) {

        if(resp.length() > 0)
        {
            String key = resp.keys().next();
            if(key.equals("safety_token"))
            {
                session.save();
                session.init();
            }
        }
    }

    @Override
    public void submitSignUp() {

        // The success lambda below captures this map and adds the token to it before sending.
        HashMap<String, String> params = new HashMap<>();

        // Without this flag, the sign-up is sent with no extra params and no reCAPTCHA token.
        if(session.isEnabled("signup_safety_enabled"))
        {
            SafetyNet.getClient(this)
                .verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener(this, resp ->
                {
                    String jwsResult = resp.getTokenResult();
                    // An empty token sends nothing and does not re-enable btnSubmit, unlike the
                    // failure path.
                    if (!jwsResult.isEmpty()) {
                        params.put("safety_token", jwsResult);

                        // reCAPTCHA verification succeeded.
                        sendSignUp(params);
                    }
                })
                .addOnFailureListener(this, e ->
                {
                    // Re-enables submit so the user can try again after a failed check.
                    btnSubmit.setEnabled(true);
                    String errorMessage;

                    if (e instanceof ApiException) {
                        // An error occurred while communicating with the service.
                        ApiException apiException = (ApiException) e;
                        errorMessage = "Error: " +
                            CommonStatusCodes
                                .getStatusCodeString(apiException.getStatusCode());
                    } else {
                        // A different, unknown type of error occurred.
                        errorMessage = "Error: " + e.getMessage();
                    }

                    Toast.makeText(this, R.string.connectionFail, Toast.LENGTH_SHORT).show();
                });
        }

        else {
            sendSignUp(params);
        }
    }

    @Override
    public void goToMain() {

        // Analytics
        Bundle bundle = new Bundle();
        // TAG is logged as the sign-up method before control passes to the core goToMain.
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, TAG);
        FirebaseAnalytics.getInstance(this)
            .logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

        super.goToMain();
    }

    @Override
    void showTerms() {
        startActivity(new Intent(this, TermsActivity.class));
    }

    @Override
    public void onLocationReady() {

        try {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            // Asks for a single update at low power, with both intervals set to 3000 ms.
            // requestLocationFallback reuses this same request object.
            locationRequest = LocationRequest.create();
            locationRequest.setNumUpdates(1);
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            locationRequest.setInterval(3000);
            locationRequest.setFastestInterval(3000);

            LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            // Checking the current location settings.
            SettingsClient client = LocationServices.getSettingsClient(this);
            client.checkLocationSettings(builder.build()).addOnCompleteListener(task ->
            {
                try {
                    // getResult throws ApiException when the current settings cannot serve the
                    // request. Otherwise the search goes on with findCurrentLocation.
                    task.getResult(ApiException.class);
                    findCurrentLocation();
                } catch (ApiException exception) {

                    if(locationDialog != null && locationDialog.isShowing())
                    {
                        locationDialog.dismiss();
                    }

                    // Only RESOLUTION_REQUIRED is handled: the system prompt is started with
                    // request code 102, and its result is delivered to onActivityResult. Any other
                    // status code ends here with the dialog closed and no search started.
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try
                            {
                                // Asking to turn on location.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(this, 102);
                            }
                            catch (IntentSender.SendIntentException | ClassCastException e)
                            {

                            }
                            return;

                    }
                }
            });
        } catch (SecurityException e) {
            // A SecurityException raised while setting up the clients is printed, and no location
            // is requested.
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = Session.get(this);

        session.init();

        if(getIntent() != null && getIntent().hasExtra("extra_facebook_user"))
        {
            // Pre-fill data with facebook user info.
            prefillFromFacebook();
        }
    }

    @Override
    protected void onStop() {

        // locationClient stays null until onLocationReady runs, so this check is needed when the
        // activity stops before that.
        if(this.locationClient != null && this.locationCallback != null)
        {
            this.locationClient.removeLocationUpdates(this.locationCallback);
        }

        super.onStop();
    }

    /**
     * Shows a dialog the user cannot cancel and stores it in locationDialog so the callbacks can
     * close it, then tries the cached last location. locationClient must already have been set by
     * onLocationReady.
     */
    public void findCurrentLocation()
    {
        // Loading.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.locationSearchProcess);
        builder.setCancelable(false);
        builder.create();
        locationDialog = builder.show();

        this.locationClient.getLastLocation()
            .addOnSuccessListener(location ->
            {
                if(location != null)
                {
                    // Gives the age of the cached fix in milliseconds. For example, a fix 30
                    // minutes old gives 1,800,000, which is under the 3,600,000 limit, so it is
                    // used directly. A fix 2 hours old triggers a fresh request instead.
                    long diff = System.currentTimeMillis() - location.getTime();

                    if(diff < (60 * 60 * 1000)) // 1hr
                    {
                        onLocationFound(location.getLatitude(), location.getLongitude());
                    }
                    else {
                        requestLocationFallback();
                    }
                }
                else {
                    requestLocationFallback();
                }
            })
            .addOnFailureListener((error) -> {
                // A failed lookup falls back to a fresh request, the same as a null or stale fix.
                requestLocationFallback();
            });
    }
}
