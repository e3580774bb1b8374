/*
 * Lets the user report another user's profile for an offence, and optionally block them, through
 * chip groups whose choices reveal further panels. onCreate rebuilds the profile from the "user"
 * extra. It then asks the server for that profile to enable or disable the "text" and "pictures"
 * content chips. onCheckedChanged turns each chip tag into an action code, records offenceTag and
 * contentType, and shows or hides panels. Picture or chat content is picked in
 * OffencesSpecificationActivity under request code 100, and its id list comes back in
 * onActivityResult. submit sends everything collected as "addOffence", while blockAction sends
 * only "addUserBlock".
 */
package com.daltaren.dating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;

import butterknife.ButterKnife;

import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import android.support.design.chip.Chip;
import android.support.design.chip.ChipGroup;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OffencesActivity extends BaseActivity implements ChipGroup.OnCheckedChangeListener {

    private static final String TAG = OffencesActivity.class.getSimpleName();

    // views
    ScrollView scrollView;
    TextView usernameField;

    /**
     * Its label is filled with the username in onCreate, and its checked state is sent as the
     * "block" value in submit.
     */
    CheckBox checkBlock;
    /**
     * Top-level offence choice; every panel below it is shown or hidden from its selection.
     */
    ChipGroup offenceGroup1;
    /**
     * Holds the sub-choice groups offenceGroupDetails5 and offenceGroupDetails8, one of which is
     * made visible for offence tags "5" and "8".
     */
    LinearLayout offenceDetails1;
    /**
     * Content panel containing specifyContent; shown for offences that need the reported content
     * named.
     */
    LinearLayout offenceDetails2;
    ChipGroup offenceGroupDetails5;
    ChipGroup offenceGroupDetails8;
    ChipGroup specifyContent;
    /**
     * Shown only once the content choice is complete: at once for "text", or after ids come back
     * for "pictures" and "chat".
     */
    LinearLayout finalize;
    /**
     * Shown alone for offence tags "1" and "2", which lead straight to the block action.
     */
    LinearLayout blockUser;

    /**
     * Free text sent unchanged as the "desc" value of the report.
     */
    TextView desc;

    /**
     * The profile travels in its string form under the "user" extra, and onCreate rebuilds it with
     * User.fromJsonString, so both sides must use the same key.
     */
    public static void start(Context context, User profile) {
        Intent intent = new Intent(context, OffencesActivity.class);
        intent.putExtra("user", profile.toString());
        context.startActivity(intent);
    }

    /**
     * Set once in onCreate; every request on this screen uses its id.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow's press arrives in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_offences);

        // Must follow setContentView, because the binding looks the views up in the inflated
        // layout; it fills the view fields and wires the submit, terms and blockAction clicks.
        ButterKnife.bind(this);

        user = User.fromJsonString(getIntent().getStringExtra("user"));
        // An id of -1 means the profile could not be rebuilt, so the screen closes before any view
        // is filled or any request is sent.
        if (user.getUserId() == -1) {
            AppUtils.showToast(this, getString(R.string.profilNotFound));
            finish();
            return;
        }

        usernameField.setText(user.getUsername());
        checkBlock.setText(getString(R.string.blockUsername, user.getUsername()));

        // Starts the screen with only offenceGroup1 open, before any listener is attached.
        resetViews();
        loadContentAvailability();

        // set chips listeners
        offenceGroup1.setOnCheckedChangeListener(this);
        // All four groups share one listener; onCheckedChanged tells them apart by chip tag, and
        // by group when a selection is cleared.
        offenceGroupDetails5.setOnCheckedChangeListener(this);
        offenceGroupDetails8.setOnCheckedChangeListener(this);
        specifyContent.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Closes the screen, then still hands the item to the superclass for its return
                // value.
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collapses every panel below the top group and clears the sub-group and content selections.
     * offenceGroup1 keeps its choice, so a newly picked offence stays checked while the panels
     * under it are rebuilt.
     */
    private void resetViews() {
        offenceDetails1.setVisibility(View.GONE);
        offenceDetails2.setVisibility(View.GONE);
        offenceGroupDetails5.setVisibility(View.GONE);
        offenceGroupDetails5.clearCheck();
        offenceGroupDetails8.setVisibility(View.GONE);
        offenceGroupDetails8.clearCheck();
        specifyContent.clearCheck();
        blockUser.setVisibility(View.GONE);
        finalize.setVisibility(View.GONE);
    }

    /**
     * Enables the "text" chip only if the profile info is non-empty, and the "pictures" chip only
     * if the pictures array has entries. The "chat" chip is not touched. A parsing error is
     * printed and leaves both chips as the layout set them.
     */
    private void loadContentAvailability() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user.getUserIdAsString());

        ApiClient apiClient = new ApiClient(this);
        apiClient.sendRequest("getProfile", params,  true, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    User userData = User.fromJson(json.getJSONObject("user"));

                    // user data text
                    if (userData.getInfo().length() > 0) {
                        // The tags looked up here are the same strings that onCheckedChanged
                        // switches on.
                        specifyContent.findViewWithTag("text").setEnabled(true);
                    } else {
                        specifyContent.findViewWithTag("text").setEnabled(false);
                    }

                    // pictures
                    JSONArray picturesJson = json.getJSONArray("pictures");
                    if (picturesJson.length() > 0) {
                        specifyContent.findViewWithTag("pictures").setEnabled(true);
                    } else {
                        specifyContent.findViewWithTag("pictures").setEnabled(false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The last offence or sub-detail tag picked; a sub-detail tag such as "5_1" replaces its
     * parent "5".
     */
    private String offenceTag;
    /**
     * One of "pictures", "chat" or "text", taken from the content chip.
     */
    private String contentType;
    /**
     * Ids returned by the specification screen; it stays null for "text" and is reset whenever
     * content is chosen again.
     */
    private long[] contentIds;

    @Override
    public void onCheckedChanged(ChipGroup group, int checkedId) {

        // checkedId is View.NO_ID when a group's selection is cleared, which is handled in the
        // else branch.
        if (checkedId != View.NO_ID) {
            Chip chip = group.findViewById(checkedId);
            // Chips must carry String tags, or this cast fails.
            String tag = (String) chip.getTag();

            // Maps the tag to an action code, and the second switch groups codes by falling
            // through. For example, tag "5_2" becomes 9 and falls into case 12. An unknown tag
            // keeps -1 and matches no case.
            int action = -1;
            switch (tag) {
                case "1": {
                    action = 0;
                    break;
                }
                case "2": {
                    action = 1;
                    break;
                }
                case "5": {
                    action = 2;
                    break;
                }
                case "8": {
                    action = 3;
                    break;
                }
                case "3": {
                    action = 4;
                    break;
                }
                case "4": {
                    action = 5;
                    break;
                }
                case "6": {
                    action = 6;
                    break;
                }
                case "7": {
                    action = 7;
                    break;
                }
                case "5_1": {
                    action = 8;
                    break;
                }
                case "5_2": {
                    action = 9;
                    break;
                }
                case "5_3": {
                    action = 10;
                    break;
                }
                case "8_1": {
                    action = 11;
                    break;
                }
                case "8_2": {
                    action = 12;
                    break;
                }
                case "pictures": {
                    action = 13;
                    break;
                }
                case "chat": {
                    action = 14;
                    break;
                }
                case "text": {
                    action = 15;
                    break;
                }
            }

            switch (action) {
                case 0: {
                }
                case 1: {
                    offenceTag = tag;
                    resetViews();
                    blockUser.setVisibility(View.VISIBLE);
                    break;
                }
                case 2: {
                    offenceTag = tag;
                    // Resetting first hides any content or finalize panel left from an earlier
                    // offence before the "5" sub-choices open.
                    resetViews();
                    offenceDetails1.setVisibility(View.VISIBLE);
                    offenceGroupDetails5.setVisibility(View.VISIBLE);
                    break;
                }
                case 3: {
                    offenceTag = tag;
                    resetViews();
                    offenceDetails1.setVisibility(View.VISIBLE);
                    offenceGroupDetails8.setVisibility(View.VISIBLE);
                    break;
                }
                case 4: {
                }
                case 5: {
                }
                case 6: {
                }
                // Tags "3", "4", "6" and "7" go straight to the content panel with no sub-choice.
                case 7: {
                    offenceTag = tag;
                    resetViews();
                    offenceDetails2.setVisibility(View.VISIBLE);
                    break;
                }
                case 8: {
                }
                case 9: {
                }
                case 10: {
                }
                case 11: {
                }
                case 12: {
                    // No resetViews here, so the sub-group stays open while its choice becomes the
                    // reported tag.
                    offenceTag = tag;
                    offenceDetails2.setVisibility(View.VISIBLE);
                    // A new sub-detail clears the content choice, so content picked for an earlier
                    // detail is not sent.
                    specifyContent.clearCheck();
                    break;
                }
                case 13: {
                    // Ids are reset and finalize is hidden until the specification screen returns
                    // a selection; content_type 100 requests pictures.
                    contentType = tag;
                    contentIds = null;
                    finalize.setVisibility(View.GONE);
                    Intent intent = new Intent(this, OffencesSpecificationActivity.class);
                    intent.putExtra("user", user.toString());
                    intent.putExtra("content_type", 100);
                    startActivityForResult(intent, 100);
                    break;
                }
                case 14: {
                    contentType = tag;
                    contentIds = null;
                    finalize.setVisibility(View.GONE);
                    Intent intent = new Intent(this, OffencesSpecificationActivity.class);
                    intent.putExtra("user", user.toString());
                    // 101 requests chat messages; both content types share request code 100, and
                    // contentType tells them apart.
                    intent.putExtra("content_type", 101);
                    startActivityForResult(intent, 100);
                    break;
                }
                case 15: {
                    contentType = tag;
                    contentIds = null;
                    // "text" needs no ids, so the form can be finished at once.
                    finalize.setVisibility(View.VISIBLE);
                    scrollToBottom();
                    break;
                }
            }

         } else {
            // no group selected
            if (group.equals(offenceGroup1)) {
                // Clearing the top choice collapses everything; clearing a sub-group hides only
                // the content panel; clearing the content group hides only finalize.
                resetViews();
            } else if (group.equals(offenceGroupDetails5) || group.equals(offenceGroupDetails8)) {
                offenceDetails2.setVisibility(View.GONE);
            } else if (group.equals(specifyContent)) {
                finalize.setVisibility(View.GONE);
            }
         }
    }

    private void scrollToBottom() {
        // The 300 ms delay gives the panel made visible just before time to be laid out, so the
        // full scroll reaches its bottom.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a request-100 result with RESULT_OK and data counts. Back or Up on the other screen
        // clears the content choice instead, so the user has to choose again.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            contentIds = data.getLongArrayExtra("id_list");
            finalize.setVisibility(View.VISIBLE);
            scrollToBottom();
        } else {
            specifyContent.clearCheck();
        }
    }

    void submit() {

        // Each content id gets its own indexed key; for example, ids {12, 40} become
        // content_id[0]=12 and content_id[1]=40.
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user.getUserIdAsString());
        params.put("offence_tag", offenceTag);
        params.put("content_type", contentType);
        if (contentIds != null) {
            int k = 0;
            for (long contentId : contentIds) {
                params.put("content_id[" + k + "]", String.valueOf(contentId));
                k++;
            }
        }
        params.put("desc", desc.getText().toString());
        // The block checkbox is sent as "1" or "0".
        params.put("block", checkBlock.isChecked() ? "1" : "0");

        ApiClient apiClient = new ApiClient(this);
        // On success the caller gets RESULT_OK and the screen closes; on failure the server's
        // error text is shown and the form stays open.
        apiClient.sendRequest("addOffence", params,  true, getString(R.string.pleaseWait),
            new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                setResult(Activity.RESULT_OK);
                AppUtils.showToast(OffencesActivity.this, getString(R.string.offence_submited));
                finish();
            }

            @Override
            public void onFailure(Object errorResponse, Exception e, String error) {
                AppUtils.showToast(OffencesActivity.this, error);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccessArray(JSONArray response) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Blocks without filing a report, sending only the user id. Success closes the screen with
     * RESULT_OK; failure and cancel close nothing and show no message.
     */
    void blockAction() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user.getUserIdAsString());

        ApiClient apiClient = new ApiClient(this);
        apiClient.sendRequest("addUserBlock", params,  true, getString(R.string.pleaseWait),
            new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    setResult(Activity.RESULT_OK);
                    AppUtils.showToast(OffencesActivity.this, getString(R.string.blockedSuccess));
                    finish();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onFailure(Object errorResponse, Exception e, String error) {
                }

                @Override
                public void onSuccessArray(JSONArray response) {
                }

                @Override
                public void onFinish() {
                }
            });
    }

    void terms() {
        AppUtils.showTerms(this);
    }

}
