/*
 * Serves as the entry screen for signed-out users. It picks a background, shows one of three
 * sign-in layouts, and sends username and password, a one-time token or a social-provider token to
 * the server through ApiClient. onCreate reads the login state once into loggedIn, and builds the
 * views only when that is false. onResume handles a deep link and then either leaves for the main
 * screen or records an app start. Every successful login ends in openMainActivity, which finishes
 * this activity. Shared preferences carry the last username, picture, login type and position
 * between requests and the layout chooser.
 */
package com.daltaren.dating;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;

import butterknife.ButterKnife;

import com.daltaren.dating.analytics.AnalyticsLogger;
import com.daltaren.dating.analytics.AppStartTracker;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.Preferences;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreLauncherActivity extends AnalyticsBaseActivity {

    public static final String TAG = CoreLauncherActivity.class.getSimpleName();
    /**
     * Set in onCreate before any other method reads it. It supplies the fallback username,
     * position and last login type, and is written after login results.
     */
    public SharedPreferences prefs;
    /**
     * Snapshot taken once in onCreate and never refreshed here. When true, no layout is inflated,
     * so the view fields stay null and showLoginView returns early.
     */
    public boolean loggedIn;
    public AnalyticsLogger analytics;

    /**
     * Filled by CoreLauncherActivity_ViewBinding during ButterKnife.bind, so these fields exist
     * only for users who were signed out at onCreate.
     */
    View usernameSignInSection;
    View profileImageSection;
    ImageView profileImage;
    TextView lastUsedUsername;
    TextView usernameView;
    TextView passwordView;
    TextView loginWithAnotherUser;
    TextView loginWithUsername;
    ImageView background;

    void recover() {
        Intent intent = new Intent(this, RecoverActivity.class);
        startActivity(intent);
    }

    void help() {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra(HelpActivity.EXTRA_SHOW_META, true);
        startActivity(intent);
    }

    /**
     * When showLoginView("username") hides the username field, that field is empty and the stored
     * "username" preference is used instead, so the remembered user types only a password.
     */
    void signIn() {
        String username = usernameView.getText().toString();
        if (username.isEmpty()) {
            username = prefs.getString("username", "");
        }
        String password = passwordView.getText().toString();
        loginWithCredentials(username, password, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = Preferences.getPreferences(this);
        loggedIn = AppUtils.isLoggedIn(this);
        analytics = getAnalytics();

        // Signed-in users get no layout at all, because onResume sends them straight on.
        if (!loggedIn) {
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
            setContentView(R.layout.activity_launcher);
            ButterKnife.bind(this);
            AppUtils.applyWindowSettings(this, false);

            // show different launcher background using current locale country
            String localeCountry = getResources().getConfiguration().locale.getCountry();
            if (localeCountry.equals("IN")) background.setImageResource(R.drawable.bg_launcher_in);
            else background.setImageResource(R.drawable.bg_launcher_201801);

            // The keyboard's send action signs in. Returning false leaves the event unconsumed, so
            // the default editor handling still runs.
            passwordView.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    signIn();
                }
                return false;
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The path is split on "/": "/login/xyz" gives ["", "login", "xyz"], so parts[1] is the
        // action and parts[2] the token. "/login/" gives only ["", "login"] because split drops
        // trailing empty strings, and nothing is done. Token login is tried only while signed out,
        // but activation in either state.
        if (getIntent() != null && getIntent().getData() != null) {
            String path = getIntent().getData().getPath();
            if (path != null) {
                String[] parts = path.split("/");
                if (!loggedIn && parts.length >= 3 && parts[1] != null && parts[1].equals("login") && parts[2] != null && !parts[2].isEmpty()) {
                    loginWithCredentials(null, null, parts[2]);
                } else if (parts.length >= 2 && (parts[1] != null && parts[1].equals("activation"))) {
                    handleActivationIntent(getIntent());
                }
            }
            // Handled once: a later resume must not send the link again.
            getIntent().setData(null);
        }

        if (loggedIn) openMainActivity();
        else AppStartTracker.track(this);
    }

    /**
     * An absent or empty "code" parameter does nothing. If AppUtils.isActivated reports true, only
     * a toast is shown and no request is sent. Otherwise the code goes to "checkActivation", and
     * success stores "activated" = true.
     */
    private void handleActivationIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            String code = data.getQueryParameter("code");
            if (code != null && !code.isEmpty() && AppUtils.isActivated(this)) {
                AppUtils.showToast(this, getString(R.string.activationDoubleFail));
            } else if (code != null && !code.isEmpty()) {
                HashMap<String, String> params = new HashMap<>();
                params.put("code", code);
                ApiClient apiClient = new ApiClient(this);

                apiClient.sendRequest("checkActivation", params, true, getString(R.string.pleaseWait),
                        new ApiClient.ResponseCallback() {
                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public void onFailure(Object result, Exception e, String error) {
                                AppUtils.showToast(CoreLauncherActivity.this, getString(R.string.activationCodeFail));
                            }

                            @Override
                            public void onSuccess(JSONObject result) {
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putBoolean("activated", true);
                                ed.apply();
                                AppUtils.showToast(CoreLauncherActivity.this, getString(R.string.activationSucceed));
                            }

                            @Override
                            public void onSuccessArray(JSONArray arr) {

                            }
                        });
            }
        }
    }

    public LinearLayout getSocialButtons() {
        return findViewById(R.id.socialButtons);
    }

    /**
     * Needs either a token, or both a non-empty username and password; with a token, null username
     * and password are sent as they are. Example: a link calls this with (null, null, "xyz") and
     * skips the check, while signIn with an empty password shows the fill-all toast and sends
     * nothing.
     */
    private void loginWithCredentials(String username, String password, String token) {
        // validate and sign in
        if ((token == null) && (username == null || username.equals("") || password == null || password.equals(""))) {
            AppUtils.showToast(this, getText(R.string.fillAll).toString());
        } else {
            ApiClient apiClient = new ApiClient(this);
            // Cancelling the dialog stops every request of this ApiClient; otherwise onFinish
            // dismisses it.
            final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.checkloginProcess));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    apiClient.cancelAllRequests();
                }
            });
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            params.put("password", password);
            params.put("token", token);
            // Position may be null when none was stored, whereas socialLogin sends empty strings
            // in that case.
            params.put("pos_lat", prefs.getString("pos_lat", null));
            params.put("pos_lon", prefs.getString("pos_lon", null));
            params.put("android_id", Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            apiClient.sendRequest("login", params, false, null,
                    new ApiClient.ResponseCallback() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onFailure(Object result, Exception e, String error) {
                            if (analytics != null) {
                                Bundle b = new Bundle();
                                b.putString("sign_in_method", "failed");
                                b.putString("details", error);
                                analytics.logEvent("GET", b);
                            }
                            // The result's "code" picks the reaction: 200 leads to the
                            // user-not-found prompt, and 201 to the wrong-password prompt with a
                            // recovery button. Anything else, including a non-JSON result, shows
                            // the raw error text.
                            if(result instanceof JSONObject && ((JSONObject)result).optInt("code") == 200) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(CoreLauncherActivity.this);
                                builder.setTitle(R.string.userNotFound);
                                builder.setMessage(R.string.userNotFoundSignUp);
                                builder.setPositiveButton(R.string.tryAgain, (dialog, id) -> dialog.dismiss());
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                showLoginView("username");
                            }else if(result instanceof JSONObject && ((JSONObject)result).optInt("code") == 201) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(CoreLauncherActivity.this);
                                builder.setTitle(R.string.passwordIncorrect);
                                builder.setMessage(R.string.passwordIncorrectDetails);
                                builder.setNegativeButton(R.string.tryAgain, (dialog, which) -> {
                                    dialog.dismiss();
                                    passwordView.requestFocus();
                                });
                                builder.setPositiveButton(R.string.title_activity_recover, (dialog, id) -> recover());
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                // Storing the typed name makes showLoginView("username") hide the
                                // username field, and makes signIn fall back to this name on the
                                // retry. The password field is cleared for retyping.
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putString("username", username);
                                ed.apply();
                                showLoginView("username");
                                passwordView.setText("");
                            } else {
                                AppUtils.showMessageDialog(CoreLauncherActivity.this, error);
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject result) {
                            // A missing key in "self" or a missing "session_id" throws
                            // JSONException. That skips the rest of the block, including
                            // openMainActivity, and shows the API error toast. Flags arrive as
                            // strings and count as true only when exactly "1".
                            try {
                                JSONObject self = result.getJSONObject("self");
                                AppUtils.saveLogin(
                                        CoreLauncherActivity.this,
                                        Integer.parseInt(self.getString("id")),
                                        self.getString("username"),
                                        result.getString("session_id")
                                );

                                AppUtils.saveUserProfile(
                                        CoreLauncherActivity.this,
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

                                // showLastUsedLogin later reads this "username" type to reopen the
                                // password layout.
                                prefs.edit().putBoolean("ghost", self.getString("ghost").equals("1"))
                                        .putString("last_used_login_type", "username").apply();

                                // record login in analytics
                                if(analytics != null) {
                                    Bundle b = new Bundle();
                                    b.putString("sign_in_method", "classic");
                                    analytics.logEvent("GET", b);
                                }

                                openMainActivity();
                            } catch (JSONException e) {
                                AppUtils.showToast(CoreLauncherActivity.this, getString(R.string.apiCallError));
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    void loginWithAnotherUser() {
        showLoginView("all");
    }

    void loginWithUsername() {
        showLoginView("username");
    }

    /**
     * "username" shows the password form and hides the social buttons, and "all" shows both fields
     * plus the social buttons. Any other value, such as "default" or a stored provider name, shows
     * only the buttons. The profile section appears only for "username" with a stored name.
     */
    public void showLoginView(String type) {
        // if already logged in, shouldn't show up login
        if (loggedIn) return;

        boolean showProfile = true;
        switch (type) {
            case "username":
                usernameSignInSection.setVisibility(View.VISIBLE);
                loginWithAnotherUser.setVisibility(View.VISIBLE);
                loginWithUsername.setVisibility(View.GONE);
                getSocialButtons().setVisibility(View.GONE);
                // With no stored username the user must type one, so the field is shown and the
                // profile section stays hidden.
                if (prefs.getString("username", "").length() > 0) {
                    usernameView.setVisibility(View.GONE);
                } else {
                    usernameView.setVisibility(View.VISIBLE);
                    showProfile = false;
                }
                break;
            case "all":
                usernameSignInSection.setVisibility(View.VISIBLE);
                usernameView.setVisibility(View.VISIBLE);
                loginWithAnotherUser.setVisibility(View.GONE);
                loginWithUsername.setVisibility(View.GONE);
                getSocialButtons().setVisibility(View.VISIBLE);
                showProfile = false;
                break;
            default:
                usernameSignInSection.setVisibility(View.GONE);
                loginWithAnotherUser.setVisibility(View.GONE);
                loginWithUsername.setVisibility(View.VISIBLE);
                getSocialButtons().setVisibility(View.VISIBLE);
                background.requestFocus();
                showProfile = false;
        }
        showProfileSection(showProfile);
    }

    /**
     * "default" matches no case, so showLoginView takes its default branch.
     */
    public String getDefaultLoginType() {
        return "default";
    }

    /**
     * Reopens the layout of the last recorded login type. A provider name stored by socialLogin
     * also lands in the default branch.
     */
    public void showLastUsedLogin() {
        if (!loggedIn) showLoginView(prefs.getString("last_used_login_type", getDefaultLoginType()));
    }

    /**
     * A placeholder picture is set before ImageLoader is asked for the stored "profil_pic" at size
     * "xl".
     */
    public void showProfileSection(boolean visible) {
        if (visible) {
            profileImageSection.setVisibility(View.VISIBLE);
            profileImage.setVisibility(View.VISIBLE);
            profileImage.setImageResource(R.drawable.profilepic_h);
            ImageLoader.getInstance(this).display(profileImage, prefs.getString("profil_pic", ""), "xl");
            lastUsedUsername.setText(prefs.getString("username", ""));
        } else {
            profileImageSection.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 with RESULT_OK may carry a layout type to show. The exit branch checks only
        // the result code, so any started activity returning CoreMainActivity.RESULT_EXIT closes
        // this one.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("EXTRA_VIEW_TYPE")) {
                try {
                    String type = data.getStringExtra("EXTRA_VIEW_TYPE");
                    showLoginView(type);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // exit the app
        } else if (resultCode == CoreMainActivity.RESULT_EXIT) {
            finish();
            System.gc();
        }
    }

    /**
     * Only when AppUtils.storeSession returns true is an empty "GET" event logged and the main
     * screen opened. The cast requires the application object to be a ColApp.
     */
    public void handleSocialLoginResponse(JSONObject response) {
        if (AppUtils.storeSession(this, response)) {
            Bundle b = new Bundle();
            ((ColApp) getApplication()).getFirebaseAnalytics().logEvent("GET", b);
            openMainActivity();
        }
    }

    /**
     * Finishing right after the start keeps the launcher off the back stack.
     * ActivityOptions.makeBasic exists only from API 23, hence the version check.
     */
    public void openMainActivity() {
        final Intent intent = new Intent(this, MainActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityOptions options = ActivityOptions.makeBasic();
            startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
        finish();
    }

    /**
     * Any failure is treated as an unknown account and opens SimpleSignUp with the provider and
     * token under request code 103.
     */
    public void socialLogin(String provider, String idToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("provider", provider);
        params.put("id_token", idToken);
        params.put("pos_lat", prefs.getString("pos_lat", ""));
        params.put("pos_lon", prefs.getString("pos_lon", ""));
        params.put("android_id", Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        ApiClient api=new ApiClient(this);
        api.sendRequest("socialLogin", params, false, getString(R.string.checkloginProcess),
            new ApiClient.ResponseCallback(){
                @Override
                public void onFinish(){
                    // The provider becomes the last login type in onFinish, not only on success.
                    prefs.edit().putString("last_used_login_type", provider).apply();
                }
                @Override
                public void onFailure(Object result, Exception e, String error){
                    Intent simpleSignup = new Intent(CoreLauncherActivity.this, SimpleSignUp.class);
                    simpleSignup.putExtra("extra_social_provider", provider);
                    simpleSignup.putExtra("extra_social_token", idToken);
                    startActivityForResult(simpleSignup, 103);
                }
                @Override
                public void onSuccess(JSONObject result){
                    handleSocialLoginResponse(result);
                }
            });
    }
}
