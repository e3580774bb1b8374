/*
 * Shows and edits the user's own profile: the about text, body height, ghost-mode status and a
 * list of profile fields defined by the server. onCreateView binds the views, adds change
 * listeners that set the shared modified flag, refreshes the ghost-mode box and requests the field
 * definitions. The response builds one row per field: a spinner for single-choice fields or
 * checkboxes for multi-choice ones. saveProfile, called by the host activity, reads those rows
 * back into option ids and posts them with the about text and height, and skips the request when
 * nothing changed.
 */
package com.daltaren.dating.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import butterknife.ButterKnife;

import com.appyvet.rangebar.RangeBar;
import com.daltaren.dating.GhostModeActivity;
import com.daltaren.dating.MyProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileInfoFragment extends Fragment {

    private static final String TAG = MyProfileInfoFragment.class.getSimpleName();

    LinearLayout content;
    LinearLayout progress;
    ScrollView mainContent;
    EditText about;
    RangeBar bodyheight;
    TextView bodyheightValue;
    View ghostMode;
    TextView ghostModeStatus;

    /**
     * Server copy of the about text, used to detect edits; it stays null until the profile has
     * loaded.
     */
    private String originalAbout;
    /**
     * Field definitions from the server; each row's content tag is an index into this array, and
     * saveProfile relies on that.
     */
    private JSONArray profileFields;
    /**
     * Current answers keyed by prop_id; a field with no entry here starts with nothing selected.
     */
    private JSONObject profileData;
    /**
     * The user's own record, read for its info and bodyheight values.
     */
    private JSONObject selfProfile;

    /**
     * Set by any listener on a user change and cleared after the form is filled and after a
     * successful save; saveProfile sends nothing while it is false.
     */
    private boolean modified = false;

    private void markModified() {
        modified = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 matches the one used when opening GhostModeActivity below; on OK the
        // box is re-read from the stored user.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            updateGhostMode();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myprofile, container, false);
        ButterKnife.bind(this, view);

        about.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (originalAbout != null && !originalAbout.equals(s.toString())) {
                    markModified();
                }

                about.setError(isAboutValid() ? null : getString(R.string.infoTextInvalid));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Placeholder height of 170 cm, shown until loadProfileFields sets the stored value.
        bodyheightValue.setText(AppUtils.formatHeightCm(getActivity(), 170));
        bodyheight.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // The right pin's value string is parsed as the height in cm and formatted for the
                // label.
                bodyheightValue.setText(AppUtils.formatHeightCm(getActivity(), Integer.valueOf(rightPinValue)));
                markModified();
            }
        });

        view.findViewById(R.id.ghostModeChangeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), GhostModeActivity.class), 100);
            }
        });

        updateGhostMode();
        // The fields load asynchronously, and the progress view hides the form until the response
        // has built the rows.
        loadProfileFields();

        return view;
    }

    /**
     * Strips whitespace, hyphens and pipe characters, then rejects any text with an @ or a run of
     * five or more digits. For example, "12 34-5 67" becomes "1234567", which matches, so it is
     * invalid; "12 ab 345" becomes "12ab345" and passes.
     */
    private boolean isAboutValid() {
        String text = about.getText().toString().replaceAll("[\\s|-]+", "");

        Pattern pattern = Pattern.compile("[0-9]{5,99}|@");
        Matcher matcher = pattern.matcher(text);
        return !matcher.find();
    }

    private void loadProfileFields() {
        progress.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.INVISIBLE);

        // The response must hold fields, data and self; a JSONException stops building at that
        // point and keeps the rows already added.
        new ApiClient(getActivity()).sendRequest("getProfileFields", null, true, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                progress.setVisibility(View.GONE);
                mainContent.setVisibility(View.VISIBLE);

                try {
                    profileFields = data.getJSONArray("fields");
                    profileData = data.getJSONObject("data");
                    selfProfile = data.getJSONObject("self");

                    // The original is stored before setText, so the text watcher sees equal
                    // strings and does not mark the profile modified.
                    originalAbout = selfProfile.getString("info");
                    about.setText(selfProfile.getString("info"));
                    about.setSelection(about.getText().length());

                    int bodyheightInt = Integer.valueOf(selfProfile.getString("bodyheight"));
                    bodyheightValue.setText(AppUtils.formatHeightCm(getActivity(), bodyheightInt));
                    // An IllegalArgumentException from the bar is caught so the rest of the form
                    // is still built; the label above shows the stored height either way.
                    try {
                        bodyheight.setSeekPinByValue(bodyheightInt);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    for (int i = 0; i < profileFields.length(); i++) {
                        final JSONObject field =  profileFields.getJSONObject(i);
                        final String key = field.getString("prop_id");
                        JSONObject fieldData = null;
                        if (profileData.has(key)) {
                            fieldData = profileData.getJSONObject(key);
                        }

                        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflated with content as parent for its layout params but not attached;
                        // it is added at the end of this iteration.
                        View fieldContainer = inflater.inflate(R.layout.row_myprofile, content, false);

                        TextView label = fieldContainer.findViewById(R.id.label);
                        final LinearLayout contentObj = fieldContainer.findViewById(R.id.content);
                        label.setText(field.getString("prop"));
                        // The field's index lets saveProfile find its definition again, reading it
                        // back through toString and parseInt.
                        contentObj.setTag(i);

                        final JSONArray options = field.getJSONArray("options");

                        if (!field.getBoolean("multiselection")) {
                            ArrayList<String> values = new ArrayList<String>();
                            // "Please select" takes position 0, so option j sits at position
                            // j+1. For example, a match on j=2 selects position 3, and 0 means
                            // no answer.
                            values.add(getString(R.string.pleaseSelect));
                            int selectedIndex = 0;
                            for (int j = 0; j < options.length(); j++) {
                                values.add(options.getJSONObject(j).getString("opt"));
                                // Ids are compared as strings; if no option matches, position 0
                                // stays selected.
                                if (fieldData != null && options.getJSONObject(j).getString("opt_id").equals(fieldData.getString("option_id"))) {
                                    selectedIndex = j+1;
                                }
                            }

                            final Spinner spinner = new Spinner(getActivity());
                            ViewGroup.LayoutParams spinnerParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            spinner.setLayoutParams(spinnerParams);

                            // Before Honeycomb, the app's own row_spinner layout is used for both
                            // the closed spinner and its drop-down; later versions use the
                            // platform drop-down item layout for both.
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                getActivity(),
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB? R.layout.row_spinner : android.R.layout.simple_spinner_dropdown_item,
                                values
                            );
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                adapter.setDropDownViewResource(R.layout.row_spinner);
                            }
                            spinner.setAdapter(adapter);
                            spinner.setSelection(selectedIndex);

                            // attach the listener after the initial selection so it does not mark the profile as modified
                            spinner.post(new Runnable() {
                                public void run() {
                                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                            markModified();
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });
                                }
                            });

                            contentObj.addView(spinner);
                        }
                        else {
                            // Only checkboxes are added here, in option order, so a checkbox's
                            // child position in contentObj equals its option index, which
                            // saveProfile relies on.
                            for (int j = 0; j < options.length(); j++) {
                                CheckBox option = new CheckBox(getActivity());
                                String tag = options.getJSONObject(j).getString("opt_id");
                                option.setText(options.getJSONObject(j).getString("opt"));
                                option.setTag(tag);

                                if (fieldData != null) {
                                    JSONArray optionIds = fieldData.getJSONArray("option_ids");
                                    for (int k = 0; k < optionIds.length(); k++) {
                                        // equals is checked against the String tag, so entries in
                                        // option_ids match only as strings equal to opt_id.
                                        if (optionIds.get(k).equals(tag)) {
                                            option.setChecked(true);
                                        }
                                    }
                                }

                                option.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        markModified();
                                    }
                                });

                                contentObj.addView(option);
                            }
                        }

                        content.addView(fieldContainer);
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }

                // Cleared after filling so that listeners fired while the widgets were populated
                // do not count as user edits; this also runs when parsing stopped partway.
                modified = false;
            }
        });
    }

    private void updateGhostMode() {
        ghostMode.setVisibility(View.VISIBLE);
        // Ghost state comes from the user saved in preferences; a missing user shows as inactive.
        User profile = User.fromPreferences(getActivity());
        if (profile != null && profile.isGhost()) {
            ghostMode.setBackgroundResource(R.drawable.contentbox_yellow);
            ghostModeStatus.setText(getString(R.string.ghostModeActive));
        }
        else {
            ghostMode.setBackgroundResource(R.drawable.contentbox_white);
            ghostModeStatus.setText(getString(R.string.ghostModeInactive));
        }
    }

    /**
     * Reports onTabSaved(0) right away when nothing changed, or otherwise only after the server
     * accepts the data.
     */
    public void saveProfile(final MyProfileActivity.OnFinishListener callback) {
        if (!modified) {
            callback.onTabSaved(0);
            return;
        }

        String postAbout = about.getText().toString();

        HashMap<String, String> postFields = new HashMap<String, String>();
        // Invalid about text is left out instead of blocking the save, so height and fields are
        // still sent.
        if (isAboutValid()) {
            postFields.put("about", postAbout);
        }
        postFields.put("bodyheight", String.valueOf(bodyheight.getRightPinValue()));

        try {
            for (int i = 0; i < content.getChildCount(); i++) {
                // Only LinearLayout children count as field rows, and each must hold a content
                // view with an integer index tag.
                if (content.getChildAt(i) instanceof LinearLayout) {
                    LinearLayout row = (LinearLayout)content.getChildAt(i);
                    LinearLayout contentObj = row.findViewById(R.id.content);

                    int index = Integer.parseInt(contentObj.getTag().toString());
                    JSONObject field = profileFields.getJSONObject(index);
                    String key = field.getString("prop_id");

                    String data = "";
                    for (int j = 0; j < contentObj.getChildCount(); j++) {
                        if (contentObj.getChildAt(j) instanceof Spinner) {
                            Spinner spinner = (Spinner)contentObj.getChildAt(j);
                            // ArrayAdapter uses the position as item id, so id 0 is "Please
                            // select" and id-1 is the option index; for example, id 3 posts the
                            // opt_id of option 2.
                            int id = (int)spinner.getSelectedItemId();
                            if (id > 0) {
                                JSONArray options = field.getJSONArray("options");
                                data = options.getJSONObject(id-1).getString("opt_id");
                            }
                        }
                        else if (contentObj.getChildAt(j) instanceof CheckBox) {
                            CheckBox checkBox = (CheckBox)contentObj.getChildAt(j);
                            if (checkBox.isChecked()) {
                                JSONArray options = field.getJSONArray("options");
                                // Checked ids are joined with trailing commas; for example,
                                // options 0 and 2 with ids 4 and 9 give "4,9,".
                                data += options.getJSONObject(j).getString("opt_id") + ",";
                            }
                        }
                    }
                    // When nothing is chosen, prop_<key> is left out of the request entirely.
                    if (!data.equals("")) {
                        postFields.put("prop_" + key, data);
                    }
                }
            }
            new ApiClient(getActivity()).sendRequest("putProfileData", postFields, true, null, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject responseObj) {
                    modified = false;
                    callback.onTabSaved(0);
                }
                @Override
                public void onFailure(Object response, Exception exception, String message) {
                    AppUtils.showToast(getActivity(), getString(R.string.apiCallError));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
