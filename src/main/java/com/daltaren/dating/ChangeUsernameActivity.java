/*
 * Lets the user edit their stored username, checks each edit against a pattern and then asks the
 * server whether the name is free, and submits the change only after a check has said it is free.
 * The text watcher and submit() share usernameState: every edit resets it to -1, a "hasUsername2"
 * reply for the current text sets it to 0 or 1, and submit() sends "changeUsername" only when it
 * is 0. A successful change writes the new name to the default shared preferences under
 * "username", the same key the screen reads its starting text from.
 */
package com.daltaren.dating;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.DelayedTextWatcher;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUsernameActivity extends FingerprintLockActivity {

    /** username check state: -1 unchecked, 0 free, 1 taken */
    private int usernameState = -1;

    /** views */
    private EditText usernameInput;
    private TextView usernameStatus;

    /** classes */
    private SharedPreferences preferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_change_username);
        // Binding has to come after setContentView, because the binding looks up the submit button
        // in the inflated layout and throws if it is not there.
        ButterKnife.bind(this);
        //initialize views
        usernameInput=findViewById(R.id.username);
        usernameStatus=findViewById(R.id.usernameStatus);
        final ImageView usernameAccept=findViewById(R.id.usernameAccept);
        final ProgressBar usernameProgress=findViewById(R.id.usernameProgress);
        //initialize classes
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        //set current username
        String currentUser = preferences.getString("username", "");
        // The text is set before the watcher is attached, so the stored name is never checked and
        // usernameState stays -1; submitting it unchanged only shows the check-in-progress toast.
        usernameInput.setText(currentUser);
        // Puts the cursor after the last character, for example at position 5 for "alice".
        usernameInput.setSelection(currentUser.length());
        //-> check available usernames
        final ApiClient apiClient = new ApiClient(this);
        usernameInput.addTextChangedListener(new DelayedTextWatcher(300L) {
            @Override
            public void afterTextChanged(Editable s) {
                // An edited name is unchecked until its own check replies.
                usernameState = -1;
                super.afterTextChanged(s);
            }

            @Override
            public void onDelayedTextChanged(final Editable s) {
                usernameAccept.setVisibility(View.INVISIBLE);
                // A callback whose text no longer matches the field is stale, so it returns with
                // the accept icon hidden; only the latest text goes on to be checked.
                if (!s.toString().equals(usernameInput.getText().toString()))
                    return;
                // The pattern takes 3 to 15 characters from the listed class: "ab" fails on length
                // and "john.doe" passes. A failing name is never sent to the server and
                // usernameState stays -1.
                if (!AppUtils.matchesRegex("^[A-Za-z0-9-_\\.]{3,15}$", s.toString())) {
                    usernameAccept.setVisibility(View.VISIBLE);
                    usernameAccept.setImageResource(R.drawable.ic_error_outline_black_24dp);
                    // setImageTintList exists only from API 21, so on older devices the icon keeps
                    // its drawable's own colour.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        usernameAccept.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colRed)));
                    usernameStatus.setText(R.string.invalidUsername);
                    usernameStatus.setTextColor(getResources().getColor(R.color.colRed));
                    usernameStatus.setVisibility(View.VISIBLE);
                    return;
                }
                usernameStatus.setText(R.string.usernameCheckProcess);
                usernameStatus.setTextColor(getResources().getColor(R.color.col));
                usernameStatus.setVisibility(View.VISIBLE);
                usernameProgress.setVisibility(View.VISIBLE);
                HashMap<String, String> params = new HashMap<>();
                params.put("username", s.toString());
                // Cancel any check still running so that only one request is in flight. A
                // cancelled one hides the spinner through onCancel.
                apiClient.cancelAllRequests();
                // The callbacks close over params, so each reply can compare the name it was asked
                // about with the field's current text.
                apiClient.sendRequest("hasUsername2", params, false, null, new ApiClient.ResponseCallback(){

                    @Override
                    public void onSuccessArray(JSONArray response) {
                        //not used
                    }

                    @Override
                    public void onFailure(Object result, Exception exception, String error) {
                        // A failed check counts as unchecked, so submit keeps refusing until a
                        // later check succeeds.
                        usernameState =-1;
                        usernameAccept.setVisibility(View.INVISIBLE);
                        usernameStatus.setText(R.string.connectionTimeout);
                        usernameStatus.setTextColor(getResources().getColor(R.color.colRed));
                    }

                    @Override
                    public void onCancel() {
                        usernameProgress.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // A reply for an older name is ignored. For example, a reply for "anna"
                        // that arrives while the field holds "annab" leaves the -1 set by the last
                        // edit.
                        if (!params.get("username").equals(usernameInput.getText().toString()))
                            return;
                        // optBoolean yields false when "available" is missing or not a boolean, so
                        // such a reply is shown as taken and sets state 1.
                        if(response.optBoolean("available")) {
                            usernameState = 0;
                            usernameAccept.setImageResource(R.drawable.ic_done_black_24dp);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                usernameAccept.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colGreen)));
                            usernameStatus.setText(R.string.usernameFree);
                            usernameStatus.setTextColor(getResources().getColor(R.color.colGreenDark));
                        } else {
                            usernameState = 1;
                            usernameAccept.setImageResource(R.drawable.ic_action_remove);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                usernameAccept.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colRed)));
                            usernameStatus.setText(R.string.usernameTaken);
                            usernameStatus.setTextColor(getResources().getColor(R.color.colRed));
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The spinner is hidden whatever the outcome, but the accept icon is only
                        // revealed when the reply belongs to the text still in the field.
                        usernameProgress.setVisibility(View.INVISIBLE);
                        if (!params.get("username").equals(usernameInput.getText().toString()))
                            return;
                        usernameAccept.setVisibility(View.VISIBLE);
                        // clear any previous error
                        usernameInput.setError(null);
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation icon press
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen
            // without saving.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached through the view binding class whenever the submit button is clicked.
     */
    @OnClick(R.id.submit)
    void submit() {
        //validate inputs
        boolean cancel = false;
        // The checks run in this order: empty, pattern, taken (state 1), unchecked (state -1).
        // Only state 0 with a valid trimmed name gets past all four.
        final String username=usernameInput.getText().toString().trim();
        if (username.length() == 0) {
            usernameInput.setError(getString(R.string.required));
            cancel = true;
        } else if (!AppUtils.matchesRegex("^[A-Za-z0-9-_\\.]{3,15}$", username)) {
            usernameInput.setError(getString(R.string.invalidUsername));
            cancel = true;
        } else if(usernameState ==1) {
            usernameInput.setError(getString(R.string.usernameTaken));
            cancel = true;
        } else if(usernameState ==-1) {
            AppUtils.showShortToast(this, getString(R.string.usernameCheckProcess));
            cancel = true;
        }
        if (!cancel) {
            /** all inputs are correct, send change username request */
            HashMap<String, String> params = new HashMap<>();
            params.put("username", username);
            ApiClient apiClient = new ApiClient(this);
            apiClient.sendRequest("changeUsername", params, true, getString(R.string.savingProcess),
                    new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccessArray(JSONArray response) {
                            // This client reports success through onSuccessArray. The name is
                            // stored before finish() so later screens reading "username" see it,
                            // and RESULT_OK tells the caller that the change went through.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("username", username);
                            editor.apply();
                            AppUtils.showToast(ChangeUsernameActivity.this, getString(R.string.changeUsernameSucceed));
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onFailure(Object result, Exception exception, String error) {
                            try {
                                // The error text is parsed as a JSON object, and only its
                                // "username" message is shown in a dialog. Any other error, or
                                // text that is not JSON, shows nothing to the user and only prints
                                // a stack trace.
                                JSONObject jsonObject = new JSONObject(error);
                                if(jsonObject.has("username"))
                                    AppUtils.showMessageDialog(ChangeUsernameActivity.this ,jsonObject.optString("username"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

}
