/*
 * Lets the user choose extra search filters and keeps them in shared preferences under
 * "search_settings". That JSON holds "available", a list of filters each with "prop", "prop_id"
 * and "options" (each with "opt" and "opt_id"), and "enabled", which maps a prop_id to an array of
 * chosen opt_id strings. onCreate loads both, and onActivityCreated draws one tag row per enabled
 * filter through refreshFilters. The add button and tag taps open dialogs that edit enabledFilters
 * and redraw, and onPause writes "enabled" back. Every edit goes through enabledFilters, and
 * refreshFilters rebuilds all rows from it.
 */
package com.daltaren.dating.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltaren.dating.R;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.OnTagDeleteListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSettingsExtendedFragment extends Fragment {

    private static final String TAG = SearchSettingsExtendedFragment.class.getSimpleName();

    /**
     * The empty defaults stay in use when nothing is stored or the stored JSON cannot be read.
     */
    private JSONObject enabledFilters = new JSONObject();
    private JSONArray availableFilters = new JSONArray();
    private SharedPreferences preferences;
    /**
     * Kept in a field because the OK handler reads the checked positions from this dialog's list
     * view.
     */
    private AlertDialog dialog;

    public static SearchSettingsExtendedFragment newInstance() {
        return new SearchSettingsExtendedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // load existing settings
        String settings = preferences.getString("search_settings", null);
        if (settings != null) {
            try {
                JSONObject jsonObject = new JSONObject(settings);
                // If "available" parses but "enabled" is missing, availableFilters is already
                // replaced while enabledFilters keeps its empty default.
                availableFilters = jsonObject.getJSONArray("available");
                enabledFilters = jsonObject.getJSONObject("enabled");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Rows are built here rather than in onCreate because refreshFilters needs getView(),
        // which is null until onCreateView has returned.
        refreshFilters();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // read the layout file
        View v = inflater.inflate(R.layout.fragment_search_settings_extended, container, false);

        // add filter event handler
        v.findViewById(R.id.addFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFilterDialog();
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writing on pause keeps every edit made on this screen, including tag deletions.
        saveSettings();
    }

    /**
     * Empty hook run at the end of each refreshFilters; a subclass can override it to react to
     * redrawn filters.
     */
    public void onFiltersRefreshed() {
    }

    /**
     * Lists every available filter by its "prop" name. Picking one opens that filter's options
     * dialog, using the picked index as its position in availableFilters.
     */
    public void showAddFilterDialog() {
        try {
            CharSequence[] optionsFilters = new CharSequence[availableFilters.length()];
            for (int i = 0; i < availableFilters.length(); ++i) {
                optionsFilters[i] = availableFilters.getJSONObject(i).getString("prop");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.addFilter);
            builder.setItems(optionsFilters, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    showFilterOptionsDialog(position);
                    // Closes the list dialog after the options dialog has already been shown.
                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.create().show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a multi-choice dialog for the filter at itemPos, with options pre-checked from its
     * enabled ids. OK replaces the stored array with the checked opt_ids, or removes the key when
     * none are checked, then redraws all rows.
     */
    public void showFilterOptionsDialog(final int itemPos) {
        try {
            final JSONArray options = availableFilters.getJSONObject(itemPos).getJSONArray("options");
            final String title = availableFilters.getJSONObject(itemPos).getString("prop");
            final String propId = availableFilters.getJSONObject(itemPos).getString("prop_id");

            CharSequence[] optionsText = new CharSequence[options.length()];
            boolean[] optionsSelected = new boolean[options.length()];
            for (int i = 0; i < options.length(); ++i) {
                optionsText[i] = options.getJSONObject(i).getString("opt");

                // Ids are compared as strings, so a stored "7" checks the option whose opt_id is
                // "7".
                JSONArray enabledItems = enabledFilters.optJSONArray(propId);
                String currentOptId = options.getJSONObject(i).getString("opt_id");
                if (enabledItems != null) {
                    for (int j = 0; j < enabledItems.length(); ++j) {
                        String enabledOptId = enabledItems.getString(j);
                        if (enabledOptId.equals(currentOptId)) {
                            optionsSelected[i] = true;
                        }
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            // No listener is needed; the dialog's list keeps the check states, which the OK
            // handler reads back.
            builder.setMultiChoiceItems(optionsText, optionsSelected, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // The returned array can hold positions mapped to false, so each value is
                        // tested below instead of relying on the key alone.
                        SparseBooleanArray selected = dialog.getListView().getCheckedItemPositions();
                        JSONArray selectedOptions = new JSONArray();

                        for (int pos = 0; pos < selected.size(); ++pos) {
                            String currentOptId = options.getJSONObject(selected.keyAt(pos)).getString("opt_id");

                            if (selected.get(selected.keyAt(pos))) {
                                selectedOptions.put(currentOptId);
                            }
                        }

                        // An empty selection deletes the key, so refreshFilters draws no row for
                        // this filter.
                        if (selectedOptions.length() > 0) {
                            enabledFilters.put(propId, selectedOptions);
                        } else {
                            enabledFilters.remove(propId);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    refreshFilters();

                    dialogInterface.cancel();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            // Stored in the field before show() so the OK handler can reach its list view.
            dialog = builder.create();
            dialog.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one row for the filter at itemPos: its "prop" name as the label and one deletable tag
     * per entry in options, keyed by numeric opt_id. Deleting a tag drops that id from
     * enabledFilters and removes the row once the last tag is gone. Tapping a tag reopens the
     * options dialog.
     */
    public void addFilterRow(final int itemPos, SparseArray<String> options) {
        final String content = availableFilters.optJSONObject(itemPos).optString("prop");
        final String propId = availableFilters.optJSONObject(itemPos).optString("prop_id");

        LinearLayout root = getView().findViewById(R.id.content);
        LinearLayout row = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.row_search_settings_extended, root, false);
        ((TextView) row.findViewById(R.id.label)).setText(content);
        final TagView tagView = row.findViewById(R.id.tagview);

        tagView.setOnTagDeleteListener(new OnTagDeleteListener() {
            @Override
            public void onTagDeleted(Tag tag, int position) {
                try {
                    // tag.id is set from the option key below, so converting it back to a string
                    // matches the stored id. For example, 7 becomes "7".
                    String itemId = String.valueOf(tag.id);

                    JSONArray updatedItems = new JSONArray();
                    JSONArray enabledItems = enabledFilters.getJSONArray(propId);
                    for (int i = 0; i < enabledItems.length(); ++i) {
                        if (!enabledItems.getString(i).equals(itemId)) {
                            updatedItems.put(enabledItems.getString(i));
                        }
                    }

                    if (updatedItems.length() > 0) {
                        enabledFilters.put(propId, updatedItems);
                    } else {
                        enabledFilters.remove(propId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // remove the whole section if no more tags
                if (tagView.getTags().size() == 0) {
                    root.removeView(row);
                }
            }
        });

        tagView.setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onTagClick(Tag tag, int position) {
                showFilterOptionsDialog(itemPos);
            }
        });

        for (int i = 0; i < options.size(); ++i) {
            Tag item = new Tag(options.get(options.keyAt(i)));
            // The numeric opt_id becomes the tag id, which the delete handler turns back into a
            // string.
            item.id = options.keyAt(i);
            item.tagTextColor = getResources().getColor(R.color.white);
            item.layoutColor = getResources().getColor(R.color.col);
            item.layoutColorPress = getResources().getColor(R.color.colLightHighlight);
            item.radius = 10f;
            item.tagTextSize = 14f;
            item.layoutBorderSize = 0f;

            item.isDeletable = true;
            tagView.addTag(item);
        }

        // Rows appear in availableFilters order because refreshFilters calls this in that order.
        root.addView(row);
    }

    /**
     * Clears the content container, then adds a row for each available filter that has an enabled
     * entry. Each row holds the filter's enabled options as opt_id to opt text. Enabled ids that
     * match no available option are left out.
     */
    public void refreshFilters() {
        // Before the view exists there is nothing to draw into; the state stays in enabledFilters.
        if (getView() == null) {
            return;
        }

        // remove extended props from layout
        LinearLayout root = getView().findViewById(R.id.content);
        root.removeAllViews();

        // enable filters with options
        try {
            Log.d(TAG, enabledFilters.toString());

            for (int i = 0; i < availableFilters.length(); ++i) {
                String propId = availableFilters.getJSONObject(i).getString("prop_id");

                if (enabledFilters.has(propId)) {
                    SparseArray<String> options = new SparseArray<>();
                    JSONArray enabledArray = enabledFilters.getJSONArray(propId);
                    JSONArray availableOptions = availableFilters.getJSONObject(i).getJSONArray("options");

                    // Tags follow the order of the available options, not the order of selection.
                    // For example, enabled ["5","2"] with options 2 and 5 shows 2 and then 5.
                    for (int j = 0; j < availableOptions.length(); ++j) {
                        String currentAvailable = availableOptions.getJSONObject(j).getString("opt_id");

                        for (int k = 0; k < enabledArray.length(); ++k) {
                            String enabledOptId = enabledArray.getString(k);
                            if (enabledOptId.equals(currentAvailable)) {
                                // opt_id values are expected to be integer strings, because they
                                // become the SparseArray keys.
                                options.append(Integer.valueOf(availableOptions.getJSONObject(j).getString("opt_id")),
                                        availableOptions.getJSONObject(j).getString("opt"));
                            }
                        }
                    }

                    addFilterRow(i, options);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        onFiltersRefreshed();
    }

    /**
     * Merges enabledFilters into the stored settings object, keeping "available" and any other
     * keys. It writes only when the resulting string differs from what is stored, and then also
     * sets "search_settings_saved" to false.
     */
    public void saveSettings() {
        JSONObject jsonObject;

        // load existing settings
        try {
            // A missing or unreadable stored string ends in the catch, which starts from an empty
            // object.
            jsonObject = new JSONObject(preferences.getString("search_settings", null));
        } catch (Exception e) {
            jsonObject = new JSONObject();
            e.printStackTrace();
        }

        // save extended filters
        try {
            jsonObject.put("enabled", enabledFilters);
            String newSettings = jsonObject.toString();

            // update shared preferences if there is any new
            if (!preferences.getString("search_settings", "").equals(newSettings)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("search_settings", newSettings);
                // Reset to false whenever the stored settings change.
                editor.putBoolean("search_settings_saved", false);
                editor.apply();
            }

            Log.d(TAG, "update extended settings (new): " + jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every enabled filter, stores that at once and redraws the now empty list; the
     * available filters are kept.
     */
    public void resetFilters() {
        enabledFilters = new JSONObject();
        saveSettings();
        refreshFilters();
    }

}
