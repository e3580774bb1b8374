/*
 * Runs a stepwise sign-up screen in which a ViewFlipper shows gender (page 0), location (page 1)
 * and birthday (page 2), and resumeSignUp picks the first page whose value is still missing. Once
 * all three are set, resumeSignUp hides the flipper and shows terms and submit. All progress lives
 * in a SignUpState, which holds the User being built plus an optional social provider and token,
 * and is saved to and restored from the instance Bundle. Picking a gender starts the location
 * permission flow through PermissionUtils, and subclasses supply onLocationReady and
 * onSignUpResponse. Submitting sends the collected fields as ApiClient's "simpleSignUp" request;
 * success stores the session and opens MainActivity, while failure shows the server's message.
 */
package com.daltaren.dating;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v4.app.ActivityCompat;

import butterknife.ButterKnife;

import com.daltaren.dating.cityautocomplete.CityAutocompleteFragment;
import com.daltaren.dating.model.City;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.DateFormatter;
import com.daltaren.dating.util.PermissionUtils;
import com.daltaren.dating.util.Preferences;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement onLocationReady, which is reached once fine location permission is
 * granted, and onSignUpResponse, which receives a server error object after it has been shown.
 */
public abstract class CoreSimpleSignUp extends AppCompatActivity {

    // -------------------
    // region - State

    static class SignUpState {
        /**
         * Which of gender, location and birthday are null here decides the page that resumeSignUp
         * shows.
         */
        public User user;
        /**
         * Sent to the server only when this and socialToken are both non-null; filled from the
         * launching intent or the restored Bundle.
         */
        public String socialProvider;
        public String socialToken;

        public String computePlacesHash() {
            // Fingerprint of the chosen place: latitude, longitude, city and country code joined
            // in that order, then passed to AppUtils.sha1Hash. A null city or country code is joined
            // as the text "null", so the coordinates still change the result.
            return AppUtils.sha1Hash(String.valueOf(user.getLatitude()) + String.valueOf(user.getLongitude()) + user.getCity() + user.getCountryCode());
        }
    }

    // endregion
    // -------------------

    // -------
    // Binding
    ImageView background;
    /**
     * Child indexes follow resumeSignUp's order: 0 gender, 1 location, 2 birthday.
     */
    ViewFlipper viewFlipper;
    TextView dayOfBirthValue;
    TextView emailValue;
    AppCompatButton btnSubmit;


    // ----------------
    //region - Members

    private final static String TAG = CoreSimpleSignUp.class.getSimpleName();

    /**
     * Receives the last found coordinates as "pos_lat"/"pos_lon" text and the "fresh_user" flag,
     * and is read for those coordinates and "install_referrer".
     */
    public SharedPreferences prefs;
    public SignUpState state;

    /**
     * Once true, back and up ask for confirmation before finishing; set on restore and by every
     * resumeSignUp that gets past its null check.
     */
    public boolean userLoaded = false;
    /**
     * Counts retryLocationPermission calls: calls at counts 0 and 1 show the explanation dialog,
     * and later calls jump to page 1.
     */
    public int locationAttempts = 0;

    /**
     * Only read here: onLocationFound cancels it if it is showing.
     */
    public AlertDialog locationDialog;

    // endregion
    // ----------------


    // --------------------
    // region - Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_signup);

        ButterKnife.bind(this);

        // The device locale's country "IN" gets bg_launcher_in; every other country, including an
        // empty one, gets bg_launcher_201801.
        if (!getResources().getConfiguration().locale.getCountry().equals("IN")) {
            background.setImageResource(R.drawable.bg_launcher_201801);
        } else {
            background.setImageResource(R.drawable.bg_launcher_in);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.registerText));
        }

        prefs = Preferences.getPreferences(this);


        // Forward animations as the default; showPage swaps them per move.
        viewFlipper.setInAnimation(this, R.anim.in_from_right);
        viewFlipper.setOutAnimation(this, R.anim.out_to_left);

        state = new SignUpState();
        state.user = new User();

        // Hidden before any restore below; only resumeSignUp shows them again, once gender,
        // location and birthday are all set.
        findViewById(R.id.terms).setVisibility(View.INVISIBLE);
        findViewById(R.id.submit).setVisibility(View.INVISIBLE);

        // After a recreation, the restored user marks the screen as loaded so that back prompts,
        // and resumeSignUp jumps to the first unfinished step.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("user")) {
                userLoaded = true;

                // Rebuilt from the text written by onSaveInstanceState, so User.toString and
                // fromJsonString must stay readable by each other.
                state.user = User.fromJsonString(savedInstanceState.getString("user"));
                state.socialProvider = savedInstanceState.getString("user_social_provider");
                state.socialToken = savedInstanceState.getString("user_social_token");
                if (state.user.getMail() != null) {
                    setEmail(state.user.getMail());
                }

                resumeSignUp();
            }
        }

        // Read after the restore, so a launching intent carrying both extras overwrites restored
        // social values.
        if (getIntent() != null) {
            if (getIntent().hasExtra("extra_social_provider") &&
                    getIntent().hasExtra("extra_social_token")
                    ) {
                state.socialProvider  = getIntent().getStringExtra("extra_social_provider");
                state.socialToken = getIntent().getStringExtra("extra_social_token");
            }
        }

        CityAutocompleteFragment cityFragment = (CityAutocompleteFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        if (cityFragment != null) {
            cityFragment.setCityListener(new CityAutocompleteFragment.CitySelectListener() {
                @Override
                public void onCitySelected(City city) {
                    // City, coordinates and country code are set together from one City, then
                    // resumeSignUp moves to the next missing step.
                    state.user.setCity(city.getName());
                    state.user.setLocation(city.getLatitude(), city.getLongitude());
                    state.user.setCountryCode(city.getCountryCode());

                    resumeSignUp();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (state != null) {
            if (state.user != null) {
                // Provider and token may be null and are stored as null, which getString returns
                // again on restore.
                outState.putString("user", state.user.toString());
                outState.putString("user_social_provider", state.socialProvider);
                outState.putString("user_social_token", state.socialToken);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back and the action bar's home item both go through confirmDiscard.
        confirmDiscard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmDiscard();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 matches the request code passed to ActivityCompat.requestPermissions in
        // retryLocationPermission and showLocationRationale.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Both granted and denied re-enter requestLocationPermission, so PermissionUtils
                // decides the next step; an empty result, as from an interrupted request, falls
                // back to resumeSignUp.
                requestLocationPermission();
            } else if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                requestLocationPermission();
            } else {
                resumeSignUp();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For 102, OK rechecks the permission and cancel resumes the steps; any other result code
        // is ignored.
        if (requestCode == 102) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    requestLocationPermission();
                    break;
                case Activity.RESULT_CANCELED:
                    resumeSignUp();
                    break;
            }
        }
    }

    public abstract void onSignUpResponse(JSONObject data);
    public abstract void onLocationReady();

    // endregion
    // --------------------


    // --------------------
    // region - UI Widgets

    DatePickerDialog datePickerDialog = null;


    /**
     * An index equal to or above the shown child slides in from the right, and a lower one from
     * the left; before binding, viewFlipper is null and nothing happens.
     */
    public void showPage(int pageNo) {
        if (viewFlipper == null) {
            return;
        }

        // Picks animation style
        if (pageNo >= viewFlipper.getDisplayedChild()) {
            viewFlipper.setInAnimation(this, R.anim.in_from_right);
            viewFlipper.setOutAnimation(this, R.anim.out_to_left);
        } else {
            viewFlipper.setInAnimation(this, R.anim.in_from_left);
            viewFlipper.setOutAnimation(this, R.anim.out_to_right);
        }

        // Displays page
        viewFlipper.setDisplayedChild(pageNo);
    }


    /**
     * With no birthday, a new Calendar is set back 30 years, so a current year Y opens the picker
     * at Y-30 with today's month and day.
     */
    void selectDayOfBirth() {
        // Defaults to a date 30 years ago
        if (state.user.getBirthday() == null) {
            state.user.setBirthday(Calendar.getInstance());
            state.user.getBirthday().set(Calendar.YEAR, state.user.getBirthday().get(Calendar.YEAR) - 30);
        }

        // The dialog is built once and reused, so after a cancel the listener writes into a fresh
        // default Calendar while the picker keeps its earlier position.
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker months are zero-based like Calendar's, so they pass straight
                    // through.
                    state.user.getBirthday().set(year, month, dayOfMonth);
                    dayOfBirthValue.setText(DateFormatter.mediumDate.format(new Date(state.user.getBirthday().getTimeInMillis())));

                    resumeSignUp();
                }
            }, state.user.getBirthday().get(Calendar.YEAR), state.user.getBirthday().get(Calendar.MONTH), state.user.getBirthday().get(Calendar.DATE));

            datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cleared birthday makes sendSignUp omit the birthday fields and makes
                    // resumeSignUp show page 2 again; cancel does not call resumeSignUp itself.
                    state.user.setBirthday(null);
                }
            });
        }
        datePickerDialog.show();
    }

    void selectFemale() {
        // This text is sent as "gender_self".
        state.user.setGender("FEMALE");
        requestLocationPermission();
    }

    void selectMale() {
        state.user.setGender("MALE");
        requestLocationPermission();
    }

    void showTerms() {
        startActivity(new Intent(this, TermsActivity.class));
    }

    void submit(View v) {
        // Disabled to block repeated sends; the request's onFinish enables btnSubmit again, which
        // is the same view when bound through submit's click.
        v.setEnabled(false);
        submitSignUp();
    }

    // endregion
    // --------------------


    // ---------------------------
    // region - Services bindings

    public void requestLocationPermission() {
        // The outcome arrives through the permission callback methods below.
        PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                // Granted permission goes straight on to the subclass's onLocationReady.
                onLocationPermissionGranted();
            }

            @Override
            public void onRationaleNeeded() {
                showLocationRationale();
            }

            @Override
            public void onPermissionDisabled() {
                // Falls back to page 1, the step resumeSignUp shows while no location is set.
                showPageOne();
            }

            @Override
            public void onFirstLaunch() {
                retryLocationPermission();
            }
        });
    }

    /**
     * Null brings back the Google sign-in button and note and hides the email row, and non-null
     * does the reverse; the mail error path calls it with null.
     */
    public void setEmail(String email) {
        state.user.setMail(email);

        if (email != null) {
            findViewById(R.id.button_google_sign_in).setVisibility(View.GONE);
            findViewById(R.id.google_sign_in_note).setVisibility(View.GONE);

            findViewById(R.id.container_email).setVisibility(View.VISIBLE);
            emailValue.setText(state.user.getMail());
        } else {
            findViewById(R.id.button_google_sign_in).setVisibility(View.VISIBLE);
            findViewById(R.id.google_sign_in_note).setVisibility(View.VISIBLE);

            findViewById(R.id.container_email).setVisibility(View.GONE);
        }
    }

    public void onLocationPermissionGranted() {
        onLocationReady();
    }

    public void retryLocationPermission() {
        // The first two times, explains and asks again
        if (locationAttempts <= 1) {
            AppUtils.showOkDialog(this, getString(R.string.requestLocationNote), new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(CoreSimpleSignUp.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                }
            });
        }

        // After that, shows the location page
        else {
            showPage(1);
        }

        // Counted after either branch, so from the third call on, only page 1 is shown.
        locationAttempts++;
    }

    /**
     * Unlike retryLocationPermission, this always shows the dialog and leaves locationAttempts
     * unchanged.
     */
    public void showLocationRationale() {
        AppUtils.showOkDialog(this, getString(R.string.requestLocationNote), new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(CoreSimpleSignUp.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        });
    }

    public void onLocationFound(double latitude, double longitude) {
        // Cleans up
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.cancel();
        }

        // Stored as text and sent later as "pos_lat"/"pos_lon", separate from the chosen city's
        // coordinates.
        prefs.edit()
                .putString("pos_lat", String.valueOf(latitude))
                .putString("pos_lon", String.valueOf(longitude)).apply();

        state.user.setLocation(latitude, longitude);
        // The country code comes from the app locale, not from the coordinates, and the city is
        // left as it was.
        state.user.setCountryCode(AppUtils.getLocale(this).getCountry().toUpperCase());

        resumeSignUp();
    }

    // endregion
    // ---------------------------


    // ----------------------------
    // region - Communication Modules

    public void resumeSignUp() {
        if (viewFlipper == null) {
            return;
        }

        userLoaded = true;
        viewFlipper.setVisibility(View.VISIBLE);

        // Checked in a fixed order of gender, then location, then birthday, so an earlier gap
        // always wins.
        if (state.user.getGender() == null) {
            showPage(0);
        } else {

            if (!state.user.hasLocation()){
                showPage(1);
            } else {

                if (state.user.getBirthday() == null) {
                    showPage(2);
                } else {
                    // All three steps are done: the flipper is hidden and the terms and submit
                    // views are shown.
                    viewFlipper.setVisibility(View.INVISIBLE);

                    findViewById(R.id.terms).setVisibility(View.VISIBLE);
                    findViewById(R.id.submit).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void showPageOne() {
        showPage(1);
    }

    public void confirmDiscard() {
        // Set before both paths, so any finish from here reports a cancel to the caller.
        setResult(RESULT_CANCELED);

        if (userLoaded) {

            AlertDialog.Builder builder = new AlertDialog.Builder(CoreSimpleSignUp.this);
            builder.setMessage(R.string.discardChanges);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();

                }
            });
            builder.create().show();

        } else {
            // Nothing has been loaded yet, so the screen closes without asking.
            finish();
        }
    }

    /**
     * Submits sign up information to API server
     */
    public void submitSignUp() {
        sendSignUp(null);
    }

    public void sendSignUp(HashMap<String, String> params) {
        // Caller params are copied first, so later puts replace keys of the same name, e.g. a
        // "gender_self" in params gives way to the user's gender.
        HashMap<String, String> data = new HashMap<>();
        if (params != null) {
            data.putAll(params);
        }

        if (state.socialProvider != null && state.socialToken != null) {
            data.put("social_provider", state.socialProvider);
            data.put("social_token", state.socialToken);
        }

        // Put even when the gender is null.
        data.put("gender_self", state.user.getGender());
        if (state.user.getBirthday() != null) {
            data.put("birthday_day", String.valueOf(state.user.getBirthday().get(Calendar.DAY_OF_MONTH)));
            // Calendar months are zero-based, so March, stored as 2, is sent as "3".
            data.put("birthday_month", String.valueOf(state.user.getBirthday().get(Calendar.MONTH) + 1));
            data.put("birthday_year", String.valueOf(state.user.getBirthday().get(Calendar.YEAR)));
        }

        // The device's current time zone ID.
        data.put("timezone", android.text.format.Time.getCurrentTimezone());

        // City, coordinates, country code and their hash are sent only together, and only when
        // hasLocation is true.
        if (state.user.hasLocation()) {
            data.put("city", state.user.getCity());
            data.put("lat", String.valueOf(state.user.getLatitude()));
            data.put("lon", String.valueOf(state.user.getLongitude()));
            data.put("country_code", state.user.getCountryCode());
            data.put("places_hash", state.computePlacesHash());
        }

        // Empty text when onLocationFound has never stored a position.
        data.put("pos_lat", prefs.getString("pos_lat", ""));
        data.put("pos_lon", prefs.getString("pos_lon", ""));
        data.put("android_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        // Fills install referrer if exists
        String referrer = prefs.getString("install_referrer", null);
        if (referrer != null) {
            data.put("install_referrer", referrer);
        }

        ApiClient api = new ApiClient(this);
        // On success, a stored session and the "fresh_user" flag come before opening the main
        // screen.
        api.sendRequest("simpleSignUp", data, false, getString(R.string.registerProcess), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Stores the sign-up response
                AppUtils.storeSession(CoreSimpleSignUp.this, data);

                // Records as fresh user
                prefs.edit().putBoolean("fresh_user", true).apply();

                goToMain();
            }

            @Override
            public void onFailure(Object result, Exception e, String error) {

                // A server failure text that is no JSON object (a plain message, or an array's
                // lines) is shown as it is, and onSignUpResponse is skipped.
                try {
                    JSONObject data = new JSONObject(error);

                    // Checks if there's error
                    if (data.length() > 0) {
                        // Only the first key returned by keys() decides which message is shown.
                        String field = data.keys().next();
                        // A "mail" error clears the email so Google sign-in is offered again; its
                        // Login button finishes this screen, while "change mail" only closes the
                        // dialog.
                        if (field.equals("mail")) {

                            // Resets email
                            setEmail(null);

                            // Shows alert dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(CoreSimpleSignUp.this);
                            builder.setMessage(data.getString(field));
                            builder.setNegativeButton(R.string.changeMail, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            builder.create().show();


                        } else {
                            AppUtils.showToast(CoreSimpleSignUp.this, data.getString(field));
                        }
                        // Called for a mail error and any other field error, after the dialog or
                        // toast.
                        onSignUpResponse(data);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    // The offline message ApiClient shows itself.
                    if (e == null)
                        AppUtils.showToast(CoreSimpleSignUp.this, error);
                }
            }

            @Override
            public void onFinish() {
                btnSubmit.setEnabled(true);
            }
        });
    }

    /**
     * Clearing the task keeps back from returning to sign-up; API 23 and up pass a basic options
     * bundle.
     */
    public void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startActivity(intent, ActivityOptions.makeBasic().toBundle());
        } else {
            startActivity(intent);
        }
        finish();
    }

    // endregion
    // ----------------------------
}
