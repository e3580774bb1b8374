/*
 * Runs the launch screen: it signs the user in by username and password against the "login"
 * endpoint, by a Facebook access token against "loginWithFacebook", or by a password credential
 * fetched through the Google Credentials API, which then goes through the same password path.
 * onCreate sets up the Google client, the Facebook callback manager, the views and the background,
 * then showLoginView picks one of three sign-in panels from an explicit mode or from flags kept in
 * the default SharedPreferences. Each successful sign-in stores the session and profile through
 * AppUtils and starts MainActivity in a cleared task; a password login first offers its credential
 * to the Credentials API for saving. onResume handles an activation-code link in the launch intent
 * and goes straight to the dashboard when a stored login exists. Request codes 100, 101 and 200
 * route the chooser, save and registration results back through onActivityResult.
 */
package com.daltaren.dating;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Startet die App.
 */
public class LauncherActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * STRING: Log.
     */
    public static final String logTag = LauncherActivity.class.getSimpleName();

    /**
     * OBJECT: Aktueller Kontext.
     */
    private Context context;

    /**
     * OBJECT: Ladedialog.
     */
    private ProgressDialog loadingDialog;

    /**
     * OBJECT: Facebook callback manager.
     */
    private CallbackManager callbackManager;

    /**
     * OBJECT: App einstellungen.
     */
    private SharedPreferences prefs;

    /**
     * BOOLEAN: Ist der Nutzer eingeloggt.
     */
    private boolean loggedIn;

    /**
     * BOOLEAN: wurde Übergang für hintergrund bereits gestartet.
     */
    private boolean transitionStarted = false;

    /**
     * OBJECT: Ladedialog für Facebook.
     */
    private ProgressDialog facebookProgressDialog;

    /**
     * OBJECT: Google API.
     */
    private GoogleApiClient googleApiClient;

    /**
     * OBJECT: Ergebnis der Anfrage nach gespeicherten Zugangsdaten.
     */
    private CredentialRequestResult credentialResult;

    /**
     * OBJECT: Firebase Analytics.
     */
    private FirebaseAnalytics analytics;

    /**
     * VIEW: Hintergrundbild.
     */
    @BindView(R.id.background)
    ImageView background;

    /**
     * OBJECT: Hintergrund übergang.
     */
    private TransitionDrawable backgroundTransition;

    /**
     * VIEW: Login über facebook knopf.
     */
    @BindView(R.id.fbAuthButton)
    LoginButton fbAuthButton;

    /**
     * Shown by the Facebook and smart panels only when a "profil_pic" preference exists; the
     * classic panel always hides it.
     */
    @BindView(R.id.profileImage)
    ImageView profileImage;

    @BindView(R.id.scrollViewInner)
    View scrollViewInner;

    /**
     * One of the three panels toggled by showLoginView; the Facebook panel is also left visible
     * next to this classic panel, so both can be on screen at once.
     */
    @BindView(R.id.mainSignIn)
    View mainSignIn;

    @BindView(R.id.mainSmartSignIn)
    View mainSmartSignIn;

    @BindView(R.id.mainFacebookSignIn)
    View mainFacebookSignIn;

    /**
     * Read by signIn and by the keyboard send action; a registration result (request 200) fills it
     * with the returned mail address.
     */
    @BindView(R.id.usernameView)
    TextView usernameView;

    /**
     * Its keyboard send action, wired up in onCreate, signs in just as the sign-in button does;
     * after a wrong-password answer it is cleared and focused.
     */
    @BindView(R.id.passwordView)
    TextView passwordView;

    /**
     * Visible only in the Facebook panel, where it offers the switch back to the classic panel.
     */
    @BindView(R.id.useClassicLogin)
    TextView useClassicLogin;

    /**
     * Its label reads "login as <username>" when a username is known, otherwise the generic
     * sign-in text.
     */
    @BindView(R.id.buttonSmartLogin)
    Button buttonSmartLogin;

    /**
     * Aktiviere empfangenen account.
     *
     * @param intent Intent
     */
    private void handleActivationLink(Intent intent) {
        // Only a launch intent that carries a URI reaches this point; the activation code comes
        // from its "code" query parameter.
        Uri data = intent.getData();
        if (data != null) {
            String activationCode = data.getQueryParameter("code");
            // Both branches need a non-empty code, so a link without one, or with "code=", does
            // nothing; an account already marked activated gets the double-activation toast and no
            // request is sent.
            if (activationCode != null && !activationCode.equals("") && AppUtils.isActivated(context)) {
                AppUtils.showToast(context, getString(R.string.activationDoubleFail));
            } else if (activationCode != null && !activationCode.isEmpty()) {

                HashMap<String, String> params = new HashMap<>();
                // The code is the only parameter of the "checkActivation" request.
                params.put("code", activationCode);

                new ApiClient(this).sendRequest("checkActivation", params, true, getString(R.string.pleaseWait), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {

                        // The "activated" flag is stored in the same default preferences that
                        // every other flag of this activity uses.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("activated", true);
                        editor.apply();

                        AppUtils.showToast(context, getString(R.string.activationSucceed));

                    }

                    @Override
                    public void onFailure(Object result, Exception exception, String error) {
                        // Any failure, whatever its code or text, shows the same activation-failed
                        // message.
                        AppUtils.showMessageDialog(context, getString(R.string.activationCodeFail));
                    }

                    @Override
                    public void onSuccessArray(JSONArray result) {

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
    }

    /**
     * Gespeicherte login daten verwalten.
     *
     * @param credential Zugangsdaten Objekt.
     */
    private void handleSavedCredential(Credential credential) {
        // Credentials that carry an account type belong to an identity provider and have no
        // password, so they are ignored here; only plain password credentials are signed in, and
        // an empty id or password ends in the fill-all toast of signInWithCredentials.
        if (credential.getAccountType() == null) {
            signInWithCredentials(credential.getId(), credential.getPassword());
        }
    }

    /**
     * Verarbeitet den Status einer nicht erfolgreichen Anfrage nach Zugangsdaten (Smart Lock).
     *
     * @param status {@link Status}
     */
    private void handleCredentialStatus(Status status) {
        // RESOLUTION_REQUIRED means the user must choose among several stored credentials; the
        // chooser is launched with request code 100 and its pick comes back through
        // onActivityResult.
        if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
            try {
                status.startResolutionForResult(this, 100);
            } catch (IntentSender.SendIntentException e) {
                // When the chooser cannot be launched the view is left unchanged and only a log
                // entry remains.
                Log.e(logTag, "STATUS: Failed to send resolution.", e);

            }
        } else {
            // The user must create an account or sign in manually.
            showLoginView(SignInMode.DEFAULT, "");
            // The username "" is not null, so showLoginView writes an empty username and focuses
            // the password field after one second rather than the username field.
            Log.e(logTag, "STATUS: Unsuccessful credential request.");
        }
    }

    /**
     * Ruft API auf.
     *
     * @param username Nutzername.
     * @param password Passwort.
     */
    private void signInWithCredentials(String username, String password) {
        // A null or empty username or password stops before any dialog or request is created.
        if (username == null || username.equals("") || password == null || password.equals("")) {
            AppUtils.showToast(this.context, getText(R.string.fillAll).toString());
            return;
        }

        final ApiClient apiClient = new ApiClient(this.context);

        // The dialog can be cancelled by the user; cancelling asks this same ApiClient to cancel
        // its requests, so the callbacks below belong to the request being cancelled.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.checkloginProcess));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(
                    DialogInterface dialogInterface) {
                apiClient.cancelAllRequests();
            }
        });

        HashMap<String, String> params = new HashMap<>();

        params.put("username", username);
        params.put("password", password);
        // Coordinates come from the stored "pos_lat" and "pos_lon" preferences and are sent as
        // empty strings when none are stored; the device's ANDROID_ID goes along with them.
        params.put("pos_lat", prefs.getString("pos_lat", ""));
        params.put("pos_lon", prefs.getString("pos_lon", ""));
        params.put("android_id", Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        apiClient.sendRequest("login", params, false, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {

                try {
                    // Every getString on "self" throws JSONException when its key is missing,
                    // which jumps to the catch below, shows the API error toast and skips both the
                    // credential save and the dashboard.
                    JSONObject self = result.getJSONObject("self");

                    AppUtils.saveLogin(LauncherActivity.this.context, Integer.valueOf(self.getString("id")), self.getString("username"), result.getString("session_id"));

                    // Flags arrive as strings and count as true only when exactly "1": "1" gives
                    // true, while "0" or "true" give false.
                    AppUtils.saveUserProfile(
                            LauncherActivity.this.context,
                            AppUtils.getJsonString(self, "mail"),
                            self.getString("activated").equals("1"),
                            self.getString("verified").equals("1"),
                            self.getString("gender"),
                            self.getString("profil_pic"),
                            self.getString("orientation"),
                            self.getString("birthday"),
                            self.getString("city"),
                            self.getString("lat"),
                            self.getString("lon")
                    );

                    // The ghost setting is stored separately from the profile, under the same "1"
                    // rule.
                    prefs.edit().putBoolean("ghost", self.getString("ghost").equals("1")).apply();

                    // Clearing this flag keeps the next launch, which calls showLoginView with a
                    // null mode, from choosing the Facebook panel.
                    prefs.edit().putBoolean("used_facebook_login", false).apply();

                    if (analytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("sign_in_method", "classic");
                        analytics.logEvent("login", bundle);
                    }

                    // The picture URI stays null unless the stored user has a picture and the
                    // large ("l") URL can be built; on any error the credential is still saved,
                    // without a picture.
                    Uri url = null;

                    User user = User.fromPreferences(LauncherActivity.this.context);
                    if (user != null && user.getPic() != null) {

                        try {
                            url = Uri.parse(ImageLoader.buildHttpUrl(self.getString("profil_pic"), "l"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    // The credential id is the username returned by the server, not the typed
                    // text, paired with the typed password.
                    Credential credential = new Credential.Builder(self.getString("username"))
                            .setPassword(password)
                            .setProfilePictureUri(url)
                            .build();

                    // The dialog is dismissed by the save callback or, if still open, by onFinish,
                    // which also checks it for null because it is only created on this success
                    // path.
                    loadingDialog = ProgressDialog.show(LauncherActivity.this, null, getString(R.string.login), true);

                    // Saving needs Play Services and a connected client; otherwise the dashboard
                    // opens at once and no credential is saved.
                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(LauncherActivity.this.context) == ConnectionResult.SUCCESS && googleApiClient != null && googleApiClient.isConnected()) {
                        Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(
                                    @NonNull Status status) {
                                loadingDialog.dismiss();
                                if (status.isSuccess()) {
                                    Log.d(logTag, "SAVE: OK");
                                    // Marks the credential as stored so a later launch with no
                                    // explicit mode shows the smart panel, unless the Facebook
                                    // flag is set again by then.
                                    prefs.edit().putBoolean("used_google_credentials", true).apply();
                                    openDashboard();
                                } else if (status.hasResolution()) {
                                    try {
                                        // Saving may need the user's confirmation; the result
                                        // comes back with request code 101, where the dashboard
                                        // opens whether it was confirmed or not.
                                        status.startResolutionForResult(LauncherActivity.this, 101);
                                    } catch (IntentSender.SendIntentException e) {
                                        Log.e(logTag, "STATUS: Failed to send resolution.", e);
                                        openDashboard();
                                    }
                                } else {
                                    Log.e(logTag, "Save failed");
                                    openDashboard();
                                }
                            }
                        });
                    } else {
                        Log.e(logTag, "Google Api not connected");
                        openDashboard();
                    }

                } catch (JSONException e) {

                    AppUtils.showToast(LauncherActivity.this.context, getString(R.string.apiCallError));
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Object result, Exception exception, String error) {

                if (analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("sign_in_method", "failed");
                    bundle.putString("details", error);
                    analytics.logEvent("login", bundle);
                }

                // The server reports these cases through a "code" field: 200 means the user was
                // not found, 201 a wrong password. optInt gives 0 for a missing field, so any
                // other answer reaches the generic message dialog.
                if (result instanceof JSONObject && ((JSONObject) result).optInt("code") == 200) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
                    builder.setTitle(R.string.userNotFound);
                    builder.setMessage(R.string.userNotFoundSignUp);

                    builder.setNegativeButton(R.string.tryAgain, new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    builder.setPositiveButton(R.string.register, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            signUp();
                        }
                    });

                    builder.create().show();

                    // The null username makes the classic panel focus the username field after one
                    // second.
                    showLoginView(SignInMode.DEFAULT, null);

                    try {
                        // A credential request that succeeded or needed resolution means a stored
                        // credential may exist; the one matching the typed username is deleted so
                        // it is not offered again. Any exception on this path is only printed.
                        if (credentialResult != null && (credentialResult.getStatus().isSuccess() || credentialResult.getStatus().getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED)) {

                            Credential credential = new Credential.Builder(username)
                                    .build();

                            // Deletion is attempted only on a connected client and its result is
                            // not checked.
                            if (googleApiClient.isConnected()) {

                                Auth.CredentialsApi.delete(googleApiClient, credential);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else if (result instanceof JSONObject && ((JSONObject) result).optInt("code") == 201) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
                    builder.setTitle(R.string.passwordIncorrect);
                    builder.setMessage(R.string.passwordIncorrectDetails);

                    builder.setNegativeButton(R.string.tryAgain, new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    builder.setPositiveButton(R.string.title_activity_recover, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            recover();
                        }
                    });

                    builder.create().show();

                    // Shows the classic panel, then clears the password field and focuses it, so
                    // the typed username stays in place.
                    showLoginView(SignInMode.DEFAULT, null);

                    passwordView.setText("");
                    passwordView.requestFocus();


                } else {
                    // For every other failure the error text from ApiClient is shown as is.
                    AppUtils.showMessageDialog(LauncherActivity.this.context, error);
                }
            }

            @Override
            public void onSuccessArray(JSONArray result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {

                // onFinish dismisses both dialogs; loadingDialog is null until the success path
                // has created one.
                progressDialog.dismiss();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Startet übergang des Hintergrundbildes.
     */
    private void startBackgroundTransition() {
        // Runs at most once per activity: the flag stops later focus changes and taps from
        // restarting the 500 ms crossfade, and nothing happens when onCreate could not build the
        // transition.
        if (backgroundTransition != null && !transitionStarted) {
            backgroundTransition.startTransition(500);
            transitionStarted = true;
        }
    }

    /**
     * Öffnet das Dashboard.
     */
    public void openDashboard() {
        Log.d(logTag, "redirect to dashboard");
        Intent i = new Intent(this.context, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so Back from the dashboard
        // does not return to this screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Google connection suspended: dialog schliessen.
     *
     * @param cause int
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Only the login dialog is closed; the suspended client is not reconnected here.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Google verbunden: gespeicherte zugangsdaten anfordern.
     *
     * @param bundle Bundle.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for stored credentials only once per activity while logged out: a stored
        // credentialResult means a request already ran, so later reconnects do not ask again.
        if (!loggedIn && credentialResult == null) {
            CredentialRequest credentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();

            Auth.CredentialsApi.request(googleApiClient, credentialRequest).setResultCallback(new ResultCallback<CredentialRequestResult>() {
                @Override
                public void onResult(@NonNull CredentialRequestResult credentialRequestResult) {
                    credentialResult = credentialRequestResult;
                    // A resolution result carries no credential, so username stays null and
                    // showLoginView falls back to the stored "username" preference; any other
                    // failure leaves the current panel unchanged.
                    if (credentialRequestResult.getStatus().isSuccess() || credentialRequestResult.getStatus().getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        String username = null;

                        if (credentialRequestResult.getCredential() != null) {
                            if (credentialRequestResult.getCredential().getId() != null) {
                                username = credentialRequestResult.getCredential().getId();
                            }
                        }

                        showLoginView(SignInMode.USED_GOOGLE_CREDENTIALS, username);
                    }
                }
            });
        }
    }

    /**
     * Zeigt die Login-Ansicht entsprechend des Modus.
     *
     * @param mode     SignInMode
     * @param username Nutzername
     */
    public void showLoginView(@Nullable SignInMode mode, String username) {
        // An explicit mode wins; with a null mode the stored flags decide, with Facebook checked
        // first: mode null and both flags true gives the Facebook panel, and mode DEFAULT always
        // gives the classic panel.
        if ((mode != null && mode.equals(SignInMode.USED_FACEBOOK)) || (mode == null && prefs.getBoolean("used_facebook_login", false))) {
            Log.d(logTag, "show facebook view");

            mainSignIn.setVisibility(View.GONE);
            mainSmartSignIn.setVisibility(View.GONE);
            mainFacebookSignIn.setVisibility(View.VISIBLE);

            // The picture is looked up in preferences and shown in the "xl" size; with no stored
            // picture the image view is hidden.
            if (prefs.getString("profil_pic", null) != null) {
                profileImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance(this).display(profileImage, prefs.getString("profil_pic", ""), "xl");
            } else {
                profileImage.setVisibility(View.GONE);
            }

            useClassicLogin.setVisibility(View.VISIBLE);

        } else if ((mode != null && mode.equals(SignInMode.USED_GOOGLE_CREDENTIALS)) || (mode == null && prefs.getBoolean("used_google_credentials", false))) {
            Log.d(logTag, "show smart sign");

            mainSignIn.setVisibility(View.GONE);
            mainSmartSignIn.setVisibility(View.VISIBLE);
            mainFacebookSignIn.setVisibility(View.GONE);

            if (prefs.getString("profil_pic", null) != null) {
                profileImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance(this).display(profileImage, prefs.getString("profil_pic", ""), "xl");
            } else {
                profileImage.setVisibility(View.GONE);
            }

            // A null username falls back to the stored "username" preference, and only when that
            // is missing too does the button get the generic sign-in text.
            if (username == null) {
                username = prefs.getString("username", null);
            }

            if (username == null) {
                buttonSmartLogin.setText(R.string.common_signin_button_text_long);
            } else {
                buttonSmartLogin.setText(getString(R.string.loginAs, username));
            }

        } else {
            Log.d(logTag, "show classic");

            // The classic panel shows the username and password fields while also keeping the
            // Facebook button visible.
            mainSignIn.setVisibility(View.VISIBLE);
            mainSmartSignIn.setVisibility(View.GONE);
            mainFacebookSignIn.setVisibility(View.VISIBLE);
            profileImage.setVisibility(View.GONE);
            useClassicLogin.setVisibility(View.GONE);

            // A known username is filled in and the password field gets focus; without one the
            // username field gets focus instead.
            if (username != null) {
                usernameView.setText(username);
                // Focus is requested one second later and only if the field is visible by then,
                // since another call to this method may have switched panels in the meantime;
                // Handler() binds to the calling thread's looper, so this must be called on the
                // main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (passwordView.getVisibility() == View.VISIBLE) {
                            passwordView.requestFocus();
                        }
                    }
                }, 1000);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (usernameView.getVisibility() == View.VISIBLE) {
                            usernameView.requestFocus();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Login über facebook einrichten und auf ergebnis reagieren.
     *
     * @param loginButton Knopf
     */
    public void setupFacebookLogin(LoginButton loginButton) {

        // A null button leaves Facebook login unconfigured and nothing is registered.
        if (loginButton != null) {

            // Hintergrund des Buttons transparent setzen
            loginButton.setBackgroundResource(android.R.color.transparent);

            // These read permissions are requested when the user taps the button.
            loginButton.setReadPermissions(Arrays.asList(
                    "email", "user_birthday", "user_location", "public_profile"));

            // Callback registrierung
            loginButton.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {

                    startBackgroundTransition();

                    // A successful Facebook login fetches the user's graph profile first; only
                    // once it arrives is the token sent to the app's own server.
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {

                                    // The token is read again when the graph answer arrives,
                                    // rather than taken from loginResult.
                                    AccessToken token = AccessToken.getCurrentAccessToken();

                                    // Both the graph object and a token string are needed;
                                    // otherwise the wait dialog closes, a failure toast appears
                                    // and registration opens with Facebook disabled.
                                    if (object != null && token != null && token.getToken() != null) {

                                        HashMap<String, String> parameters = new HashMap<>();
                                        parameters.put("access_token", token.getToken());
                                        parameters.put("pos_lat", prefs.getString("pos_lat", ""));
                                        parameters.put("pos_lon", prefs.getString("pos_lon", ""));
                                        parameters.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                                        ApiClient apiClient = new ApiClient(LauncherActivity.this);
                                        apiClient.sendRequest("loginWithFacebook", parameters, false, null, new ApiClient.ResponseCallback() {
                                            @Override
                                            public void onSuccess(JSONObject result) {

                                                // After the app session is stored the Facebook SDK
                                                // session is logged out, so only the app's own
                                                // session remains.
                                                completeSessionLogin(result);

                                                try {
                                                    LoginManager.getInstance().logOut();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                            @Override
                                            public void onFailure(Object result, Exception exception, String error) {

                                                // A failure with no error text opens the terms
                                                // through AppUtils.showTerms; its first callback
                                                // registers through registerWithFacebook and its
                                                // second only logs out of Facebook.
                                                if (error == null) {
                                                    AppUtils.showTerms(LauncherActivity.this, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            registerWithFacebook();
                                                        }
                                                    }, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                LoginManager.getInstance().logOut();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // A failure with a text shows that text and logs out
                                                    // of Facebook, so the next tap starts a fresh
                                                    // Facebook login.
                                                    AppUtils.showToast(LauncherActivity.this, error);

                                                    try {
                                                        LoginManager.getInstance().logOut();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onSuccessArray(JSONArray result) {

                                            }

                                            @Override
                                            public void onCancel() {
                                                try {
                                                    LoginManager.getInstance().logOut();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFinish() {
                                                try {
                                                    // The wait dialog is opened after the graph request
                                                    // is started, so it is checked for null and for
                                                    // being shown before it is closed.
                                                    if (facebookProgressDialog != null && facebookProgressDialog.isShowing()) {
                                                        facebookProgressDialog.dismiss();
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });

                                    } else {

                                        try {
                                            if (facebookProgressDialog != null && facebookProgressDialog.isShowing()) {
                                                facebookProgressDialog.dismiss();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        AppUtils.showToast(context, getString(R.string.facebookLoginFail));
                                        Intent intent = new Intent(context, RegisterActivity.class);
                                        intent.putExtra("EXTRA_DISABLE_FACEBOOK", true);
                                        startActivity(intent);
                                    }
                                }
                            });

                    Bundle parameters = new Bundle();
                    // Limits the graph answer to these profile fields.
                    parameters.putString("fields", "id,name,link,gender,birthday,email");
                    request.setParameters(parameters);
                    request.executeAsync();

                    // The dialog opens after the asynchronous request has been started and is
                    // closed by the server callback's onFinish or by the failure branch above.
                    facebookProgressDialog = ProgressDialog.show(context, null, getString(R.string.pleaseWait));
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {

                    error.printStackTrace();
                }
            });
        }
    }

    /**
     * Verbindungsproblem mit Google.
     *
     * @param connectionResult Verbindungsergebnis.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Closes a pending login dialog and shows a connection-timeout toast; the client is not
        // retried here.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        AppUtils.showToast(this.context, getString(R.string.connectionTimeout));
    }

    /**
     * Session Daten verarbeiten.
     *
     * @param result Daten
     */
    public void completeSessionLogin(JSONObject result) {

        try {

            // A missing "session_id" or "self" throws and ends in the API error toast; an empty
            // session id shows the error dialog instead and nothing is stored.
            String sessionId = result.getString("session_id");

            JSONObject self = result.getJSONObject("self");

            if (!sessionId.equals("")) {

                // Stores the same session and profile data as the password path, except that the
                // profile picture is read through AppUtils.getJsonString.
                AppUtils.saveLogin(context, Integer.valueOf(self.getString("id")), self.getString("username"), sessionId);

                AppUtils.saveUserProfile(
                        context,
                        AppUtils.getJsonString(self, "mail"),
                        self.getString("activated").equals("1"),
                        self.getString("verified").equals("1"),
                        self.getString("gender"),
                        AppUtils.getJsonString(self, "profil_pic"),
                        self.getString("orientation"),
                        self.getString("birthday"),
                        self.getString("city"),
                        self.getString("lat"),
                        self.getString("lon")
                );

                prefs.edit().putBoolean("ghost", self.getString("ghost").equals("1")).apply();

                // Setting this flag makes a later launch with no explicit mode show the Facebook
                // panel.
                prefs.edit().putBoolean("used_facebook_login", true).apply();

                if (analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("sign_in_method", "facebook");
                    analytics.logEvent("login", bundle);
                }


                // Uses the same task-clearing flags as openDashboard.
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            } else {
                AppUtils.showMessageDialog(context, context.getString(R.string.apiCallError));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showToast(context, context.getString(R.string.apiCallError));
        }

    }

    public void about(View view) {
        startActivity(new Intent(this.context, AboutActivity.class));
    }

    public void registerWithFacebook() {
        HashMap<String, String> parameters = new HashMap<>();

        try {
            // With no current access token getToken throws a NullPointerException; it is only
            // printed, the remaining parameters are not added, and the request is still sent, e.g.
            // with an empty parameter map.
            parameters.put("access_token", AccessToken.getCurrentAccessToken().getToken());
            parameters.put("pos_lat", prefs.getString("pos_lat", ""));
            parameters.put("pos_lon", prefs.getString("pos_lon", ""));
            parameters.put("android_id", Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }

        ApiClient apiClient = new ApiClient(this);

        // Unlike the login requests this one passes a progress text to ApiClient.
        apiClient.sendRequest("registerWithFacebook", parameters, false, getString(R.string.registerProcess), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {

                if (analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("sign_up_method", "facebook");
                    analytics.logEvent("sign_up", bundle);
                }

                // Set before completeSessionLogin starts MainActivity, so the new account sees its
                // introduction.
                prefs.edit().putBoolean("intro_enabled", true).apply();

                completeSessionLogin(result);
            }

            @Override
            public void onFailure(Object result, Exception exception, String error) {

                if (analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("sign_up_method", "facebook_failed");
                    bundle.putString("details", error);
                    analytics.logEvent("sign_up", bundle);
                }

                // The failure message joins the Facebook failure text and the server's error on
                // two lines.
                AppUtils.showMessageDialog(context, getString(R.string.facebookLoginFail) + "\n" + error);

                try {
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccessArray(JSONArray result) {

            }

            @Override
            public void onCancel() {
                try {
                    // A cancelled registration also ends the Facebook SDK session.
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {

            }
        });
    }

    @OnClick
    void buttonSmartLogin() {
        // Any smart-login tap starts the background crossfade, even when no request follows.
        startBackgroundTransition();

        // With a connected client the stored credentials are requested again; the dialog is closed
        // when the result arrives.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            loadingDialog = ProgressDialog.show(this, null, getString(R.string.login), true);
            CredentialRequest credentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();

            Auth.CredentialsApi.request(googleApiClient, credentialRequest).setResultCallback(new ResultCallback<CredentialRequestResult>() {
                @Override
                public void onResult(
                        @NonNull CredentialRequestResult credentialRequestResult) {
                    loadingDialog.dismiss();

                    // A success signs in with the credential directly; any other status, including
                    // a needed chooser, goes to handleCredentialStatus.
                    if (credentialRequestResult.getStatus().isSuccess()) {
                        handleSavedCredential(credentialRequestResult.getCredential());
                    } else {
                        handleCredentialStatus(credentialRequestResult.getStatus());
                    }
                }
            });
        } else if (googleApiClient != null) {
            AppUtils.showToast(this.context, getString(R.string.connecting));
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
    }

    @OnClick
    void help() {
        startActivity(new Intent(this.context, HelpActivity.class));
    }

    public void faq(View view) {
        startActivity(new Intent(this.context, HelpActivity.class));
    }

    @OnClick
    void loginWithAnotherUser() {
        // A null username shows the classic panel with the username field focused.
        showLoginView(SignInMode.DEFAULT, null);
    }

    /**
     * Verarbeitet Ergebnisse von Smart Lock, Registrierung und Facebook-Login.
     *
     * @param requestCode Request code
     * @param resultCode  Result code
     * @param data        Daten
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 is the credential chooser started in handleCredentialStatus; the chosen
        // credential comes back under this extra key and then takes the password sign-in path.
        if (requestCode == 100) {

            if (resultCode == RESULT_OK && data != null) {
                Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                handleSavedCredential(credential);
            } else {
                Log.e(logTag, "Credential Read: NOT OK");
            }
        } else if (requestCode == 101) {
            // Request code 101 is the save confirmation; only a confirmed save sets the flag, but
            // the dashboard opens in both cases.
            if (resultCode == RESULT_OK) {
                Log.d(logTag, "SAVE: OK");
                prefs.edit().putBoolean("used_google_credentials", true).apply();
            } else {
                Log.e(logTag, "SAVE: Canceled by user");
            }

            openDashboard();
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("mail")) {
                usernameView.setText(data.getStringExtra("mail"));
                passwordView.requestFocus();
            }

        } else if (resultCode == MainActivity.RESULT_CLOSE_APP) {
            Log.d(logTag, "kill");
            finish();
            System.gc();
        } else {
            // All remaining results go to the Facebook callback manager, which handles its own
            // login result.
            if (callbackManager != null)
                callbackManager.onActivityResult(
                        requestCode,
                        resultCode,
                        data);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every method of this activity uses this field as its Context.
        this.context = this;

        // loggedIn still holds its default false here, since it is only assigned further down in
        // this block.
        if (!loggedIn) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

            // The Facebook SDK is initialised before the callback manager is created and before
            // the layout containing the Facebook login button is inflated.
            FacebookSdk.sdkInitialize(getApplicationContext());

            this.callbackManager = CallbackManager.Factory.create();

            setContentView(R.layout.activity_launcher);

            if (this.getSupportActionBar() != null) this.getSupportActionBar().hide();


            AppUtils.updateLocation(this, false);

            try {
                int resultCode =
                        GoogleApiAvailability.getInstance()
                                .isGooglePlayServicesAvailable(this);

                // enableAutoManage ties the client's connection to this activity's lifecycle,
                // which leads to onConnected and the first credential request.
                if (resultCode == ConnectionResult.SUCCESS) {

                    googleApiClient = new GoogleApiClient.Builder(this)
                            .addConnectionCallbacks(this)
                            .enableAutoManage(this, this)
                            .addApi(Auth.CREDENTIALS_API)
                            .build();
                } else {

                    // Without Play Services no client is built, so every later Google step is
                    // skipped and only an error dialog explains why.
                    GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 0).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // loggedIn is read after the client is built; onConnected uses it to skip the
            // credential request, and onResume to go straight to the dashboard.
            loggedIn = AppUtils.isLoggedIn(this.context);

            // Views binden
            ButterKnife.bind(this);

            // passwordView is non-null only after the ButterKnife bind above, so the listener has
            // to be set after it.
            this.passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // The keyboard's send action signs in like the button; returning false leaves
                    // the key event to default handling.
                    if (id == EditorInfo.IME_ACTION_SEND) {
                        signInWithCredentials(usernameView.getText().toString(), passwordView.getText().toString());
                    }
                    return false;
                }
            });

            setupFacebookLogin(fbAuthButton);

            // The null mode lets the stored flags choose the panel, prefilled with the stored
            // username.
            showLoginView(null, prefs.getString("username", null));

            try {
                // Layer 0, the clear image, is shown first; startBackgroundTransition fades it
                // into the blurred layer.
                Drawable[] layers = new Drawable[2];
                layers[0] = this.getResources().getDrawable(R.drawable.bg_launcher_clear);
                layers[1] = this.getResources().getDrawable(R.drawable.bg_launcher_blur);

                backgroundTransition = new TransitionDrawable(layers);

                background.setImageDrawable(backgroundTransition);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Any Facebook SDK session still open is logged out when this activity is destroyed.
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The activation link is handled once: its data is then cleared, so a later resume does
        // not send it again.
        if (getIntent() != null && getIntent().getData() != null) {
            handleActivationLink(getIntent());
            getIntent().setData(null);
        }

        // A stored login skips this screen, and analytics is then never assigned, so every
        // analytics call guarded by a null check is skipped.
        if (loggedIn) {
            openDashboard();
        } else {

            // Analytics is only set up here, when the user is not logged in.
            analytics = AppUtils.trackScreen(this);
        }
    }

    @OnFocusChange
    void passwordFocusChange(View v, boolean hasFocus) {
        // Focusing the password field starts the one-time background crossfade.
        if (hasFocus) {
            startBackgroundTransition();
        }
    }

    @OnClick
    void recover() {
        startActivity(new Intent(this.context, RecoverActivity.class));
    }

    @OnClick
    void signIn() {
        startBackgroundTransition();
        // Reads both fields at tap time; empty fields end in the fill-all toast.
        signInWithCredentials(usernameView.getText().toString(), passwordView.getText().toString());
    }

    @OnClick
    void signUp() {
        // Uses request code 200 so that the registered mail address can be prefilled in
        // onActivityResult.
        startActivityForResult(new Intent(this.context, RegisterActivity.class), 200);
    }

    @OnClick
    void useClassicLogin() {
        // Switches from the Facebook panel to the classic panel without a username.
        showLoginView(SignInMode.DEFAULT, null);
    }

    @OnFocusChange
    void usernameFocusChange(View v, boolean hasFocus) {
        // Focusing the username field starts the same one-time crossfade as the password field.
        if (hasFocus) {
            startBackgroundTransition();
        }
    }

    /**
     * Only USED_FACEBOOK and USED_GOOGLE_CREDENTIALS are checked by showLoginView; DEFAULT falls
     * through to the classic panel, while a null mode defers to the stored flags.
     */
    private enum SignInMode {
        DEFAULT,USED_FACEBOOK,
        USED_GOOGLE_CREDENTIALS
    }
}
