/*
 * Lets the user report another profile. The profile arrives as a JSON string in the launching
 * intent. Offence reasons are fetched from the server and shown as radio buttons, and submit posts
 * the chosen reason, a description and an optional block flag. A separate block button blocks the
 * user without filing a report. Each radio button's view id is the server's reason id, so submit
 * reads the chosen reason straight from the group. A direct block returns RESULT_OK, while a
 * report returns RESULT_CANCELED.
 */
package com.daltaren.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends FingerprintLockActivity {
    private static final String logTag = ReportActivity.class.getSimpleName();
    /**
     * Rebuilt from the "user" extra in onCreate. It is null when that extra cannot be decoded, and
     * onCreate then stops before loading reasons.
     */
    private User profile;
    @BindView(R.id.username)
    TextView usernameField;
    @BindView(R.id.reasons)
    RadioGroup reasonsRadioGroup;
    @BindView(R.id.checkBlock)
    CheckBox checkBlock;


    /**
     * The profile is passed as its toString form so that onCreate can rebuild it with
     * User.fromJsonString. The profile argument must not be null here.
     */
    public static void start(Context context, User profile) {
        Intent starter = new Intent(context, ReportActivity.class);
        starter.putExtra("user", profile.toString());
        context.startActivity(starter);
    }

    /**
     * Expects the answer to "getOffencesReasons" as a JSON array, and an object answer is ignored.
     * Each call appends buttons without clearing the group, so it is called once, from onCreate.
     */
    public void loadReasons() {
        new ApiClient(this).sendRequest("getOffencesReasons", null, false, getString(R.string.pleaseWait), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {

            }

            @Override
            public void onSuccessArray(JSONArray responseArray) {
                for (int i = 0; i < responseArray.length(); ++i) {
                    try {
                        JSONObject object = responseArray.getJSONObject(i);

                        RadioButton reasonButton = new RadioButton(ReportActivity.this);
                        // The server id becomes the view id, so getCheckedRadioButtonId in submit
                        // returns it as is. For example, an entry {"id":"4","reason":"Spam"} gives
                        // a button with id 4 and later sends reason_id "4".
                        int id = Integer.parseInt(object.optString("id"));
                        reasonButton.setText(object.optString("reason"));
                        reasonButton.setId(id);
                        reasonButton.setPadding(30, 10, 0, 10);
                        reasonsRadioGroup.addView(reasonButton);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFailure(Object errorResponse, Exception exception, String message) {
                // On failure the group stays empty, so no reason can be checked and submit keeps
                // stopping at validation.
                AppUtils.showToast(ReportActivity.this, getString(R.string.apiCallError));
            }

            @Override
            public void onFinish() {

            }
        });

    }

    /**
     * Bound through ButterKnife to the submit view. It validates first and only then builds and
     * posts the "addOffence" request.
     */
    @OnClick(R.id.submit)
    void submit() {
        TextView descView = findViewById(R.id.desc);
        // Both a non-blank description and a chosen reason are required. The error marker goes on
        // the description field even when only the reason is missing.
        if (descView.getText().toString().trim().equals("") || reasonsRadioGroup.getCheckedRadioButtonId() == View.NO_ID) {
            AppUtils.showMessageDialog(this, getString(R.string.fillAll));
            descView.setError(getString(R.string.required));
            return;
        }
        // Clears any error marker left over from an earlier failed attempt.
        descView.setError(null);

        // All parameters are strings. "block" is "1" when the checkbox is ticked and "0"
        // otherwise.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", profile.getUserIdAsString());
        params.put("reason_id", String.valueOf(reasonsRadioGroup.getCheckedRadioButtonId()));
        params.put("desc", descView.getText().toString());
        params.put("block", checkBlock.isChecked() ? "1" : "0");

        new ApiClient(this).sendRequest("addOffence", params, true, getString(R.string.pleaseWait), new ApiClient.ResponseCallback() {
            // Closes the screen once the report is stored or the request is cancelled, always
            // with RESULT_CANCELED. A failed report shows a toast and leaves the form open.
            @Override
            public void onSuccess(JSONObject responseObject) {
                setResult(RESULT_CANCELED);
                finish();
            }


            @Override
            public void onSuccessArray(JSONArray responseArray) {

            }

            @Override
            public void onFailure(Object errorResponse, Exception exception, String message) {
                AppUtils.showToast(ReportActivity.this, getString(R.string.apiCallError));
            }

            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onFinish() {

            }
        });

    }

    /**
     * Blocks the user right away, sending only the user id. On success it returns RESULT_OK, shows
     * a toast and closes. Failure and cancel leave the screen open with no message.
     */
    @OnClick(R.id.block)
    void block() {
        ApiClient api = new ApiClient(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", profile.getUserIdAsString());
        api.sendRequest("addUserBlock", params, true, getString(R.string.pleaseWait), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseObject) {
                setResult(RESULT_OK);
                AppUtils.showToast(ReportActivity.this, getString(R.string.blockedSuccess));
                finish();
            }


            @Override
            public void onSuccessArray(JSONArray responseArray) {

            }

            @Override
            public void onFailure(Object errorResponse, Exception exception, String message) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {

            }
        });

    }

    @OnClick(R.id.terms)
    void terms() {
        AppUtils.showTerms(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the Up arrow in the action bar, and onOptionsItemSelected finishes the activity
        // when it is pressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_report);

        // Must follow setContentView so that the annotated views exist. It also attaches the
        // submit, block and terms click handlers.
        ButterKnife.bind(this);

        this.profile = User.fromJsonString(getIntent().getStringExtra("user"));

        // Without a profile the screen stays open with only the toast: no username is shown and no
        // reasons are requested.
        if (this.profile == null) {
            AppUtils.showToast(this, getString(R.string.profilNotFound));
            return;
        }

        usernameField.setText(profile.getUsername());
        // The blockUsername string takes the username as a format argument, so the checkbox names
        // the user being reported.
        checkBlock.setText(getString(R.string.blockUsername, profile.getUsername()));
        loadReasons();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        // Even after finish, the item is still passed to super, and super's return value is what
        // gets returned.
        return super.onOptionsItemSelected(item);
    }

}
