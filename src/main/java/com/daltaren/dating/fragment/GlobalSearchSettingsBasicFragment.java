/*
 * Edits the global search filters: an on/off switch, a profile-picture check, an age range and
 * chip lists of countries and languages. onCreate fetches the default SharedPreferences.
 * onCreateView binds the views, fills the country list from ISO codes and sets the age ticks from
 * the stored user's age. When search_settings exist, it also builds the language list and restores
 * the last choices through restoreSettings. Each autocomplete field has an AutocompleteAdapter
 * that keeps chosen items out of its dropdown, and addChip turns a pick into a removable chip.
 * onPause saves the choices as JSON through saveSettings.
 */
package com.daltaren.dating.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Switch;
import android.widget.TextView;

import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v4.app.Fragment;

import butterknife.ButterKnife;

import com.appyvet.rangebar.RangeBar;
import com.daltaren.dating.R;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.Preferences;
import com.google.android.flexbox.FlexboxLayout;
import android.support.design.chip.Chip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSearchSettingsBasicFragment extends Fragment {

	private static final String TAG = GlobalSearchSettingsBasicFragment.class.getSimpleName();

	/**
	 * These fields are package-private and are assigned by
	 * GlobalSearchSettingsBasicFragment_ViewBinding during ButterKnife.bind, so they are null
	 * until onCreateView runs.
	 */
	FlexboxLayout countryChipArea;
	AppCompatAutoCompleteTextView countryAutocomplete;
	FlexboxLayout languageChipArea;
	AppCompatAutoCompleteTextView languageAutocomplete;
	TextView age;
	RangeBar seekBarAge;
	CheckBox filterProfileImage;
	ViewGroup settingsView;
	Switch globalSearchEnabled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_global_search_settings, container, false);
		ButterKnife.bind(this, view);

        boolean enabled = Preferences.getPreferences(requireContext()).getBoolean("global_search_enabled", false);

		// The listener is registered before setChecked, so restoring a checked state also sets the
		// on/off text.
		globalSearchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

				globalSearchEnabled.setText(isChecked?getString(R.string.on):getString(R.string.off));
				settingsView.setVisibility(isChecked?View.VISIBLE:View.GONE);
			}
		});

		globalSearchEnabled.setChecked(enabled);
		// setChecked calls the listener only when the state changes, so visibility is also set
		// here for the case where the switch stays unchecked.
		settingsView.setVisibility(enabled?View.VISIBLE:View.GONE);

		// Filtering starts from the first typed character, and the click listener opens the full
		// list even with an empty field.
		countryAutocomplete.setThreshold(1);

		countryAutocomplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countryAutocomplete.showDropDown();
			}
		});

		countryAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


				countryAutocomplete.setText("");

				AutocompleteAdapter adapter = (AutocompleteAdapter)countryAutocomplete.getAdapter();
				// position indexes visibleItems, the same list the dropdown reads through getItem.
				AutocompleteItem autocompleteItem = adapter.getVisibleItem(position);

				addChip(autocompleteItem, countryChipArea, adapter);
			}
		});

		// Codes are two-letter ISO 3166 country codes and labels are display names, so saved
		// settings hold codes while chips and the dropdown show names.
		String countries[] = Locale.getISOCountries();
		ArrayList<AutocompleteItem> autocompleteModels = new ArrayList<>();
		for (String country : countries) {
			Locale locale = new Locale(AppUtils.getLocale(requireContext()).getLanguage(), country);
			autocompleteModels.add(new AutocompleteItem(country, locale.getDisplayCountry()));
		}

		countryAutocomplete.setAdapter(new AutocompleteAdapter(requireContext(), autocompleteModels));


		languageAutocomplete.setThreshold(1);

		languageAutocomplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				languageAutocomplete.showDropDown();
			}
		});

		languageAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				languageAutocomplete.setText("");

				AutocompleteAdapter adapter = (AutocompleteAdapter)languageAutocomplete.getAdapter();
				AutocompleteItem autocompleteItem = adapter.getVisibleItem(position);

				addChip(autocompleteItem, languageChipArea, adapter);
			}
		});


        // The age tick range follows the user's age band. For example, age 35 fails the <30 test
        // and passes <40, giving ticks 20 to 60. With no stored user the layout's ticks stay.
        User userProfile = User.fromPreferences(getContext());

		if(userProfile != null) {
			if(userProfile.getAge()<18) {
				seekBarAge.setTickStart(0);
				seekBarAge.setTickEnd(17);
			} else if(userProfile.getAge()<30) {
				seekBarAge.setTickStart(18);
				seekBarAge.setTickEnd(50);
			} else if(userProfile.getAge()<40) {
				seekBarAge.setTickStart(20);
				seekBarAge.setTickEnd(60);
			} else if(userProfile.getAge()<50) {
				seekBarAge.setTickStart(25);
				seekBarAge.setTickEnd(70);
			} else if(userProfile.getAge()>=50) {
				seekBarAge.setTickStart(30);
				seekBarAge.setTickEnd(99);
			}
		}

		seekBarAge.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			@Override
			public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
				// Keeps the label in step with the pins; for example, pins 25 and 40 show "25 -
				// 40".
				age.setText(String.format("%s - %s", leftPinValue, rightPinValue));
			}
		});


		JSONObject settings = Preferences.getJsonObject(requireContext(), "search_settings");
		JSONObject globalSearchSettings = Preferences.getJsonObject(requireContext(), "global_search_settings");

		// Without stored search_settings, restoreSettings is skipped, so the language field gets
		// no adapter and no saved choices come back.
		if(settings != null) {
			restoreSettings(settings, globalSearchSettings);
		}

		return view;
	}

	@Override
	public void onPause() {

		saveSettings();
		super.onPause();
	}

	/**
	 * Builds the JSON saved under global_search_settings: has_pic, the pin labels parsed as
	 * age_from and age_to, and the selected country and language codes in the order they were
	 * chipped. If an adapter was never set, the cast yields null and the caught
	 * NullPointerException makes this return null.
	 */
	private JSONObject buildSettings()
    {

        JSONObject settings = new JSONObject();
        try {
            settings.put("has_pic", filterProfileImage.isChecked());
            settings.put("age_from", Integer.valueOf(seekBarAge.getLeftPinValue()));
            settings.put("age_to", Integer.valueOf(seekBarAge.getRightPinValue()));


            JSONArray countries = new JSONArray();
			for (AutocompleteItem countryItem : ((AutocompleteAdapter) countryAutocomplete.getAdapter()).getSelectedItems()) {
				countries.put(countryItem.code);
			}

			settings.put("countries", countries);
            JSONArray languagesArray = new JSONArray();

            for (AutocompleteItem languageItem : ((AutocompleteAdapter) languageAutocomplete.getAdapter()).getSelectedItems()) {
            	languagesArray.put(languageItem.code);
            }

			settings.put("languages", languagesArray);


            return settings;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		return null;

    }

	public void saveSettings() {
		// The editor is applied even when buildSettings returns null, in which case nothing is
		// written.
		SharedPreferences.Editor editor = preferences.edit();

		JSONObject settings = buildSettings();
		if(settings != null) {

			if(globalSearchEnabled.isChecked()) {
				editor.putInt("search_type", 2);
			} else {
				editor.putInt("search_type", 1);
			}

			editor.putString("global_search_settings", settings.toString());
			//update status if it's really changed after save
			if(preferences.getBoolean("global_search_enabled", false) != globalSearchEnabled.isChecked()) {
				editor.putBoolean("search_settings_saved", false);
			}
			editor.putBoolean("global_search_enabled", globalSearchEnabled.isChecked());
		}

		editor.apply();
	}

	private SharedPreferences preferences;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView and onPause, so saveSettings finds this field set.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        super.onCreate(savedInstanceState);
    }

	/**
	 * Moves a picked item from the adapter's visible list to its selected list behind a closable
	 * chip. refreshVisibleItems first resets the visible list to the source minus the selected
	 * items, dropping any typed filter. selectItem then removes the pick, and sortItems restores
	 * alphabetical order.
	 */
	private void addChip(final AutocompleteItem autocompleteItem, final FlexboxLayout chipArea, final AutocompleteAdapter adapter) {

		Chip newChip = new Chip(requireContext());
		newChip.setText(autocompleteItem.label);
		newChip.setCloseIconVisible(true);
		newChip.setTag(autocompleteItem);
		newChip.setOnCloseIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing reverses the move and resorts, so the item lands back in its
				// alphabetical place.
				chipArea.removeView(view);
				adapter.unselectItem((AutocompleteItem) view.getTag());
				adapter.sortItems();
			}
		});

		// Margins
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int margin = 12;
		params.setMargins(0, 0, margin, margin);
		newChip.setLayoutParams(params);

		// Inserting before the area's last child keeps that child at the end. In an empty area the
		// index is -1, which addView treats as append.
		chipArea.addView(newChip, chipArea.getChildCount() - 1);

		adapter.refreshVisibleItems();
		adapter.selectItem(autocompleteItem);
		adapter.sortItems();
	}

	/**
	 * Items are equal when their codes match, so remove, removeAll and contains find items by
	 * code. An item with a null code equals only itself.
	 */
	private class AutocompleteItem {

		AutocompleteItem(String code, String label) {
			this.code = code;
			this.label = label;
		}

		public String code;
		public String label;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if(o instanceof AutocompleteItem && this.code != null) {
				return code.equals(((AutocompleteItem) o).code);
			}

			return false;
			}

			@Override
			public String toString() {
				// The row layout displays this label.
				return label;
			}
	};


	/**
	 * Holds three lists. sourceItems is the full list passed in, selectedItems holds the chipped
	 * items, and visibleItems is what the dropdown shows: the source minus the selected items,
	 * optionally narrowed by the typed prefix. getCount and getItem read visibleItems, so
	 * ArrayAdapter's own storage stays empty.
	 */
	private class AutocompleteAdapter extends ArrayAdapter<AutocompleteItem> {
		private ArrayList<AutocompleteItem> visibleItems = new ArrayList<>();
		private ArrayList<AutocompleteItem> sourceItems;
		private ArrayList<AutocompleteItem> selectedItems = new ArrayList<>();

		private AutocompleteAdapter(Context context,
									ArrayList<AutocompleteItem> autocompleteItems) {
			super(context, R.layout.row_spinner);

			this.sourceItems = autocompleteItems;

			refreshVisibleItems();
			sortItems();
			notifyDataSetChanged();

		}

		private void sortItems() {
			Collections.sort(visibleItems, new Comparator<AutocompleteItem>() {
				@Override
				public int compare(AutocompleteItem o1, AutocompleteItem o2) {
					return String.CASE_INSENSITIVE_ORDER.compare(o1.label, o2.label);
				}
			});
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return visibleItems.size();
		}

		@Override
		public AutocompleteItem getItem(int position) {
			return visibleItems.get(position);
		}

		private void unselectItem(AutocompleteItem item) {
			selectedItems.remove(item);
			visibleItems.add(item);
			notifyDataSetChanged();
		}

		private void selectItem(AutocompleteItem item) {
			visibleItems.remove(item);
			selectedItems.add(item);
			notifyDataSetChanged();
		}

		public AutocompleteItem getVisibleItem(int position) {
			return visibleItems.get(position);
		}

		/**
		 * Searches only visibleItems, so an already chipped code returns null and a duplicate
		 * saved code yields a single chip.
		 */
		public AutocompleteItem findByCode(String code) {

			for (AutocompleteItem item : visibleItems) {
				if(item.code.equals(code)) {
					return item;
				}
			}

			return null;
		}

		public void refreshVisibleItems() {
			visibleItems.clear();
			visibleItems.addAll(sourceItems);
			visibleItems.removeAll(selectedItems);

			notifyDataSetChanged();
		}

		@Override
		public Filter getFilter() {
			return new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					if (constraint != null) {

						ArrayList<AutocompleteItem> autocompleteModels = new ArrayList<>();
						for (AutocompleteItem item : sourceItems) {

							if (!selectedItems.contains(item) && item.label.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
								autocompleteModels.add(item);
							}
						}

						filterResults.values = autocompleteModels;
						filterResults.count = autocompleteModels.size();
					}

					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					ArrayList<AutocompleteItem> values = (ArrayList) results.values;
					visibleItems.clear();

					if (values != null) {
						visibleItems.addAll(values);
					} else {
						visibleItems.addAll(sourceItems);
					}

					visibleItems.removeAll(selectedItems);
					sortItems();
				}

				@Override
				public String convertResultToString(Object resultValue) {
					return ((AutocompleteItem) resultValue).label;
				}
			};
		}

		public ArrayList<AutocompleteItem> getSelectedItems() {
			return selectedItems;
		}
	}

	/**
	 * Builds the language adapter from settings, then restores the saved choices from
	 * lastSettings. Languages are the options of the available entry whose prop_id is 6, with
	 * opt_id as the code and opt as the label, except the option with opt_id 37. A JSON or
	 * number-format error ends the scan but keeps the options already gathered.
	 */
	public void restoreSettings(JSONObject settings, JSONObject lastSettings) {

		ArrayList<AutocompleteItem> languageAutocompleteItems = new ArrayList<>();
		JSONArray available;
		try {
			available = settings.getJSONArray("available");
			for (int i = 0; i < available.length(); i++) {
				// property 6 holds the language options
				if (Integer.valueOf(available.getJSONObject(i).getString("prop_id")) == 6) {
					JSONArray languages = available.getJSONObject(i).getJSONArray("options");
					for (int j = 0; j < languages.length(); j++) {
						if (37 != Integer.valueOf(languages.getJSONObject(j).getString("opt_id"))) {
							languageAutocompleteItems.add(new AutocompleteItem(languages.getJSONObject(j).getString("opt_id"), languages.getJSONObject(j).getString("opt")));
						}
					}
				}
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}

		languageAutocomplete.setAdapter(new AutocompleteAdapter(requireContext(), languageAutocompleteItems));

		// With no saved global settings, no chips are added and the age pins keep their layout
		// values.
		if(lastSettings != null) {
            try {
                if(lastSettings.has("countries")) {
                    JSONArray countries = lastSettings.getJSONArray("countries");

                    for (int i = 0; i < countries.length(); i++) {

						AutocompleteAdapter adapter = ((AutocompleteAdapter)countryAutocomplete.getAdapter());
						// Saved codes no longer offered by the adapter are skipped.
						AutocompleteItem countryItem = adapter.findByCode(countries.getString(i));

                        if(countryItem != null) {

                            addChip(countryItem, countryChipArea, adapter);
                        }
                    }
                }

				if(lastSettings.has("languages")) {
					JSONArray languages = lastSettings.getJSONArray("languages");

					for (int i = 0; i < languages.length(); i++) {

						AutocompleteAdapter adapter = ((AutocompleteAdapter)languageAutocomplete.getAdapter());
						AutocompleteItem languageItem = adapter.findByCode(languages.getString(i));

						if(languageItem != null) {

							addChip(languageItem, languageChipArea, adapter);
						}
					}
				}
				try {
                    // Saved ages take precedence over those in search_settings. An
                    // IllegalArgumentException from placing the pins is logged, and restoring
                    // carries on.
                    if(lastSettings.has("age_from")) {
                        seekBarAge.setRangePinsByValue(
                                        lastSettings.getInt("age_from"),
                                        lastSettings.getInt("age_to")
                                );
                    } else {
                        seekBarAge.setRangePinsByValue(
                                        settings.getInt("age_from"),
                                        settings.getInt("age_to")
                                );
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
			// This runs even after a JSONException above cuts the block short, and it defaults to
			// unchecked.
			filterProfileImage.setChecked(lastSettings.optBoolean("has_pic", false));
		}
	}

}
