/*
 * Fetches the interest sections from the server, builds one row per section with a tag view and an
 * add button, and posts the chosen interest ids back on save. All rows share one selection,
 * `selectedInterests`, whose keys are interest ids as strings; its size, measured against
 * `maxInterests`, drives the counter text and whether every add button is shown. The flow runs
 * from `onCreateView` to `loadInterests` to `buildSections`, then to `addTags` and
 * `updateCounter`. The picker dialog and tag deletion feed back into the same selection and set
 * `changed`, which `save` checks before sending anything.
 */
package com.daltaren.dating.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltaren.dating.MyProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.ApiClient.ResponseCallback;
import com.daltaren.dating.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.kaede.tagview.OnTagDeleteListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInterestsFragment extends Fragment {
	private static final String TAG = MyInterestsFragment.class.getSimpleName();
	
	private LinearLayout progressLayout;
	private ScrollView mainContent;
	private TextView descText;
	
	private LinearLayout interestsLayout;
	private TextView counterText;
	
	private AlertDialog dialog;
	
	/**
	 * Comes from `interests_max` in the server response. It stays 0 until `buildSections` runs, so
	 * the remaining count is not above zero before the load.
	 */
	private int maxInterests = 0;
	/**
	 * Only the key set matters: `length()` is the number of selected interests across all
	 * sections, and `save` sends the keys. The values differ by source: a `property` string from
	 * the server, or the interest label from the picker.
	 */
	private JSONObject selectedInterests = new JSONObject();
	/**
	 * Set by any deletion or picker OK, and cleared only after a successful `putInterestsData`
	 * call.
	 */
	private boolean changed = false;
	
	/**
	 * Holds one add button per section. It is cleared and refilled in `buildSections`, and
	 * `updateCounter` shows or hides all of them together.
	 */
	private List<Button> addButtons = new ArrayList<Button>();
	
	
	private void markChanged(){
		changed = true;
		Log.d(TAG, "changed") ;
	}
	
	/**
	 * Shows the spinner and hides the content until `onFinish`, which restores them whatever the
	 * outcome. Only a JSON object response builds the sections; a failure leaves the content
	 * empty.
	 */
	private void loadInterests() {
		progressLayout.setVisibility(View.VISIBLE);
		mainContent.setVisibility(View.INVISIBLE);
		
		new ApiClient(getActivity()).sendRequest("getInterestFields", null, true, null, new ResponseCallback() {
			
			@Override
			public void onSuccessArray(JSONArray array) {}

			@Override
			public void onSuccess(JSONObject object) {
				buildSections(object);
			}

			@Override
			public void onFailure(Object response, Exception e, String message) {
				
			}

			@Override
			public void onFinish() {
				progressLayout.setVisibility(View.GONE);
				mainContent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onCancel() {
				
			}
		});
	}
	
	/**
	 * Reports tab index 2 to the listener right away when nothing changed. Otherwise it joins the
	 * selected ids with a trailing comma: keys "5" and "12" give "5,12," in the key order of
	 * `JSONObject`. The listener is called only on success. On failure a toast is shown and
	 * `changed` stays true, so a later save tries again.
	 */
	public void save(final MyProfileActivity.OnFinishListener listener){
		if(!changed){
			Log.d(TAG, "no change");
			listener.onTabSaved(2);
			return;
		}else{
			Log.d(TAG, selectedInterests.toString());
			
			HashMap<String, String> parameter = new HashMap<String, String>();
			
			String interests = "";
			Iterator<String> iter = selectedInterests.keys();
			while(iter.hasNext()){
				// `parseInt` throws `NumberFormatException` for a non-numeric key; keys come from
				// server ids.
				int id = Integer.parseInt(iter.next());
				
				// Ids of zero or below are left out of the list.
				if(id > 0){
					interests += id + ",";
				}
			}
			
			parameter.put("interests", interests);
			
			Log.d(TAG, interests);
			
			new ApiClient(getActivity()).sendRequest("putInterestsData", parameter, true, null, new ResponseCallback() {

				@Override
				public void onSuccessArray(JSONArray array) {}
				
				@Override
				public void onSuccess(JSONObject object) {
					changed = false;
					listener.onTabSaved(2);
				}

				@Override
				public void onFailure(Object response, Exception e, String message) {
					AppUtils.showToast(getActivity(), getString(R.string.apiCallError));
				}

				@Override
				public void onFinish() {
					progressLayout.setVisibility(View.GONE);
					mainContent.setVisibility(View.VISIBLE);
				}

				@Override
				public void onCancel() {
					
				}
			});
		}
	}
	
	/**
	 * Rebuilds the tag view from scratch in the section's item order, showing only items whose id
	 * is in `selectedInterests`. `tag.id` carries the interest id so the delete listener can
	 * remove the matching key. A `JSONException` stops adding partway through and skips the
	 * counter update.
	 */
	public void addTags(JSONArray array, TagView tagView, boolean update){
		try{
			tagView.removeAllTags();
			
			for(int i=0; i < array.length(); i++){
				String id = array.getJSONObject(i).getString("id");
				String interest = array.getJSONObject(i).getString("interest");
				
				if(selectedInterests.has(id)){
					// Tag for a selected interest
					Tag tag = new Tag(interest);
					tag.id = Integer.valueOf(id);
					tag.tagTextColor = getResources().getColor(R.color.white);
			        tag.layoutColor = getResources().getColor(R.color.col);
			        tag.layoutColorPress = getResources().getColor(R.color.col);
			        tag.radius = 10;
			        tag.tagTextSize = 14;
			        tag.layoutBorderSize = 0;
			        tag.isDeletable = true;
			        
			        tagView.addTag(tag);
				}
			}
			
			updateCounter(update);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears earlier rows and buttons first, so a second response does not stack duplicate
	 * sections. For each section it inflates a row, wires delete and add handlers, seeds the
	 * selection from `data`, then draws that section's tags. Seeding must come before `addTags`,
	 * or saved interests would not appear as tags.
	 */
	public void buildSections(JSONObject jsonObject){
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		interestsLayout.removeAllViews();
		addButtons.clear();
		
		try {
			JSONArray sections = jsonObject.getJSONArray("fields");
			maxInterests = jsonObject.getInt("interests_max");
			JSONObject dataObject = jsonObject.getJSONObject("data");
			
			descText.setText(getString(R.string.interestsText, String.valueOf(maxInterests)));
			
			for(int i=0; i < sections.length(); i++){
				final JSONObject section = sections.getJSONObject(i);
				
				LinearLayout item = (LinearLayout) inflater.inflate(R.layout.row_myint, interestsLayout, false);
				LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Gives a 10dp top gap, converted to pixels for the screen density.
				itemParams.setMargins(0, AppUtils.scaleByDensity(getActivity(), 10), 0, 0);
				
				item.setLayoutParams(itemParams);
				
				((TextView) item.findViewById(R.id.label)).setText(section.getString("name"));
				
				final TagView tagView = item.findViewById(R.id.tagview);
				
				tagView.setOnTagDeleteListener(new OnTagDeleteListener() {
					@Override
					public void onTagDeleted(Tag tag, int position) {
						// `String.valueOf` turns the numeric tag id back into the same string key
						// the selection uses.
						selectedInterests.remove(String.valueOf(tag.id));
						markChanged();
						updateCounter(false);
					}
				});
				
				Button btn = item.findViewById(R.id.add);
				
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showPicker(section, tagView);
					}
				});
				
				addButtons.add(btn);
				
				// Copies every saved interest from `data` into the selection. `put` overwrites an
				// existing key, so repeating this for each section does not grow the count.
				Iterator<String> keys = dataObject.keys();
				while(keys.hasNext()){
					String key = keys.next();
					
					Log.d(TAG, "put " + key);
					
					selectedInterests.put(key, dataObject.getJSONObject(key).getString("property"));
				}
				
				addTags(section.getJSONArray("items"), tagView, true);
				
				interestsLayout.addView(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a multi-choice dialog for one section. Ticks start from the current selection, and OK
	 * rewrites the selection only for this section's ids. The dialog is kept in the field so the
	 * OK handler can read its list view.
	 */
	public void showPicker(JSONObject section, final TagView tagView){
		try {
			final JSONArray items = section.getJSONArray("items");
			String title = section.getString("name");
			
			final CharSequence[] labels = new CharSequence[items.length()];
			final boolean[] selected = new boolean[items.length()];
			
			for(int i=0;i<items.length();i++) {
				labels[i] = items.getJSONObject(i).getString("interest");
				selected[i] = selectedInterests.has(items.getJSONObject(i).getString("id"));
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setMultiChoiceItems(labels, selected, null);
			
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {

		        	try {
		        		// Reads ticks from the stored dialog's list view rather than the
		        		// `selected` array, since the list tracks the user's taps.
		        		ListView list = MyInterestsFragment.this.dialog.getListView();
		        		SparseBooleanArray checkedItems = list.getCheckedItemPositions();

		                Log.d(TAG, checkedItems.toString());
		        		
		                boolean tooMuch = false;
		        		JSONObject currentItems = new JSONObject();
		        		
		        		for(int i=0; i < checkedItems.size(); i++){
		        			
		        			String id = items.getJSONObject(checkedItems.keyAt(i)).getString("id");
		        			
		        			// The sparse array can hold false entries for items that were checked
		        			// and then unchecked, so only true values count. Those are removed here,
		        			// before any new tick is added below, so their slots are free for it.
		        			if(checkedItems.get(checkedItems.keyAt(i))){
		        				currentItems.put(id, true);
		        			}else{
		        				selectedInterests.remove(id);
		        			}
		        		}
		        		
		        		// Walks the section in item order. A ticked item is kept if it was already
		        		// selected or if room is left. For example, with a cap of 5, four selected
		        		// elsewhere, and new ticks at positions 1 and 3: position 1 is added (4 <
		        		// 5), position 3 finds 5 and sets `tooMuch`. Unticked items are removed.
		        		for(int i=0; i < items.length(); i++){
		        			String id = items.getJSONObject(i).getString("id");
		        			String interest = items.getJSONObject(i).getString("interest");
		        			
		        			if(currentItems.has(id)){
		        				if(selectedInterests.has(id) || selectedInterests.length() < maxInterests){
		        					selectedInterests.put(id, interest);
		        				}else{
		        					tooMuch = true;
		        				}
		        			}else{
		        				selectedInterests.remove(id);
		        			}
		        		}
		        		
		        		// The toast names the cap so the user knows why some ticks were dropped.
		        		if(tooMuch){
		        			AppUtils.showShortToast(getActivity(), getString(R.string.interestsCountOverflow, String.valueOf(maxInterests)));
		        		}
		        		
		        		
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	
		        	// Runs even after a `JSONException`, so the tags and counter always match
		        	// whatever the selection now holds.
		        	addTags(items, tagView, true);
		        	
		        	// Any OK counts as a change, even when the ticks are the same as before.
		        	markChanged();
		        	dialog.cancel();
		   		}
		    };
			
			builder.setPositiveButton(R.string.ok, okListener);
			
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			        dialog.cancel();
			    }
			});
			
			
			// Replaces the stored dialog each time a picker opens, so the OK handler always reads
			// the newest one.
			dialog = builder.create();
			dialog.show();
			// The list ticks a preselected row only when it draws that row. Rows below the fold
			// are ticked here too, or OK would read them as unticked and drop them.
			for(int i=0; i < selected.length; i++){
				if(selected[i]) dialog.getListView().setItemChecked(i, true);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	/**
	 * Remaining equals the cap minus the selected count. With a cap of 10 and 7 selected, 3
	 * remain: the buttons show and the plural text gets 3. At 0 or below, every button becomes
	 * invisible and unclickable, and the zero text is shown.
	 */
	public void updateCounter(boolean doAnimation){
		int remaining = maxInterests - selectedInterests.length();
		
		boolean show =remaining > 0;
		
		Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		
		for(int i=0; i < addButtons.size(); i++){
			Button btn = addButtons.get(i);
			
			boolean wasShown = btn.getVisibility() == View.VISIBLE;
			
			btn.setClickable(show);
			btn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			
			if(wasShown != show){ //Only animate when visibility changes
				btn.startAnimation(show ? fadeIn : fadeOut);
			}
		}
		
		if(remaining > 0){
			counterText.setText(getResources().getQuantityString(R.plurals.interestsCount, remaining, remaining));
		}else{
			counterText.setText(getString(R.string.interestsCountZero));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The views are bound before `loadInterests` because its callbacks toggle `progressLayout`
		// and `mainContent`.
		final View view = inflater.inflate(R.layout.fragment_myprofile_interests, container, false);
		
		progressLayout = view.findViewById(R.id.progress);
		mainContent = view.findViewById(R.id.mainContent);
		interestsLayout = view.findViewById(R.id.content);
		descText = view.findViewById(R.id.desc);
		counterText = view.findViewById(R.id.counter);
		
		loadInterests();
		
		return view;
	}
}
