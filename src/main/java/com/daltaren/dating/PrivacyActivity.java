/*
 * Shows the ad privacy settings screen and sends two consent flags to the server with the
 * "setPrivacyConsent" request. The nested fragment loads the preferences from XML and attaches one
 * shared change listener to both ad switches. Each change sends both flags together, combining the
 * new value with the one already stored. The activity sends the same request again from onDestroy
 * using the stored values, so the server gets the final state when the screen closes. Both paths
 * send "0" for a stored "disabled" flag that is true, and "1" when it is false or unset.
 */
package com.daltaren.dating;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.Preferences;

import java.util.HashMap;

import org.json.JSONObject;

public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        HashMap<String, String> params = new HashMap<>();
        // Preferences store "disabled" flags, and the parameter carries the inverse: true becomes
        // "0", while false or unset becomes "1".
        params.put("personalized"
            , Preferences.getPreferences(this).getBoolean("ads_personalized_disabled", false) ? "0" : "1");
        // Same mapping as the line above, written with a negation: disabled true gives "0", and
        // false or unset gives "1".
        params.put("location_based"
            , !Preferences.getPreferences(this).getBoolean("ads_location_based_disabled", false) ? "1" : "0");


        // The callback is an empty anonymous ResponseCallback, so nothing here acts on the result
        // of this send. The request goes out before super.onDestroy() is called.
        new ApiClient(this).sendRequest("setPrivacyConsent", params,
            true, getString(R.string.processing), new ApiClient.ResponseCallback() {});

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the action bar's up button is handled here. It finishes the activity, which leads
        // to the consent send in onDestroy. Every item is still passed on to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class PrivacyFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_privacy);

            // The listener below reads the current value of both flags from this same store.
            final SharedPreferences prefs = Preferences.getPreferences(getActivity());

            Preference.OnPreferenceChangeListener callback = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The listener is attached only to the two ad switches, so newValue is cast to
                    // Boolean. The change has not been saved yet when this runs, which is why the
                    // stored and new values are combined by hand below.
                    boolean newState = (Boolean) newValue;

                    boolean personalizedDisabled = prefs.getBoolean("ads_personalized_disabled", false);
                    boolean locationBasedDisabled = prefs.getBoolean("ads_location_based_disabled", false);

                    // Only the preference being changed takes newState, and the other keeps its
                    // stored value, so both parameters always reflect the combined result.
                    if(preference.getKey().equals("ads_personalized_disabled"))
                    {
                        personalizedDisabled = newState;
                    }
                    else if(preference.getKey().equals("ads_location_based_disabled"))
                    {
                        locationBasedDisabled = newState;
                    }

                    // For example, turning on ads_location_based_disabled while personalized is
                    // stored as false sends personalized "1" and location_based "0".
                    HashMap<String, String> params = new HashMap<>();
                    params.put("personalized"
                        , personalizedDisabled  ? "0" : "1");
                    params.put("location_based"
                        , !locationBasedDisabled ? "1" : "0");


                    new ApiClient(getContext())
                            .sendRequest("setPrivacyConsent", params,
                            true, getString(R.string.processing), new ApiClient.ResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    Toast.makeText(getActivity()
                                        , R.string.savingSuccess, Toast.LENGTH_SHORT).show();
                                }
                            });

                    // Returning true lets the preference save newValue. Returning false would keep
                    // the old state on screen even though the request has already been sent.
                    return true;
                }
            };

            findPreference("ads_personalized_disabled").setOnPreferenceChangeListener(callback);
            findPreference("ads_location_based_disabled").setOnPreferenceChangeListener(callback);

        }
    }
}
