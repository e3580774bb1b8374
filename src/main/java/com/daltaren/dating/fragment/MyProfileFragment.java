/*
 * Loads the user's profile fields and builds a form from them: free "about" text, a body-height
 * range bar, and one row per property. Each property row holds a spinner when the field is
 * single-choice, or one checkbox per option when it is multi-choice. Each row's content view is
 * tagged with its index in `fields`, which `save` uses to map widgets back to property ids and
 * option ids. Edits set `changed`; the flag is reset after loading and after a successful
 * `putProfilData` call. When `changed` is set, `save` posts the values, and in every path it
 * reports tab 0 to the listener only when nothing is pending.
 */
package com.daltaren.dating.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import com.appyvet.rangebar.RangeBar;
import com.daltaren.dating.MyProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.util.ApiRequest;
import com.daltaren.dating.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileFragment extends Fragment {
	private static final String TAG = MyProfileFragment.class.getSimpleName();
	
	private LinearLayout contentLayout;
	private LinearLayout progressLayout;
	private ScrollView mainContent;
	
	
	/**
	 * Holds the property definitions; a row's position here is the index stored on its content
	 * view.
	 */
	private JSONArray fields;
	/**
	 * Holds the current values keyed by `prop_id`: `option_id` for single-choice fields and
	 * `option_ids` for multi-choice fields.
	 */
	private JSONObject data;
	private JSONObject self;
	/**
	 * Holds the loaded "about" text; the text watcher marks a change only when the text differs
	 * from this.
	 */
	private String savedInfo;
	
	private EditText aboutEdit;
	private RangeBar bodyHeightBar;
	private TextView bodyHeightValue;
	
	private boolean changed = false;
	
	private void markChanged(){
		changed = true;
	}
	
	/**
	 * The `Runnable` runs when the request completes and always swaps the spinner for the content.
	 * On success it fills the form. `changed` is reset at the end because filling the range bar
	 * can fire its change listener.
	 */
	private void loadProfile() {
	
		progressLayout.setVisibility(View.VISIBLE);
		mainContent.setVisibility(View.INVISIBLE);
		
		final ApiRequest request = new ApiRequest();
		request.execute(getActivity(), "getProfileFields", null, true, null, null, new Runnable() {
			
			@Override
			public void run() {
				progressLayout.setVisibility(View.GONE);
				mainContent.setVisibility(View.VISIBLE);
					
				if(request.getBoolean("success")){
					final JSONObject response = request.getJsonObject("response");
					
					try {
						fields = response.getJSONArray("fields");
						data = response.getJSONObject("data");
						self = response.getJSONObject("self");
						
						// Set before `setText` so the watcher sees equal text and does not mark a
						// change.
						savedInfo = self.getString("info");
						
						aboutEdit.setText(self.getString("info"));
						aboutEdit.setSelection(aboutEdit.getText().length());
						
						int bodyheight = Integer.valueOf(self.getString("bodyheight"));
						bodyHeightValue.setText(AppUtils.formatHeightCm(getActivity(), bodyheight));
						
						try {
							// Throws `IllegalArgumentException` for a height outside the bar's
							// range. It is caught so the rest of the form still builds, and the
							// label already shows the loaded value.
							bodyHeightBar.setSeekPinByValue(bodyheight);
						}catch (IllegalArgumentException e){
							e.printStackTrace();
						}
						

						for(int i=0; i < fields.length(); i++){
							final JSONObject item = fields.getJSONObject(i);
							final String propId = item.getString("prop_id");
							
							JSONObject propValue = null;
							if(data.has(propId)){
								propValue = data.getJSONObject(propId);
							}
							
							LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View v = inflater.inflate(R.layout.row_myprofile, contentLayout, false);
							
							TextView label = v.findViewById(R.id.label);
							LinearLayout content = v.findViewById(R.id.content);
							
							label.setText(item.getString("prop"));
							
							// This index is what `save` reads back to find the row's field
							// definition.
							content.setTag(i);
							
							final JSONArray options = item.getJSONArray("options");
							
							// For a single-choice field, position 0 is the placeholder and option
							// j sits at j + 1. If the saved `option_id` matches `options[2]`,
							// `selected` becomes 3; with no saved value it stays 0.
							if(!item.getBoolean("multiselection")){
								
								ArrayList<String> optionsArray = new ArrayList<String>();
								
								int selected = 0;
								
								optionsArray.add(getString(R.string.pleaseSelect));
								
								for(int j=0; j < options.length(); j++){
									optionsArray.add(options.getJSONObject(j).getString("opt"));
									
									if(propValue != null && options.getJSONObject(j).getString("opt_id").equals(propValue.getString("option_id"))){
										selected = j + 1;
									}
								}
								
								
								final Spinner spinner = new Spinner(getActivity());
								spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
								
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										getActivity(), 
										Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? R.layout.row_spinner : android.R.layout.simple_spinner_dropdown_item, 
										optionsArray
								);
								
								if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) adapter.setDropDownViewResource(R.layout.row_spinner);
								
								
								spinner.setAdapter(adapter);
								
								spinner.setSelection(selected);
								
								// Listener is attached after the initial selection so it does not count as a change
								spinner.post(new Runnable() {
						           public void run() {
						        	   spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
											
											@Override
											public void onNothingSelected(AdapterView<?> parent) {
											}
											
											@Override
											public void onItemSelected(AdapterView<?> parent, View view,
													int position, long id) {
													markChanged();
											}
										});
						            }     
						        });
								
								
								content.addView(spinner);
								
							}else{
								// Checkboxes are added in option order and nothing else goes into
								// `content`, so checkbox index j matches `options[j]` in `save`.
								for(int j=0; j < options.length(); j++){
									CheckBox box = new CheckBox(getActivity());
									final String optId = options.getJSONObject(j).getString("opt_id");
									box.setText(options.getJSONObject(j).getString("opt"));
									box.setTag(optId);
									
									if(propValue != null){
										JSONArray checked = propValue.getJSONArray("option_ids");
										
										for(int k=0; k < checked.length(); k++){
											if(checked.get(k).equals(optId)){
												box.setChecked(true);
											}
										}
									}
									
									box.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											markChanged();
										}
									});
									
									content.addView(box);
								}
							}
							
							
							contentLayout.addView(v);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					AppUtils.showToastResId(getActivity(), R.string.apiCallError);
				}
				
				changed = false;
			}
		});
		
	
	}
	
	/**
	 * Strips whitespace, `|` and `-`, then looks for five or more digits in a row, or an `@`. For
	 * example, "12 34-5" becomes "12345" and is rejected, while "1234" passes.
	 */
	private boolean isAboutValid(){
		final String input = aboutEdit.getText().toString().replaceAll("[\\s|-]+", "");
		
		// Reject texts containing long digit runs or an @
		Pattern patt = Pattern.compile("[0-9]{5,99}|@");
		Matcher m = patt.matcher(input);

		return !m.find();
	}
	
	/**
	 * Reports tab 0 at once if nothing changed. Otherwise it builds form parameters: `about` only
	 * when valid (invalid text is left out while the rest is still sent), `bodyheight` from the
	 * right pin, and `prop_<id>` for each row that has a value.
	 */
	public void save(final MyProfileActivity.OnFinishListener listener){
		if(!changed){
			Log.d(TAG, "No changes. Close.");
			listener.onTabSaved(0);
		}else{
			String about = aboutEdit.getText().toString();
			HashMap<String, String> map = new HashMap<String, String>();
			
			if(isAboutValid()){
				map.put("about", about);
			}
			
			map.put("bodyheight", String.valueOf(bodyHeightBar.getRightPinValue()));
			
			try {
				int i = 0;
				while(i < contentLayout.getChildCount()){
					if(contentLayout.getChildAt(i) instanceof LinearLayout){
						LinearLayout row = (LinearLayout) contentLayout.getChildAt(i);
						LinearLayout content = row.findViewById(R.id.content);
						int propIndex = Integer.parseInt(content.getTag().toString());
						
						JSONObject propItem = fields.getJSONObject(propIndex);
						String propId = propItem.getString("prop_id");
						String value = "";
						
						for(int j=0; j < content.getChildCount(); j++){
							if(content.getChildAt(j) instanceof Spinner){
								Spinner spinner = (Spinner) content.getChildAt(j);
								// `ArrayAdapter` uses the position as the item id, so this is the
								// spinner position. Position 0 is the placeholder and sends
								// nothing; position 3 maps to `options[2]`.
								int selected = (int) spinner.getSelectedItemId();
								if(selected > 0){
									JSONArray opts = propItem.getJSONArray("options");
									value = opts.getJSONObject(selected - 1).getString("opt_id");
								}
							}else if(content.getChildAt(j) instanceof CheckBox){
								CheckBox box = (CheckBox) content.getChildAt(j);
								if(box.isChecked()){
									// Checked option ids are joined with a trailing comma, for
									// example "4,9,".
									value += propItem.getJSONArray("options").getJSONObject(j).getString("opt_id") + ",";
								}
							}
						}
						
						// Properties with no choice are not sent at all.
						if(!value.equals("")) map.put("prop_" + propId, value);
					}
					
					i++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			final ApiRequest request = new ApiRequest();
			// On success it clears `changed` and reports tab 0. On failure it shows a toast and
			// keeps `changed`, so the form stays marked as edited.
			request.execute(getActivity(), "putProfilData", map, true, null, null, new Runnable() {
				
				@Override
				public void run() {
					if(request.getBoolean("success")){
						changed = false;
						listener.onTabSaved(0);
					}else{
						AppUtils.showToast(getActivity(), getString(R.string.apiCallError));
					}
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_myprofile, container, false);
		
		contentLayout = view.findViewById(R.id.content);
		progressLayout = view.findViewById(R.id.progress);
		mainContent = view.findViewById(R.id.mainContent);
		
		aboutEdit = view.findViewById(R.id.about);
		bodyHeightBar = view.findViewById(R.id.bodyheight);
		bodyHeightValue = view.findViewById(R.id.bodyheightValue);
		
		
		aboutEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				//Only in change
				if(savedInfo != null && !savedInfo.equals(s.toString())){
					markChanged();
				}
				
				// The error updates live on every keystroke, using the same rule `save` applies.
				aboutEdit.setError(isAboutValid() ? null : getString(R.string.infoTextInvalid));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// 170 is shown until the loaded height replaces it.
		bodyHeightValue.setText(AppUtils.formatHeightCm(getActivity(), 170));
		
		// Fires on programmatic pin moves as well as user drags, which is why `loadProfile` resets
		// `changed` afterwards.
		bodyHeightBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			
			@Override
			public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
					String leftPinValue, String rightPinValue) {
				bodyHeightValue.setText(AppUtils.formatHeightCm(getActivity(), Integer.valueOf(rightPinValue)));
				markChanged();
			}
		});
		
		// Called after every view is bound, since its callback fills those views.
		loadProfile();
		
		return view;
	}
}
