/*
 * Builds the personality tab of profile editing as a list of spinner rows and saves the user's
 * choices. loadCharacter calls "getCharacterFields", then addRows turns each entry of the "equal"
 * field group into a labelled spinner and preselects the option stored in the user data. Each
 * row's content view carries a "propId,param" tag, and optionIds maps "propId_index" to an option
 * id; save reads both back to build the request. A user selection sets changed, and save sends
 * "putCharacterData" only when changed is set. save needs contentLayout, so onCreateView must have
 * run first.
 */
package com.daltaren.dating.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltaren.dating.MyProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.ApiRequest;
import com.daltaren.dating.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * edit my profile: personality
 */
public class CharacterFragment extends Fragment {
    /**
     * Log tag for this class.
     */
    private static final String TAG = CharacterFragment.class.getSimpleName();

    // fields api response
    private JSONObject fieldsJson;
    // user data
    private JSONObject dataJson;

    /**
     * Shown while getCharacterFields is in flight; hidden again in the response callback, whether
     * or not the call succeeded.
     */
    private LinearLayout progressLayout;
    private ScrollView mainContent;
    /**
     * Parent of the inflated rows; save walks its children to collect the selections.
     */
    private LinearLayout contentLayout;

    // option ids by property id and option index
    private HashMap<String, String> optionIds = new HashMap<>();

    /**
     * Set only by onFieldChanged and cleared after a successful save, so an unchanged tab closes
     * without any API call.
     */
    private boolean changed = false;

    /**
     * Builds one labelled spinner row per entry of rows. key prefixes the stored field name, so
     * "self_" reads "self_opt_id". param goes into the row tag and later forms the request field
     * name.
     */
    private void addRows(String key, String param, JSONArray rows, LinearLayout rowsLayout) {

        // A JSONException anywhere stops the whole loop, so rows after the faulty one are missing,
        // while the rows already added stay.
        try {
            // new item
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String propId = row.getString("prop_id");

                // if has a original value
                JSONObject dataObj = null;
                // dataJson is keyed by prop_id; with no entry, dataObj stays null and the spinner
                // keeps the placeholder at position 0.
                if (dataJson.has(propId)) {
                    dataObj = dataJson.getJSONObject(propId);
                }

                // formfield
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                View rowView = inflater.inflate(R.layout.row_mychr, rowsLayout, false);
                TextView label = rowView.findViewById(R.id.label);
                final LinearLayout content = rowView.findViewById(R.id.content);

                label.setText(row.getString("prop"));
                // save splits this tag on the comma, so propId and param must contain no comma.
                // Example: propId "12" with param "_self" gives "12,_self".
                content.setTag(propId + "," + param);

                // setup field
                JSONArray options = row.getJSONArray("options");

                // array with options
                final ArrayList<String> optLabels = new ArrayList<>();
                // Position 0 is the placeholder, so option j sits at spinner position j + 1.
                optLabels.add(getResources().getString(R.string.pleaseSelect));

                // Stays 0, the placeholder, if no option matches; if several match, the last one
                // wins.
                int optionIndex = 0;
                for (int j = 0; j < options.length(); j++) {
                    optLabels.add(options.getJSONObject(j).getString("opt"));
                    // Keys are unique only per property and index: "12_0" holds the first option
                    // of property 12. A repeated prop_id overwrites earlier entries.
                    optionIds.put(propId + "_" + j,
                            options.getJSONObject(j).getString("opt_id"));

                    if (dataObj != null) {
                        // preselect the stored option
                        if (options.getJSONObject(j).getString("opt_id").equals(dataObj.getString(key + "opt_id"))) {
                            optionIndex = j + 1;
                        }
                    }
                }

                // add option list
                final Spinner spinner = new Spinner(getActivity());
                spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                        R.layout.row_spinner, optLabels);
                dataAdapter.setDropDownViewResource(R.layout.row_spinner);

                spinner.setAdapter(dataAdapter);
                // The preselection is applied before any listener exists, so it is not counted as
                // a user change.
                spinner.setSelection(optionIndex);
                // The listener is attached only in a posted runnable, after the initial selection
                // has been handled, so only later selections mark the form changed.
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                onFieldChanged();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                });

                // The spinner must stay the first child of content, because save reads it with
                // getChildAt(0).
                content.addView(spinner);
                rowsLayout.addView(rowView);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onFieldChanged() {
        changed = true;
        Log.d(TAG, "changed");
    }

    /**
     * Shows the progress view, fetches the field definitions and the user's current values, then
     * builds the rows.
     */
    private void loadCharacter() {
        progressLayout.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.INVISIBLE);

        final ApiRequest request = new ApiRequest();
        request.execute(getActivity(),"getCharacterFields", null, true, null, null,
                new Runnable() {
                    public void run() {
                        progressLayout.setVisibility(View.GONE);
                        mainContent.setVisibility(View.VISIBLE);

                        // On failure no rows are added, and the content is shown empty.
                        if (request.getBoolean("success")) {
                            JSONObject response = request.getJsonObject("response");
                            try {
                                // api call success, api success
                                fieldsJson = response.getJSONObject("fields");
                                dataJson = response.getJSONObject("data");

                                // character definition
                                JSONArray equalFields = fieldsJson.getJSONArray("equal");
                                // Only the "equal" group is rendered, reading "self_opt_id" and
                                // tagging rows with "_self".
                                addRows("self_", "_self", equalFields, contentLayout);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Log.e(TAG, "api call fail");
                        }

                    }
                }
        );
    }

    /**
     * Reports tab 1 as finished to closeListener, right away when nothing changed, otherwise only
     * after the API accepts the data.
     */
    public void save(final MyProfileActivity.OnFinishListener closeListener) {
        if (!changed) {
            Log.d(TAG, "No changes. Close.");
            closeListener.onTabSaved(1);
        } else {
            // save to API
            HashMap<String, String> params = new HashMap<>();

            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                // Only LinearLayout children are treated as rows, and each must contain the tagged
                // content view.
                if (contentLayout.getChildAt(i) instanceof LinearLayout) {
                    LinearLayout parentLayout = (LinearLayout) contentLayout.getChildAt(i);
                    LinearLayout content = parentLayout.findViewById(R.id.content);

                    String tag = content.getTag().toString();
                    String[] keys = tag.split(",");
                    String propId = keys[0];
                    String param = keys[1];
                    Spinner spinner = (Spinner) content.getChildAt(0);

                    // ArrayAdapter uses the position as the item id, so this is the spinner
                    // position. Example: position 3 maps to optionIds key "12_2", the third
                    // option.
                    int selectedPosition = (int) spinner.getSelectedItemId();
                    String selectedOptionId = null;
                    // Position 0 is the placeholder, so it leaves selectedOptionId null and the
                    // property is left out of the request.
                    if (selectedPosition > 0) {
                        selectedOptionId = optionIds.get(propId + "_" + (selectedPosition - 1));
                    }
                    if (selectedOptionId != null && !selectedOptionId.equals("")) {
                        // Example: property 12 with param "_self" and option id "40" gives
                        // prop_12_self=40.
                        params.put("prop_" + propId + param, selectedOptionId);
                    }
                }
            }

            // On failure only a toast appears; changed stays true, so the tab is not reported
            // saved and a later save sends the data again.
            new ApiClient(getActivity()).sendRequest("putCharacterData", params, true, null, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccessArray(JSONArray entries) {

                }

                @Override
                public void onSuccess(JSONObject response) {
                    changed = false;
                    closeListener.onTabSaved(1);
                }

                @Override
                public void onFailure(Object response, Exception error, String message) {
                    // toast
                    AppUtils.showToast(getActivity(), getResources().getString(
                            R.string.apiCallError));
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

    public CharacterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Each view creation starts a new load, so rows are rebuilt from the API response every
        // time.
        View root = inflater.inflate(
                R.layout.fragment_myprofile_character,
                container, false);

        // layouts
        progressLayout = root.findViewById(R.id.progress);
        mainContent = root.findViewById(R.id.mainContent);

        // options list
        contentLayout = root.findViewById(R.id.content);

        // fill the list
        loadCharacter();

        return root;
    }
}
