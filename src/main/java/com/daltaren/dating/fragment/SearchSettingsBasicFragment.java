/*
 * Edits the basic search filter and stores it as JSON text in the default SharedPreferences:
 * "search_settings" holds the remote filter and "search_settings_local" holds the has_pic flag.
 * onCreateView binds the views with ButterKnife, fits the age bar to the user's age, switches
 * distance to miles for imperial units and loads both stored objects into the controls through
 * applyFilters. onPause calls saveSettings, which rebuilds each object from the controls, writes
 * only those whose text changed and clears "search_settings_saved". resetSettings writes defaults
 * and pushes them back into the controls. Distance is stored in kilometres whichever unit the bar
 * shows.
 */
package com.daltaren.dating.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.appyvet.rangebar.RangeBar;
import com.daltaren.dating.R;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSettingsBasicFragment extends Fragment {

    private final static String TAG = SearchSettingsBasicFragment.class.getSimpleName();

    @BindView(R.id.radioOnline)
    RadioButton radioOnline;
    @BindView(R.id.radioDistance)
    RadioButton radioDistance;
    @BindView(R.id.sortBy)
    RadioGroup sortBy;
    @BindView(R.id.filterProfileImage)
    CheckBox filterProfileImage;
    @BindView(R.id.distance)
    TextView distance;
    @BindView(R.id.seekBarDistance)
    RangeBar seekBarDistance;
    @BindView(R.id.distanceFilter)
    CheckBox distanceFilter;
    @BindView(R.id.countryFilter)
    CheckBox countryFilter;
    @BindView(R.id.age)
    TextView age;
    @BindView(R.id.seekBarAge)
    RangeBar seekBarAge;
    @BindView(R.id.ageFilter)
    CheckBox ageFilter;
    @BindView(R.id.ageMatch)
    CheckBox ageMatch;
    @BindView(R.id.bodyheightLabel)
    TextView bodyheightLabel;
    @BindView(R.id.bodyheight)
    TextView bodyheight;
    @BindView(R.id.seekBarBodyheight)
    RangeBar seekBarBodyheight;

    /**
     * Last filter read from preferences; resetSettings edits it in place and hands it to
     * applyFilters.
     */
    private JSONObject remoteFilter = new JSONObject();
    private JSONObject localFilter = new JSONObject();
    private SharedPreferences prefs;
    private boolean initialized = false;
    /**
     * Set in onCreateView from AppUtils.usesImperialUnits; it decides how distance is converted
     * both when reading and when saving.
     */
    private boolean useMiles;

    public SearchSettingsBasicFragment() {
        // Required empty public constructor
    }

    public static SearchSettingsBasicFragment newInstance() {
        return new SearchSettingsBasicFragment();
    }

    /**
     * Starts from the stored object so that keys this panel does not set survive, and replaces
     * unparseable stored text with a fresh object. Returns the merged object when nothing was
     * stored or when its text differs from the stored string. Returns null when nothing changed or
     * when a put fails.
     */
    private JSONObject collectSearchSettings() {
        // only overwrite values which are presented in the basic settings panel, keep others unchanged
        // so we don't have to collect them here again
        String oldJson = prefs.getString("search_settings", null);
        JSONObject filter = new JSONObject();
        if (oldJson != null) {
            try {
                filter = new JSONObject(oldJson);
            } catch (JSONException e) {
                filter = new JSONObject();
                e.printStackTrace();
            }
        }
        try {
            filter.put("age_from", Integer.valueOf(seekBarAge.getLeftPinValue()));
            filter.put("age_to", Integer.valueOf(seekBarAge.getRightPinValue()));
            filter.put("age_filter", ageFilter.isChecked());
            filter.put("age_match", ageMatch.isChecked());

            // calculate distance in kilometers
            if(useMiles) {
                // Example: 100 miles on the bar is saved as 100 × 1.62 = 162.0.
                filter.put("citydistance", Integer.valueOf(seekBarDistance.getRightPinValue()).intValue() * 1.62);
            } else  {
                // The kilometre value is saved unchanged as a double, e.g. 250 becomes 250.0.
                filter.put("citydistance", (double) Integer.valueOf(seekBarDistance.getRightPinValue()).intValue());
            }

            filter.put("citydistance_filter", distanceFilter.isChecked());
            filter.put("country_filter", countryFilter.isChecked());
            filter.put("bodyheight_from", Integer.valueOf(seekBarBodyheight.getLeftPinValue()));
            filter.put("bodyheight_to", Integer.valueOf(seekBarBodyheight.getRightPinValue()));

            // Any selection other than the distance button, including no selection, saves
            // "online".
            if (sortBy.getCheckedRadioButtonId() == R.id.radioDistance) {
                filter.put("sort_by", "distance");
            } else {
                filter.put("sort_by", "online");
            }


            // Equal text means nothing changed, so the null return tells saveSettings to skip the
            // write.
            if(oldJson == null) {
                return filter;
            } else if(!oldJson.equals(filter.toString())) {
                return filter;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows the same merge-and-compare pattern as collectSearchSettings, but for the local
     * object. If the stored text fails to parse, the fresh object is used instead. Returns null
     * when has_pic already matches the stored value.
     */
    private JSONObject collectLocalSettings() {
        String oldJson = prefs.getString("search_settings_local", null);
        JSONObject filter = new JSONObject();
        if (oldJson != null) {
            try {
                filter = new JSONObject(oldJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            filter.put("has_pic", filterProfileImage.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (oldJson == null) {
            return filter;
        } else if (!oldJson.equals(filter.toString())) {
            return filter;
        }
        return null;
    }

    public void onFiltersChanged() {
    }

    /**
     * Keys are read in order, and a missing or mistyped one throws JSONException, which ends the
     * method; controls handled after that point keep their previous state. sort_by is read first,
     * so an object without it changes nothing. A bar that rejects its value with
     * IllegalArgumentException is skipped on its own, and the remaining fields still apply.
     * has_pic defaults to false.
     */
    public void applyFilters(JSONObject filters, JSONObject locals) {
        Log.d(TAG, "set remoteFilter: " + filters.toString());
        try {

            String sortBy = filters.getString("sort_by");
            if (sortBy.equals("distance")) {
                radioDistance.setChecked(true);
            } else {
                radioOnline.setChecked(true);
            }

            try {
                // getInt truncates a stored double. For example, 162.0 km shown in miles gives
                // Math.round(162 / 1.62) = 100 on the bar.
                int distanceKm = filters.getInt("citydistance");

                seekBarDistance.setSeekPinByValue(useMiles ? (float)Math.round(distanceKm / 1.62) : distanceKm);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            distanceFilter.setChecked(filters.getBoolean("citydistance_filter"));
            countryFilter.setChecked(filters.getBoolean("country_filter"));

            try {
                seekBarAge.setRangePinsByValue(filters.getInt("age_from"), filters.getInt("age_to"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            try {
                seekBarBodyheight.setRangePinsByValue(filters.getInt("bodyheight_from"), filters.getInt("bodyheight_to"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            ageFilter.setChecked(filters.getBoolean("age_filter"));
            ageMatch.setChecked(filters.getBoolean("age_match"));
            filterProfileImage.setChecked(locals.optBoolean("has_pic", false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both writes share one editor and one apply, so the prefs read at the end already return the
     * new values.
     */
    public void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject remoteSearchSettings = collectSearchSettings();
        if (remoteSearchSettings != null) {
            editor.putString("search_settings", remoteSearchSettings.toString());
            // Cleared whenever this object is rewritten.
            editor.putBoolean("search_settings_saved", false);
            Log.d(TAG, "update settings: " + remoteSearchSettings.toString());
        } else {
            Log.d(TAG, "update settings: no change");
        }

        JSONObject localSearchSettings = collectLocalSettings();
        if (localSearchSettings != null) {
            editor.putString("search_settings_local", localSearchSettings.toString());
            editor.putBoolean("search_settings_saved", false);
            Log.d(TAG, "update local settings: " + localSearchSettings.toString());
        } else {
            Log.d(TAG, "update local settings: no change");
        }
        editor.apply();

        Log.d(TAG, prefs.getString("search_settings_local", ""));
    }

    /**
     * Writes the remote defaults only if a remote filter was already stored; otherwise
     * remoteFilter is left untouched and only the local has_pic flag is reset. The default age
     * range uses the bar's current tick bounds, so it follows the range chosen in onCreateView.
     */
    public void resetSettings() {

        try {
            SharedPreferences.Editor editor = prefs.edit();

            String searchSettings = prefs.getString("search_settings", null);
            if (searchSettings != null) {
                remoteFilter.put("age_from", seekBarAge.getTickStart());
                remoteFilter.put("age_to", seekBarAge.getTickEnd());
                remoteFilter.put("age_filter", false);
                remoteFilter.put("age_match", false);

                // A default in kilometres; with miles, applyFilters shows it as Math.round(1000 /
                // 1.62) = 617.
                remoteFilter.put("citydistance", 1000);
                remoteFilter.put("citydistance_filter", false);
                remoteFilter.put("country_filter", false);

                // reset bodyheight seekbar
                remoteFilter.put("bodyheight_from", 100);
                remoteFilter.put("bodyheight_to", 250);

                remoteFilter.put("sort_by", "online");
                editor.putString("search_settings", remoteFilter.toString());
            }

            localFilter.put("has_pic", false);
            editor.putString("search_settings_local", localFilter.toString());
            editor.putBoolean("search_settings_saved", false);

            editor.apply();

            // Pushes the defaults back so the controls match what was just stored.
            applyFilters(remoteFilter, localFilter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before anything reads it; every save, reset and load uses this same preferences
        // file.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_settings, container, false);

        ButterKnife.bind(this, rootView);

        // adjust age range to the user's age
        User user = User.fromPreferences(getContext());
        // Maps the user's age to the bar's tick range, e.g. age 35 gives 20 to 60; with no stored
        // user the bar keeps its layout range. This must run before applyFilters so that stored
        // ages are placed against the adjusted range.
        if (user != null && user.getAge() < 18) {
            seekBarAge.setTickStart(0);
            seekBarAge.setTickEnd(17);
        } else if (user != null && user.getAge() < 30) {
            seekBarAge.setTickStart(18);
            seekBarAge.setTickEnd(50);
        } else if (user != null && user.getAge() < 40) {
            seekBarAge.setTickStart(20);
            seekBarAge.setTickEnd(60);
        } else if (user != null && user.getAge() < 50) {
            seekBarAge.setTickStart(25);
            seekBarAge.setTickEnd(70);
        } else if (user != null && user.getAge() >= 50) {
            seekBarAge.setTickStart(30);
            seekBarAge.setTickEnd(99);
        }
        // The listeners only update labels; values reach preferences when saveSettings runs from
        // onPause.
        seekBarAge.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {

                age.setText(leftPinValue + " - " + rightPinValue);
                onFiltersChanged();
            }
        });

        seekBarBodyheight.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {

                // Pin values arrive as strings and are parsed back to integers for formatting.
                bodyheight.setText(AppUtils.formatHeightCm(getActivity(), Integer.valueOf(leftPinValue)) + " - " +
                        AppUtils.formatHeightCm(getActivity(), Integer.valueOf(rightPinValue)));
                onFiltersChanged();
            }
        });

        // Read before the applyFilters call below, since that call converts stored kilometres
        // using it.
        useMiles = AppUtils.usesImperialUnits(getActivity());
        if(useMiles) {
            // In miles the bar ends at 617, which saveSettings stores as 617 × 1.62 = 999.54 km.
            seekBarDistance.setTickEnd(617);
        }

        seekBarDistance.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                distance.setText("< " + rightPinValue + (useMiles ? " miles" : " km"));
                onFiltersChanged();
            }
        });

        filterProfileImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                onFiltersChanged();
            }
        });

        countryFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                onFiltersChanged();
            }
        });

        ageMatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                onFiltersChanged();
            }
        });

        // Local settings are parsed first so that applyFilters gets both objects. A failure while
        // parsing either one or while applying them is logged, and the controls stay as the layout
        // and the earlier steps set them.
        String searchSettings = prefs.getString("search_settings", null);
        String localSearchSettings = prefs.getString("search_settings_local", null);

        if (localSearchSettings != null) {
            try {
                localFilter = new JSONObject(localSearchSettings);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (remoteFilter != null) {
            try {
                remoteFilter = new JSONObject(searchSettings);
                applyFilters(remoteFilter, localFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        initialized = true;
        return rootView;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onpause");
        // Runs on every pause, so leaving the screen saves whatever the controls hold.
        saveSettings();
        super.onPause();
    }
}
