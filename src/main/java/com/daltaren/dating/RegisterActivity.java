/*
 * Runs a five-page sign-up flow in a ViewFlipper: gender, username and birthday, mail, password,
 * then city. moveStep advances only after validateStep accepts the current page, and
 * updateStepIndicator animates a progress bar and logs each step. While the user types, the
 * username is checked against the server. The mail comes from Google Sign-In or from typed fields,
 * and the city comes from a reverse-geocoded device position saved under pos_lat/pos_lon or from a
 * Places autocomplete pick. submit() posts everything to the "register" API, stores the session,
 * tries to save the credential with the Google Credentials API and then opens the main screen;
 * when the server rejects a field, the flow jumps back to that field's page. The step, birthday,
 * chosen place, mail and Google account are written to the saved instance state and read back
 * after recreation.
 */
package com.daltaren.dating;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.DateFormatter;
import com.daltaren.dating.util.DelayedTextWatcher;
import com.daltaren.dating.util.DeviceInfo;
import com.daltaren.dating.util.Preferences;
import com.daltaren.dating.util.ResizeAnimation;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two connection interfaces because the GoogleApiClient built in onCreate registers
 * this activity as both its connection callbacks and its failure listener. The bodies of those
 * callbacks are empty, so connection events change nothing on screen.
 */
public class RegisterActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String logTag = RegisterActivity.class.getSimpleName();
    // Views
    private ViewFlipper viewFlipper;
    /**
     * Bar whose width updateStepIndicator animates to the current step's share of the screen
     * width.
     */
    private LinearLayout stepBar;
    private TextView stepLabel;
    /**
     * The tag of the checked button in each group is the gender value that submit sends.
     */
    private RadioGroup genderGroup, searchGenderGroup;
    private EditText usernameField, passwordField, password2Field, mailField, mailRepeatField, birthdayField;
    private CheckBox termsCheck, cityExampleCheck;
    private TextView searchCityLabel;
    /**
     * Status line under the username field, showing invalid, checking, free, taken or timeout text
     * in red, neutral or green.
     */
    @BindView(R.id.usernameStatus) TextView usernameStatus;
    @BindView(R.id.verifiedMail) TextView verifiedMail;
    /**
     * verifiedMailArea and enterEmailArea are switched as a pair: the first shows a Google
     * account's mail, the second holds the typed mail and its repeat.
     */
    @BindView(R.id.verifiedMailArea) LinearLayout verifiedMailArea;
    @BindView(R.id.enterEmailArea) LinearLayout enterEmailArea;
    /**
     * Hidden once location permission is granted or a nearby city is found, and shown again when
     * the permission request is denied.
     */
    @BindView(R.id.btnRequestLocationPermission) ImageView btnRequestLocationPermission;
    // Helper
    private GoogleApiClient googleApiClient;
    /**
     * Set only by a successful sign-in result (request 102). It is cleared by any edit of the mail
     * field, by loginWithoutGoogle, by a failed sign-in and by the change-mail dialog button.
     * While it is non-null, step 3 skips the typed-mail checks and submit sends its email and ID
     * token.
     */
    private GoogleSignInAccount googleAccount;
    private Context context;
    private FirebaseAnalytics analytics;
    private SharedPreferences preferences;
    /**
     * Null until the date picker is first opened; from then on it holds the picked date, and
     * submit reads day, month and year from it.
     */
    private Calendar birthday;
    /**
     * City chosen for step 5, set by the nearby-city checkbox or by an autocomplete result; step 5
     * cannot pass while it is null.
     */
    private Address selectedAddress;
    /**
     * Place id assigned only from an autocomplete result and sent as city_id.
     */
    private String selectedPlaceId;
    /**
     * Created on the first requestLocation call made with permission, then reused for every later
     * request and removed in onDestroy.
     */
    private LocationListener locationListener;
    /**
     * -1 means not checked, still pending, invalid or failed; 0 means available and 1 means taken.
     * Among these values, only 0 lets step 2 pass.
     */
    private int usernameCheckState = -1;

    /**
     * Binds views, builds the Google client, wires the field listeners, and starts a nearby-city
     * lookup from any position saved earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_register);
        // Must follow setContentView, because the @BindView and @OnClick ids are looked up in the
        // inflated layout.
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(getString(R.string.registerText));
        }

        // requestEmail makes the signed-in account carry an email address, which the mail step
        // shows and submit sends.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();
        // enableAutoManage ties the client's connection to this activity's lifecycle. The same
        // client serves sign-in, sign-out and the credential save after registration.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(Auth.CREDENTIALS_API)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // The same default preferences receive pos_lat and pos_lon from requestLocation, and
        // lookupNearbyCity and findPlace read them back.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        viewFlipper = findViewById(R.id.viewFlipper);
        stepBar = findViewById(R.id.stepBar);
        stepLabel = findViewById(R.id.stepLabel);
        genderGroup = findViewById(R.id.iAm);
        searchGenderGroup = findViewById(R.id.iSearch);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        password2Field = findViewById(R.id.password2);
        mailField = findViewById(R.id.mail);
        mailRepeatField = findViewById(R.id.mailRepeat);
        birthdayField = findViewById(R.id.birthday);
        searchCityLabel = findViewById(R.id.searchCity);
        termsCheck = findViewById(R.id.acceptTerms);
        cityExampleCheck = findViewById(R.id.cityExample);
        final ImageView usernameAcceptView = findViewById(R.id.usernameAccept);
        final ProgressBar usernameProgressBar = findViewById(R.id.usernameProgress);

        // Runs on every keystroke, before any server check. It hides the old tick or cross and
        // resets the state to unchecked, so step 2 refuses a name whose check has not finished.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                usernameAcceptView.setVisibility(View.INVISIBLE);
                usernameCheckState = -1;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // All username checks share one client, so cancelAllRequests can abort the previous check
        // before the next one starts.
        final ApiClient apiClient = new ApiClient(this);
        // The format check and the availability request run in this watcher's onDelayedTextChanged
        // callback, not on each keystroke like the watcher above.
        usernameField.addTextChangedListener(new DelayedTextWatcher(300) {
            @Override
            public void onDelayedTextChanged(final Editable editable) {
                usernameAcceptView.setVisibility(View.INVISIBLE);
                // Checking for in-between-changes for isUsernameAvailable request and view changes
                if (editable.toString().equals(usernameField.getText().toString())) {
                    // The name must be 3 to 15 letters, digits, hyphens, underscores or dots. For
                    // example, "ab" fails on length and "anna.k_1" passes. A failing name keeps
                    // usernameCheckState at -1, so step 2 stays blocked.
                    if (!AppUtils.matchesRegex("^[A-Za-z0-9-_\\.]{3,15}$", editable.toString())) {
                        usernameAcceptView.setVisibility(View.VISIBLE);
                        usernameAcceptView.setImageResource(R.drawable.ic_error_outline_black_24dp);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            usernameAcceptView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colRed)));
                        usernameStatus.setText(R.string.invalidUsername);
                        usernameStatus.setTextColor(getResources().getColor(R.color.colRed));
                        usernameStatus.setVisibility(View.VISIBLE);
                    } else {
                        usernameStatus.setText(R.string.usernameCheckProcess);
                        usernameStatus.setTextColor(getResources().getColor(R.color.col));
                        usernameStatus.setVisibility(View.VISIBLE);
                        usernameProgressBar.setVisibility(View.VISIBLE);
                        // The "hasUsername2" request carries only the username.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("username", editable.toString());
                        // Cancel running requests
                        apiClient.cancelAllRequests();
                        // optBoolean reads a missing "available" key as false, so such a response
                        // marks the name as taken.
                        apiClient.sendRequest("hasUsername2", params, false, null, new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // Compared again because the user may have typed after the request
                                // was sent; a response for older text leaves the state and views
                                // unchanged.
                                if (editable.toString().equals(usernameField.getText().toString())) {
                                    if (response.optBoolean("available")) {
                                        usernameCheckState = 0;
                                        usernameAcceptView.setImageResource(R.drawable.ic_done_black_24dp);
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                                            usernameAcceptView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colGreen)));
                                        usernameStatus.setText(R.string.usernameFree);
                                        usernameStatus.setTextColor(getResources().getColor(R.color.colGreenDark));
                                    } else {
                                        usernameCheckState = 1;
                                        usernameAcceptView.setImageResource(R.drawable.ic_action_remove);
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                                            usernameAcceptView.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colRed)));
                                        usernameStatus.setText(R.string.usernameTaken);
                                        usernameStatus.setTextColor(getResources().getColor(R.color.colRed));
                                    }
                                }
                            }

                            @Override
                            public void onSuccessArray(JSONArray response) {
                            }

                            @Override
                            public void onFailure(Object response, Exception cause, String error) {
                                // Any failure resets the state to unchecked, so step 2 stays
                                // blocked until a later check succeeds. The status always shows
                                // the timeout text, whatever the cause.
                                usernameCheckState = -1;
                                usernameAcceptView.setVisibility(View.INVISIBLE);
                                usernameStatus.setText(R.string.connectionTimeout);
                                usernameStatus.setTextColor(getResources().getColor(R.color.colRed));
                            }

                            @Override
                            public void onCancel() {
                                // A cancelled check only hides the spinner and leaves
                                // usernameCheckState as the immediate watcher set it.
                                usernameProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onFinish() {
                                // The spinner is hidden for every outcome. The icon is shown, and
                                // a "required" error from validateStep is cleared, only if the
                                // text has not changed since the request.
                                usernameProgressBar.setVisibility(View.INVISIBLE);
                                if (editable.toString().equals(usernameField.getText().toString())) {
                                    usernameAcceptView.setVisibility(View.VISIBLE);
                                    usernameField.setError(null);
                                }
                            }
                        });
                    }
                }
            }
        });

        birthdayField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On first open the picker starts 30 years back with the same month and day: if
                // the current year is Y, it opens on year Y−30.
                if (birthday == null) {
                    birthday = Calendar.getInstance();
                    birthday.set(Calendar.YEAR, birthday.get(Calendar.YEAR) - 30);
                }
                final DatePickerDialog datePicker = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear uses the same zero-based month as the Calendar.MONTH value
                        // passed in below, so it goes straight into the Calendar; submit adds 1
                        // when sending it.
                        birthday.set(year, monthOfYear, dayOfMonth);
                        // The field text is for display only; validateStep checks just that it is
                        // non-empty, while submit reads the Calendar.
                        birthdayField.setText(DateFormatter.mediumDate.format(new Date(birthday.getTimeInMillis())));
                        birthdayField.setError(null);
                        Log.d(logTag, "Selected Date: " + year + "-" + monthOfYear + "-" + dayOfMonth);
                    }
                }, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
                datePicker.setVibrate(false);
                datePicker.setCloseOnSingleTapDay(false);
                datePicker.show(getSupportFragmentManager(), "datePicker");
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The confirmation icon is refreshed here too, because editing the first field can
                // make or break the match. For example, "abcd" shows a red cross; "abcde" with a
                // matching confirmation shows two ticks.
                ImageView accept1 = findViewById(R.id.password1Accept);
                ImageView accept2 = findViewById(R.id.password2Accept);
                if (passwordField.getText().length() >= 5) {
                    accept1.setVisibility(View.VISIBLE);
                    accept1.setImageResource(R.drawable.ic_done_black_24dp);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        accept1.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colGreen)));
                    // With 5 or more characters, a matching confirmation gets a tick and a
                    // differing one is hidden.
                    if (passwordField.getText().toString().equals(password2Field.getText().toString())) {
                        accept2.setVisibility(View.VISIBLE);
                        accept2.setImageResource(R.drawable.ic_done_black_24dp);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                            accept2.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colGreen)));
                    } else
                        accept2.setVisibility(View.INVISIBLE);
                } else {
                    accept1.setVisibility(View.VISIBLE);
                    accept1.setImageResource(R.drawable.ic_clear_black_24dp);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        accept1.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colRed)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        password2Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ImageView accept2 = findViewById(R.id.password2Accept);
                // The tick needs both at least 5 characters and an exact match, the same rule that
                // step 4 of validateStep applies.
                if (passwordField.getText().length() >= 5 && passwordField.getText().toString().equals(password2Field.getText().toString())) {
                    accept2.setVisibility(View.VISIBLE);
                    accept2.setImageResource(R.drawable.ic_done_black_24dp);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        accept2.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colGreen)));
                } else {
                    accept2.setVisibility(View.VISIBLE);
                    accept2.setImageResource(R.drawable.ic_clear_black_24dp);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        accept2.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colRed)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the typed mail replaces any Google account choice, so validateStep and
                // submit fall back to the typed mail.
                googleAccount = null;
                verifiedMailArea.setVisibility(View.GONE);
            }
        });

        // Ticking the box clears the error; unticking it sets no error.
        termsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked)
                    termsCheck.setError(null);
            }
        });

        // Offers a nearby city only if a position was saved earlier; otherwise it just hides the
        // suggestion area.
        lookupNearbyCity();
    }

    /**
     * requestLocation asks for permission first if it is missing.
     */
    @OnClick(R.id.btnRequestLocationPermission) void requestLocationPermission() {
        requestLocation();
    }

    /**
     * The result comes back to onActivityResult under request code 102; an exception here is only
     * printed.
     */
    @OnClick(R.id.googleSignIn) void googleSignIn() {
        try {
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), 102);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to typed mail. It also signs the Google client out, so the client and googleAccount
     * both hold no account.
     */
    @OnClick(R.id.loginWithoutGoogle) void loginWithoutGoogle() {
        verifiedMailArea.setVisibility(View.GONE);
        enterEmailArea.setVisibility(View.VISIBLE);
        googleAccount = null;
        try {
            Auth.GoogleSignInApi.signOut(googleApiClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bar width is the screen width divided by the number of pages, then times the step.
     * Integer division runs first: 1080 px with 5 pages at step 3 gives 216 × 3 = 648.
     */
    public void updateStepIndicator() {
        int current = getCurrentStep();
        int max = viewFlipper.getChildCount();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int newWidth = size.x / max * current;
        ResizeAnimation animation = new ResizeAnimation(stepBar, newWidth);
        animation.setDuration(300);
        stepBar.startAnimation(animation);
        stepLabel.setText(getString(R.string.step, current, max));
        // analytics is only set in onResume, so an indicator update that runs before the first
        // onResume (such as the one from onRestoreInstanceState) is not logged.
        if (analytics != null) {
            Bundle data = new Bundle();
            data.putString("enter_step", String.valueOf(current));
            analytics.logEvent("registration_process", data);
        }
    }

    /**
     * Moving forward requires validateStep to pass for the page being left; moving back needs no
     * validation.
     */
    public void moveStep(boolean forward) {
        if (forward) {
            if (validateStep()) {
                viewFlipper.setInAnimation(this, R.anim.in_from_right);
                viewFlipper.setOutAnimation(this, R.anim.out_to_left);
                viewFlipper.showNext();
                updateStepIndicator();
                // On arriving at the city page with no saved position, the location request is
                // posted to run 500 ms later.
                if (getCurrentStep() == 5 && preferences.getString("pos_lat", "").isEmpty()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RegisterActivity.this.requestLocation();
                        }
                    }, 500);
                }
            }
        } else {
            viewFlipper.setInAnimation(this, R.anim.in_from_left);
            viewFlipper.setOutAnimation(this, R.anim.out_to_right);
            // Every caller goes back only when the displayed child is above 0, so showPrevious
            // never wraps from the first page to the last.
            viewFlipper.showPrevious();
            updateStepIndicator();
        }
    }

    /**
     * Steps are 1-based: the flipper's child index plus one.
     */
    public int getCurrentStep() {
        return viewFlipper.getDisplayedChild() + 1;
    }

    /**
     * Shows the given 1-based step with the backward animations and no validation. The
     * registration failure handler uses it to return to the page of the field the server rejected.
     */
    public void jumpToStep(int step) {
        viewFlipper.setInAnimation(context, R.anim.in_from_left);
        viewFlipper.setOutAnimation(context, R.anim.out_to_right);
        viewFlipper.setDisplayedChild(step - 1);
        updateStepIndicator();
    }

    /**
     * Checks only the current page and shows its errors as field errors or toasts. On success it
     * clears every field's error and may hide the keyboard; on failure it logs the failed step
     * when analytics is set.
     */
    public boolean validateStep() {
        boolean valid = true;
        boolean hideKeyboard = false;
        String mail, mailRepeat, username, password, password2, birthdayDate;
        int step = getCurrentStep();
        mail = mailField.getText().toString();
        mailRepeat = mailRepeatField.getText().toString();
        username = usernameField.getText().toString();
        password = passwordField.getText().toString();
        password2 = password2Field.getText().toString();
        birthdayDate = birthdayField.getText().toString();
        switch (step) {
            case 1: // gender, interested gender
                // Own gender is checked before the searched gender, so only one toast shows at a
                // time.
                if (genderGroup.getCheckedRadioButtonId() == View.NO_ID) {
                    AppUtils.showToast(context, getString(R.string.genderEmty));
                    valid = false;
                } else if (searchGenderGroup.getCheckedRadioButtonId() == View.NO_ID) {
                    AppUtils.showToast(context, getString(R.string.genderSearchEmpty));
                    valid = false;
                }
                break;
            case 2: // username, birthday
                // Passes only a non-empty, well-formed name whose server check returned 0; taken
                // and unchecked names each get their own toast. The birthday check below is
                // separate, so both problems can be flagged together.
                if (username.isEmpty()) {
                    usernameField.setError(getString(R.string.required));
                    valid = false;
                } else if (!AppUtils.matchesRegex("^[A-Za-z0-9-_\\.]{3,15}$", username)) {
                    AppUtils.showToast(context, getString(R.string.invalidUsername));
                    valid = false;
                } else if(usernameCheckState == 1) { // Taken
                    AppUtils.showToast(context, getString(R.string.usernameTaken));
                    valid = false;
                } else if(usernameCheckState == -1) { // Not yet checked
                    AppUtils.showShortToast(context, getString(R.string.usernameCheckProcess));
                    valid = false;
                }
                if (birthdayDate.length() == 0) {
                    birthdayField.setError(getString(R.string.required));
                    valid = false;
                }
                hideKeyboard = true;
                break;
            case 3: // mail
                if (googleAccount == null && mail.isEmpty()) {
                    AppUtils.showToast(context, getString(R.string.selectMailFail));
                    valid = false;
                } else if (enterEmailArea.getVisibility() == View.VISIBLE && googleAccount == null && mail.isEmpty()) {
                    AppUtils.showToast(context, getString(R.string.fillAll));
                    valid = false;
                } else if (enterEmailArea.getVisibility() == View.VISIBLE && googleAccount == null && mail.length() > 0 && !AppUtils.matchesRegex("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", mail)) {
                    mailField.setError(context.getString(R.string.invalidMail));
                    valid = false;
                } else if (enterEmailArea.getVisibility() == View.VISIBLE && googleAccount == null && !mail.equals(mailRepeat)) {
                    AppUtils.showToast(context, getString(R.string.invalidMailRepeat));
                    valid = false;
                }
                hideKeyboard = true;
                break;
            case 4: // password
                // Empty fields get field errors first. Then a password under 5 characters gets one
                // toast, or a mismatch gets the other. For example, "abc" shows invalidPassword,
                // and "abcde" with "abcdx" shows passwordRepeatFail.
                if (password.length() == 0) {
                    passwordField.setError(getString(R.string.required));
                    valid = false;
                }
                if (password2.length() == 0) {
                    password2Field.setError(getString(R.string.required));
                    valid = false;
                }
                if (password.length() < 5) {
                    Toast.makeText(this, getString(R.string.invalidPassword), Toast.LENGTH_LONG).show();
                    valid = false;
                } else if (!password.equals(password2)) { // passwords do not match
                    Toast.makeText(this, getString(R.string.passwordRepeatFail), Toast.LENGTH_LONG).show();
                    valid = false;
                } else
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                hideKeyboard = true;
                break;
            case 5: // location
                // Only selectedAddress counts here; the error is set on the label because this
                // page has no text field for the city.
                if (selectedAddress == null) {
                    searchCityLabel.setError(getString(R.string.noCityId));
                    valid = false;
                } else
                    hideKeyboard = true;
                break;
        }
        // Every field's error is cleared, not just those on this page.
        if (valid) {
            mailField.setError(null);
            usernameField.setError(null);
            passwordField.setError(null);
            password2Field.setError(null);
            birthdayField.setError(null);
            searchCityLabel.setError(null);
            termsCheck.setError(null);
            if (hideKeyboard) {
                // The keyboard is hidden only when some view holds focus, because its window token
                // is needed.
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } else if (analytics != null) {
            Bundle data = new Bundle();
            data.putString("failed_step", String.valueOf(step));
            analytics.logEvent("registration_process", data);
        }
        return valid;
    }

    public void next(View view) {
        moveStep(true);
    }

    /**
     * Geocoder.getFromLocation blocks, so it runs on a new thread. The Handler is created on the
     * calling thread, which is why every view change is posted back through it; callers therefore
     * need a looper thread such as the main thread.
     */
    public void lookupNearbyCity() {
        final Handler localeLookupHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no saved position, geocoding is skipped and only the visibility post at the
                // end runs.
                if (!preferences.getString("pos_lat", "").isEmpty()) {
                    try {
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                        // Asks for at most one address. A malformed saved value makes parseDouble
                        // throw, and that exception, like any geocoder failure, is caught below.
                        final List<Address> locations = geocoder.getFromLocation(
                                Double.parseDouble(preferences.getString("pos_lat", "")),
                                Double.parseDouble(preferences.getString("pos_lon", "")),
                                1);
                        if (locations.size() > 0) {
                            Log.d(logTag, "Nearby cities: " + locations.toString());
                            final Address address = locations.get(0);
                            // An address without a locality gives no suggestion.
                            if (address.getLocality() != null) {
                                localeLookupHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each successful lookup sets the checkbox text and
                                        // replaces its listener, so the listener always holds the
                                        // latest address.
                                        cityExampleCheck.setText(address.getLocality());
                                        cityExampleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                                // Ticking the box selects this address, clears any
                                                // autocomplete text and tries to advance right away;
                                                // unticking it clears the selection.
                                                if (checked) {
                                                    selectedAddress = address;
                                                    searchCityLabel.setError(null);
                                                    searchCityLabel.setText("");
                                                    if (validateStep())
                                                        moveStep(true);
                                                } else {
                                                    selectedAddress = null;
                                                }
                                            }
                                        });
                                        cityExampleCheck.requestFocus();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Posted after the address update on the same handler, so it runs later and sees
                // the new checkbox text. An empty text hides the suggestion area; otherwise the
                // area is shown and the permission button is hidden.
                localeLookupHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cityExampleCheck.getText().toString().isEmpty())
                            findViewById(R.id.cityExampleArea).setVisibility(View.GONE);
                        else {
                            findViewById(R.id.cityExampleArea).setVisibility(View.VISIBLE);
                            btnRequestLocationPermission.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Of the two callbacks given to AppUtils.showTerms, the first ticks the terms box and the
     * second does nothing.
     */
    public void showTerms(View view) {
        AppUtils.showTerms(context, new Runnable() {
            @Override
            public void run() {
                termsCheck.setChecked(true);
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void openMainScreen() {
        Intent intent = new Intent(context, MainActivity.class);
        // The main activity starts as the only activity in a fresh task, so this screen is gone
        // from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Uses only the network provider and coarse permission. Without the permission it requests it
     * with code 1, and onRequestPermissionsResult calls back here once it is granted.
     */
    public void requestLocation() {
        try {
            // Get Last Position for location
            LocationManager locationManager;
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                btnRequestLocationPermission.setVisibility(View.GONE);
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    try {
                        // A disabled network provider is only logged; no other provider is tried.
                        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        if (networkEnabled) {
                            // Network provider only, with a minimum of 1000 ms and 1 m between
                            // updates. Every update overwrites pos_lat and pos_lon and reruns the
                            // nearby-city lookup. One listener serves every request, so a repeat
                            // replaces the earlier request, and onDestroy() removes it.
                            if (locationListener == null) locationListener = new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    if (location != null) {
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                        editor.putString("pos_lat", String.valueOf(location.getLatitude()));
                                        editor.putString("pos_lon", String.valueOf(location.getLongitude()));
                                        editor.apply();
                                        Log.d(logTag, "location update: " + location.toString());
                                        lookupNearbyCity();
                                    } else
                                        Log.d(logTag, "location: unknown");
                                }

                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                    Log.d(logTag, "onStatusChanged");
                                }

                                @Override
                                public void onProviderEnabled(String provider) {
                                    Log.d(logTag, "onProviderEnabled");
                                }

                                @Override
                                public void onProviderDisabled(String provider) {
                                    Log.d(logTag, "onProviderDisabled");
                                }
                            };
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
                            // The last known position is saved at once, so the nearby-city lookup
                            // need not wait for the first update; it is null when the provider has
                            // none.
                            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (lastKnownLocation != null) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                editor.putString("pos_lat", String.valueOf(lastKnownLocation.getLatitude()));
                                editor.putString("pos_lon", String.valueOf(lastKnownLocation.getLongitude()));
                                editor.apply();
                                Log.d(logTag, "location update: " + lastKnownLocation.toString());
                                lookupNearbyCity();
                            } else
                                Log.d(logTag, "location: unknown");
                        } else
                            Log.d(logTag, "location network provider disabled");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else
                    try {
                        Log.d(logTag, "location manager not available");
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
            } else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the city-only autocomplete overlay under request code 100. When Play services is
     * missing, its error dialog is shown instead.
     */
    public void findPlace(View view) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            try {
                PlaceAutocomplete.IntentBuilder intentBuilder = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                        .setFilter(new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build());
                if (preferences != null && !preferences.getString("pos_lat", "").isEmpty())
                    try {
                        // The bias bounds hold only the saved position, built from the same
                        // pos_lat and pos_lon keys that requestLocation writes.
                        intentBuilder.setBoundsBias(new LatLngBounds.Builder()
                                .include(new LatLng(
                                        Double.parseDouble(preferences.getString("pos_lat", "")),
                                        Double.parseDouble(preferences.getString("pos_lon", ""))))
                                .build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                Intent intent = intentBuilder.build(this);
                startActivityForResult(intent, 100);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();

            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        } else {
            // Google Play Services is not available.
            GoogleApiAvailability.getInstance().getErrorDialog(this, status, 0).show();
        }
    }

    /**
     * Handles three request codes: 100 for the place autocomplete, 101 for the credential-save
     * prompt, and 102 for Google Sign-In.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && data != null) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                if (place != null) {
                    // Unticking the nearby-city box fires its listener, which sets selectedAddress
                    // to null. This has to happen before the new address is assigned below, or the
                    // listener would erase it.
                    if (searchCityLabel != null && cityExampleCheck != null) {
                        cityExampleCheck.setChecked(false);
                        searchCityLabel.setText(place.getAddress());
                        searchCityLabel.setError(null);
                    }
                    selectedPlaceId = place.getId();
                    // Only the locality, latitude and longitude are filled in from the place.
                    selectedAddress = new Address(Locale.getDefault());
                    selectedAddress.setLocality(place.getName().toString());
                    selectedAddress.setLatitude(place.getLatLng().latitude);
                    selectedAddress.setLongitude(place.getLatLng().longitude);
                    Log.i(logTag, "Place: " + place.getName() + " id: " + place.getId() + " address: " + place.getAddress());
                } else {
                    FirebaseCrash.log("Place is null");
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) { // autocomplete error
                // An autocomplete error is only recorded in the crash log; the selection stays
                // unchanged.
                FirebaseCrash.log(PlaceAutocomplete.getStatus(this, data).getStatusMessage());
            }
        } else if (requestCode == 101) {
            // Registration has already succeeded at this point, so the main screen opens whether
            // or not the user allowed the save.
            if (resultCode == Activity.RESULT_OK) {
                Log.d(logTag, "SAVE: OK");
                preferences.edit().putBoolean("used_google_credentials", true).apply();
            } else {
                Log.e(logTag, "SAVE: Canceled by user");
            }
            openMainScreen();
        } else if (requestCode == 102 && data != null) {
            // A failed sign-in switches the page back to typed mail.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                googleAccount = result.getSignInAccount();
                verifiedMailArea.setVisibility(View.VISIBLE);
                verifiedMail.setText(googleAccount.getEmail());
                enterEmailArea.setVisibility(View.GONE);
            } else {
                Log.e(logTag, "Hint Read: NOT OK");
                googleAccount = null;
                verifiedMailArea.setVisibility(View.GONE);
                enterEmailArea.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Back steps to the previous page until the first one, and only there leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (viewFlipper.getDisplayedChild() > 0)
            moveStep(false);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            // The up arrow behaves like back, but on the first page it finishes the activity.
            case android.R.id.home:
                if (viewFlipper.getDisplayedChild() > 0)
                    moveStep(false);
                else
                    finish();
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: // geolocation
                // Code 1 matches requestLocation's permission request. A denial shows the button
                // so the user can ask again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    requestLocation();
                else
                    btnRequestLocationPermission.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * The birthday is stored as milliseconds and only when set. The mail is saved once and
     * restored into both mail fields.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(logTag, "onSaveInstanceState");
        outState.putInt("step", getCurrentStep());
        if (birthday != null)
            outState.putLong("birthday", birthday.getTimeInMillis());
        outState.putParcelable("selectedLocation", selectedAddress);
        outState.putString("selectedPlaceId", selectedPlaceId);
        outState.putString("email", mailField.getText().toString());
        outState.putParcelable("googleSignInAccount", googleAccount);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(logTag, "onRestoreInstanceState");
        // Runs first: its restore of the mail field's text fires the mail watcher too, which
        // would clear the googleAccount read back below.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // A missing step defaults to 1, which is flipper index 0.
            viewFlipper.setDisplayedChild(savedInstanceState.getInt("step", 1) - 1);
            updateStepIndicator();
            // After any restore, birthday is non-null; without a saved value it holds the current
            // time.
            birthday = Calendar.getInstance();
            if (savedInstanceState.containsKey("birthday"))
                birthday.setTimeInMillis(savedInstanceState.getLong("birthday"));
            selectedAddress = savedInstanceState.getParcelable("selectedLocation");
            selectedPlaceId = savedInstanceState.getString("selectedPlaceId");
            // Both mail fields get the same saved text, so the repeat check of step 3 passes after
            // recreation.
            mailField.setText(savedInstanceState.getString("email"));
            mailRepeatField.setText(savedInstanceState.getString("email"));
            googleAccount = savedInstanceState.getParcelable("googleSignInAccount");
        }
    }

    /**
     * analytics is fetched again on each resume; until the first resume it stays null and no
     * events are logged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        analytics = AppUtils.trackScreen(this);
    }

    @Override
    protected void onDestroy() {
        // Ends the location updates that requestLocation() started.
        if (locationListener != null)
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle connectionHint) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    // Perform Register
    @OnClick(R.id.submit) void submit() {
        // The terms box must be ticked before anything is sent; otherwise a dialog explains why
        // and nothing happens.
        if (!termsCheck.isChecked()) {
            AppUtils.showMessageDialog(context, getString(R.string.invalidTerms));
            return;
        }
        String selfGender, searchGender, username, password, mail;
        username = usernameField.getText().toString();
        password = passwordField.getText().toString();
        mail = mailField.getText().toString();
        // The tag of the checked radio button becomes the gender value; if nothing is checked, an
        // empty string is sent.
        selfGender = (genderGroup.getCheckedRadioButtonId() != View.NO_ID ? findViewById(genderGroup.getCheckedRadioButtonId()).getTag().toString() : "");
        searchGender = (searchGenderGroup.getCheckedRadioButtonId() != View.NO_ID ? findViewById(searchGenderGroup.getCheckedRadioButtonId()).getTag().toString() : "");
        final HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        // A Google account wins, sending its email and ID token. Otherwise the typed mail is sent.
        // With neither, the typed-mail area is shown and no request is made.
        if(googleAccount != null) {
            params.put("mail", googleAccount.getEmail());
            params.put("google_id_token", googleAccount.getIdToken());
        } else if(!mail.isEmpty())
            params.put("mail", mail);
        else {
            verifiedMailArea.setVisibility(View.GONE);
            enterEmailArea.setVisibility(View.VISIBLE);
            return;
        }
        params.put("password", password);
        params.put("gender_self", selfGender);
        params.put("gender_search", searchGender);
        // Calendar months start at 0, so March is stored as 2 and sent as "3".
        params.put("birthday_day", String.valueOf(birthday.get(Calendar.DAY_OF_MONTH)));
        params.put("birthday_month", String.valueOf(birthday.get(Calendar.MONTH) + 1));
        params.put("birthday_year", String.valueOf(birthday.get(Calendar.YEAR)));
        // For example, a "de" locale is sent as "DE".
        params.put("language", AppUtils.getLocale(context).getLanguage().toUpperCase());
        params.put("country", selectedAddress.getCountryCode());
        params.put("timezone", DeviceInfo.timezone);
        params.put("city", selectedAddress.getLocality());
        params.put("city_id", selectedPlaceId);
        params.put("lat", String.valueOf(selectedAddress.getLatitude()));
        params.put("lon", String.valueOf(selectedAddress.getLongitude()));
        // The device position is sent apart from the chosen city's coordinates, as empty strings
        // if no position was ever saved.
        params.put("pos_lat", preferences.getString("pos_lat", ""));
        params.put("pos_lon", preferences.getString("pos_lon", ""));
        params.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        ApiClient client = new ApiClient(this);
        client.sendRequest("register", params, false, getString(R.string.registerProcess), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A missing "session_id" or "self" makes getString or getJSONObject throw,
                    // which ends in the toast below; an empty session id shows the error dialog
                    // instead.
                    String sessionId = response.getString("session_id");
                    JSONObject userData = response.getJSONObject("self");
                    if (!sessionId.equals("")) {
                        // The user id arrives as a string and is parsed to an int before the login
                        // is saved.
                        AppUtils.saveLogin(context, Integer.valueOf(userData.getString("id")), username, sessionId);
                        // activated and verified arrive as strings, and only "1" counts as true.
                        AppUtils.saveUserProfile(context, AppUtils.getJsonString(userData, "mail"), userData.getString("activated").equals("1"), userData.getString("verified").equals("1"), userData.getString("gender"), AppUtils.getJsonString(userData, "profil_pic"), userData.getString("orientation"), userData.getString("birthday"), userData.getString("city"), userData.getString("lat"), userData.getString("lon"));
                        // Writes to the store returned by Preferences.getPreferences, not to the
                        // default preferences used elsewhere in this class.
                        Preferences.getPreferences(RegisterActivity.this).edit().putBoolean("intro_enabled", true).apply();

                        if (analytics != null) {
                            Bundle data = new Bundle();
                            data.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "classic");
                            analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, data);
                        }

                        // The main screen is opened from the save callback below or from the 101
                        // result in onActivityResult(), or at once when no credential is saved.
                        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS && googleApiClient != null) {
                            // The credential's id is the username, saved together with the
                            // password.
                            Credential credential =
                                    new Credential.Builder(username)
                                            .setPassword(password)
                                            .build();
                            Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status status) {
                                    if (status.isSuccess()) {
                                        // Credentials were saved
                                        Log.d(logTag, "SAVE: OK");
                                        preferences.edit().putBoolean("used_google_credentials", true).apply();
                                        openMainScreen();
                                    } else {
                                        if (status.hasResolution()) {
                                            // Try to resolve the save request.
                                            try {
                                                // The resolution shows a prompt to the user; its
                                                // outcome arrives in onActivityResult under request
                                                // code 101, which then opens the main screen.
                                                status.startResolutionForResult(RegisterActivity.this, 101);
                                            } catch (IntentSender.SendIntentException e) {
                                                // Could not resolve the request
                                                Log.e(logTag, "STATUS: Failed to send resolution.", e);
                                                openMainScreen();
                                            }
                                        } else {
                                            // Request has no resolution
                                            Log.e(logTag, "Save failed");
                                            openMainScreen();
                                        }
                                    }
                                }
                            });
                        } else {
                            openMainScreen();
                        }
                    } else
                        AppUtils.showMessageDialog(context, context.getString(R.string.apiCallError));
                } catch (JSONException e) {
                    AppUtils.showToast(context, context.getString(R.string.apiCallError));
                }
            }

            @Override
            public void onSuccessArray(JSONArray response) {
            }

            @Override
            public void onFailure(Object response, Exception cause, String error) {
                // The error text is read as a JSON object, and its first key as iterated picks the
                // page: city keys go to step 5, mail to 3, password to 4, username or birthday to
                // 2, and gender keys to 1. For example, an error with the key "username" jumps to
                // step 2 and shows that key's message. An unknown key jumps nowhere but still
                // shows its message.
                try {
                    JSONObject responseObject = new JSONObject(error);

                    if(responseObject.length() > 0) {
                        String field = responseObject.keys().next();
                        if (field.equals("city") || field.equals("city_lat") || field.equals("city_lon")) {
                            jumpToStep(5);
                        } else if (field.equals("mail")) {
                            jumpToStep(3);
                            AlertDialog.Builder mailFailDialog = new AlertDialog.Builder(RegisterActivity.this);
                            mailFailDialog.setMessage(responseObject.getString(field));
                            // The change-mail button signs out only when a Google account supplied
                            // the mail, switching back to the typed-mail area.
                            mailFailDialog.setNegativeButton(R.string.changeMail, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (googleAccount != null) {
                                        enterEmailArea.setVisibility(View.VISIBLE);
                                        verifiedMailArea.setVisibility(View.GONE);
                                        try {
                                            googleAccount = null;
                                            Auth.GoogleSignInApi.signOut(googleApiClient);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });
                            mailFailDialog.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Returns the rejected mail to the starting activity as the
                                    // "mail" extra with RESULT_OK, then closes this screen.
                                    Intent result = new Intent();
                                    result.putExtra("mail", params.get("mail"));
                                    setResult(Activity.RESULT_OK, result);
                                    finish();
                                }
                            });
                            mailFailDialog.create().show();
                            // Returns here because the mail dialog has already shown the server's
                            // message.
                            return;
                        } else if (field.equals("password"))
                            jumpToStep(4);
                        else if (field.equals("username") || field.equals("birthday"))
                            jumpToStep(2);
                        else if (field.equals("gender") || field.equals("gender_search"))
                            jumpToStep(1);
                        // Shows the message stored under the key that decided the jump.
                        AppUtils.showMessageDialog(context, responseObject.getString(field));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A server failure text that is no object (a plain message, or an array's
                    // lines) is shown as it is. The offline message ApiClient shows itself.
                    if (cause == null)
                        AppUtils.showMessageDialog(context, error);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {

            }
        });
    }

}
