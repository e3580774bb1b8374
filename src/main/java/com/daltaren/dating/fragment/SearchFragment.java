/*
 * Shows a paged list of user profiles from the "search" API request, with pull-to-refresh,
 * scroll-triggered paging, an optional username filter and a first page cached in shared
 * preferences for 15 minutes. loadResults builds the request from the stored filter settings. Its
 * success callback stores the returned filter and the cache, then passes the users to addResults,
 * which fills the adapter or shows a no-hits text built by describeSettings. The searchRunning,
 * loadingMore and hasMoreItems flags are shared by the scroll listener, the lifecycle methods and
 * the request callbacks, so no second request starts while one is running. Returns from the
 * settings screen (request 100) and the profile screen (request 101) trigger fresh loads. Profile
 * taps are counted across sessions to decide when an interstitial ad is shown before a profile
 * opens.
 */
package com.daltaren.dating.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.ProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.SearchSettingsActivity;
import com.daltaren.dating.ads.AdHelper;
import com.daltaren.dating.adapter.SearchAdapter;
import com.daltaren.dating.intro.IntroHelper;
import com.daltaren.dating.intro.IntroManager;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.Preferences;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

	public final static String TAG = SearchFragment.class.getSimpleName();

	/**
	 * Static, so it outlives a single fragment instance. It holds the layout manager's scroll
	 * state from onPause until onResume, and is cleared when a new search comes back from the
	 * settings screen.
	 */
	private static Bundle listState = new Bundle();

	@BindView(R.id.usernameSearch)
	View usernameSearch;
	@BindView(R.id.username)
	TextView usernameSearchValue;
	@BindView(R.id.swipe_container)
	SwipeRefreshLayout swipeRefresh;
	@BindView(R.id.recycler_view)
	RecyclerView mRecyclerView;
	@BindView(R.id.empty)
	TextView empty;
	@BindView(R.id.adContent)
	LinearLayout adContent;

	@BindView(R.id.action_search)
	FloatingActionButton actionSearch;

	private SearchAdapter adapter;
	private LinearLayoutManager layoutManager;

	private AdView adView;
	private InterstitialAd interstitialAd;

	private ApiClient apiClient;
	private ProgressDialog progressDialog;

	/**
	 * Set by the scroll listener before a paging request. Cleared when the page is added or the
	 * request fails or is dropped, so the next scroll can ask again.
	 */
	private boolean loadingMore = false;
	/**
	 * Taken from the server's "hasMoreItems" flag (or the cached copy); paging is only requested
	 * while it is true.
	 */
	private boolean hasMoreItems = false;
	/**
	 * Sent as the "username" parameter on every request; reset to empty whenever username search
	 * is turned off.
	 */
	private String usernameQuery = "";
	private boolean usernameSearchActive = false;
	/**
	 * Set before a request and cleared in onFinish or on a cache hit; loadResults drops calls
	 * while it is true.
	 */
	private boolean searchRunning = false;

	private SharedPreferences prefs;

	/**
	 * Copies the saved filter into request parameters, booleans as "1"/"0" and ints as decimal
	 * strings. With null settings the map comes back unchanged. A missing or mistyped key throws
	 * JSONException, which stops the copying and keeps the keys added so far. For example,
	 * "enabled": {"eyes": ["blue","green"]} yields prop_eyes[0]=blue and prop_eyes[1]=green.
	 */
	static public HashMap<String, String> putFilterParams(HashMap<String, String> params, JSONObject settings) {
		if (settings != null) {
			try {
				params.put("put_filter", "1");
				params.put("age_from", String.valueOf(settings.getInt("age_from")));
				params.put("age_to", String.valueOf(settings.getInt("age_to")));
				params.put("age_filter", settings.getBoolean("age_filter") ? "1" : "0");
				params.put("age_match", settings.getBoolean("age_match") ? "1" : "0");
				params.put("citydistance", String.valueOf(settings.getInt("citydistance")));
				params.put("citydistance_filter", settings.getBoolean("citydistance_filter") ? "1" : "0");
				params.put("country_filter", settings.getBoolean("country_filter") ? "1" : "0");
				params.put("bodyheight_from", String.valueOf(settings.getInt("bodyheight_from")));
				params.put("bodyheight_to", String.valueOf(settings.getInt("bodyheight_to")));
				params.put("sort_by", settings.getString("sort_by"));

				// prop
				params.put("put_additional", "1");
				// Only an object under "enabled" produces prop_ parameters. If the key is absent,
				// get throws and the catch ends the method, with put_additional already set.
				if (settings.get("enabled") instanceof JSONObject) {
					JSONObject group = settings.getJSONObject("enabled");
					Iterator<String> iter = group.keys();
					// Runs one round per key and takes the next key from the iterator each time,
					// so every key is visited once.
					for (int i = 0; i < group.length(); i++) {
						String key = iter.next();
						JSONArray items = group.getJSONArray(key);
						for (int j = 0; j < items.length(); j++) {
							String value = items.getString(j);
							params.put("prop_" + key + "[" + j + "]", value);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return params;
	}

	/**
	 * Drops the cached page and its timestamp. With no timestamp the expiry check falls back to 0
	 * + 15 minutes, which is long past, so the next load goes to the server.
	 */
	public static void clearCache(Context context) {
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("search_cache");
		editor.remove("search_cache_time");
		editor.apply();
	}

	/**
	 * Builds the multi-line summary shown in the no-hits text. It begins with two blank lines. Any
	 * stored gender other than "MALE" reads as female, while a missing one defaults to male.
	 * Missing filter keys fall back to distance 1000, age 18–99 and height 100–250. A missing
	 * "enabled" object counts as 0 extended settings.
	 */
	public String describeSettings() {
		final String gender = prefs.getString("gender", "MALE").equals("MALE") ? getString(R.string.male) : getString(R.string.female);
		final JSONObject settings = Preferences.getJsonObject(getActivity(), "search_settings");
		final int citydistance = settings.optInt("citydistance", 1000);
		JSONObject enabledSettings = new JSONObject();
		try {
			enabledSettings = settings.getJSONObject("enabled");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String summary = "\n\n";
		summary += gender + "\n";
		summary += AppUtils.getLookingForText(getResources(), prefs.getString("gender", ""), prefs.getString("orientation", "")) + "\n";
		summary += getString(R.string.city) + ": " + prefs.getString("city", "") + "\n";
		summary += getString(R.string.distance) + ": < " + AppUtils.formatDistance(getActivity(), citydistance) + "\n";
		summary += getString(R.string.age) + ": " + settings.optString("age_from", "18") + " - " + settings.optString("age_to", "99") + "\n";
		summary += getString(R.string.bodyheight) + ": " + AppUtils.formatHeightCm(getActivity(), Integer.valueOf(settings.optString("bodyheight_from", "100"))) + " - " + AppUtils.formatHeightCm(getActivity(), Integer.valueOf(settings.optString("bodyheight_to", "250"))) + "\n";
		summary += getString(R.string.searchSettingsExtended) + ": " + enabledSettings.length();
		return summary;
	}

	/**
	 * With loadMore, new users are appended after the adapter's current profiles; otherwise the
	 * list is replaced. Entries that fail to parse are skipped.
	 */
	public void addResults(JSONArray jsonUsers, boolean loadMore) {
		try {
			ArrayList<User> profiles = new ArrayList<>();

			// keep existing items when loading more
			if (loadMore) {
				profiles = adapter.getProfiles();
			}

			// add results
			if (jsonUsers != null) {
				for(int i = 0; i < jsonUsers.length(); i++) {
					try {
						profiles.add(User.fromJson(jsonUsers.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// set adapter
			adapter.setProfiles(profiles);
			adapter.notifyDataSetChanged();

			// update UI
			if (loadMore) {
				loadingMore = false;
			} else if (profiles.size() == 0) {
				empty.setText(usernameSearchActive ? getString(R.string.noHits) : getString(R.string.noHitsSearch, describeSettings()));
				empty.setVisibility(View.VISIBLE);
			} else {
				empty.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after an exception, so the refresh spinner always stops here.
		swipeRefresh.setRefreshing(false);

	}

	/**
	 * loadMore asks for the next page. useCache allows the cached first page. saveFilter sends the
	 * saved filter settings and marks them saved on success.
	 */
	public void loadResults(final boolean loadMore, final boolean useCache, final boolean saveFilter) {

		// A call made while a request is running is dropped, not queued. loadingMore is cleared,
		// so the scroll listener asks for the page again.
		if (searchRunning) {

			Log.d(TAG, "continue: search request running");
			loadingMore = false;

		} else {

			// Set before any branch can return. The cache path below clears it itself because no
			// request callback runs there.
			searchRunning = true;

			final JSONObject searchCache = Preferences.getJsonObject(getActivity(), "search_cache");
			// The cache stays valid for 15 × 60 × 1000 = 900000 ms after it was stored; a page
			// stored at time T is reusable until T + 900000.
			long nextSearch = prefs.getLong("search_cache_time", 0) + (15 * 60 * 1000);

			Log.d(TAG, "save filter " + saveFilter);
			Log.d(TAG, "use cache " + useCache);
			Log.d(TAG, "next search " + (nextSearch - System.currentTimeMillis()) / 1000);

			// The cache is used only for a fresh first page that sends no filter. Paging and
			// filter saves always go to the server.
			if (useCache && searchCache != null && nextSearch > System.currentTimeMillis() && !saveFilter && !loadMore) {
				try {
					JSONArray jsonUsers = searchCache.getJSONArray("search");
					hasMoreItems = searchCache.optBoolean("hasMoreItems");
					addResults(jsonUsers, false);
					loadingMore = false;
					searchRunning = false;
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// show busy indicator
			if (searchCache == null) {
				progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loadingProcess), true);
			} else {
				swipeRefresh.setRefreshing(true);
			}

			// local filter settings
			final String searchLocalJsonString = prefs.getString("search_settings_local", null);
			// Defaults to an empty object, so has_pic is "0" when nothing is stored or the stored
			// text does not parse.
			JSONObject searchLocalSettings = new JSONObject();
			if (searchLocalJsonString != null) {
				try {
					searchLocalSettings = new JSONObject(searchLocalJsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// filter settings
			final String searchSettings = prefs.getString("search_settings", null);
			// Stays null when nothing is stored or parsing fails; putFilterParams then adds
			// nothing.
			JSONObject searchSettingsJson = null;
			if (searchSettings != null) {
				try {
					searchSettingsJson = new JSONObject(searchSettings);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			HashMap<String, String> params = new HashMap<>();
			params.put("load_more", loadMore ? "1" : "0");
			params.put("username", usernameQuery);
			params.put("include_filter", "1");
			params.put("has_pic", searchLocalSettings.optBoolean("has_pic", false) ? "1" : "0");


			if (saveFilter) {
				params = putFilterParams(params, searchSettingsJson);
			}

			// Asks the server to include "available" data when no filter is stored, when the
			// filter is being saved, or when the stored filter lacks "available".
			if (searchSettings == null || saveFilter || (searchSettingsJson != null && !searchSettingsJson.has("available"))) {
				params.put("include_available", "1");
			}

			// global search: the type (2 on, 1 off) and, when on, its settings as stored by the
			// global search settings screen
			params.put("search_type", String.valueOf(prefs.getInt("search_type", 1)));
			if (prefs.getInt("search_type", 1) == 2) {
				params.put("global_search_settings", prefs.getString("global_search_settings", "{}"));
			}

			apiClient.sendRequest("search", params, true, null, new ApiClient.ResponseCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					final JSONArray jsonUsers = response.optJSONArray("search");
					final JSONObject jsonFilter = response.optJSONObject("filter");
					hasMoreItems = response.optBoolean("hasMoreItems");

					// Without a "search" array nothing is stored and the list is left as it was.
					if (jsonUsers != null) {
						Log.d(TAG, jsonUsers.length() + " results");

						final SharedPreferences.Editor editor = prefs.edit();

						// Only fresh results from a non-username search are cached, so the cache
						// always holds the filter search's first page.
						if (!loadMore && !usernameSearchActive) {
							editor.putString("search_cache", response.toString());
							editor.putLong("search_cache_time", System.currentTimeMillis());
						}

						// parse settings
						if (jsonFilter != null) {
							// keep available age
							if (!jsonFilter.has("available")) {
								// The returned filter keeps the previously stored "available"
								// array when the server omits it. Any failure reading the stored
								// settings leaves the filter as returned.
								try {
									final JSONObject localSearchSettings = new JSONObject(searchSettings);
									if (localSearchSettings.has("available")) {
										jsonFilter.put("available", localSearchSettings.getJSONArray("available"));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							editor.putString("search_settings", jsonFilter.toString());
						}

						if (saveFilter) {
							// This flag is read in onActivityResult, whose saveFilter is its
							// negation. An unsaved filter is therefore sent on the next return
							// from the settings screen.
							editor.putBoolean("search_settings_saved", true);
						}

						editor.apply();
						// after the filter is stored: the no-hits text describes it
						addResults(jsonUsers, loadMore);
					}
				}

				@Override
				public void onFailure(Object errorResponse, Exception exception, String errorText) {
					// Other errors are silent; only the offline case shows a dialog. Clearing
					// loadingMore lets the scroll listener retry.
					loadingMore = false;
					if (exception instanceof ApiClient.OfflineException) {
						AppUtils.showMessageDialog(getActivity(), getString(R.string.offline));
					}
					swipeRefresh.setRefreshing(false);
				}

				@Override
				public void onCancel() {
					swipeRefresh.setRefreshing(false);
				}

				@Override
				public void onFinish() {
					swipeRefresh.setRefreshing(false);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// For network requests this is the only place searchRunning is cleared.
					searchRunning = false;
				}
			});
		}
	}

	@OnClick(R.id.usernameSearchClose)
	void closeUsernameSearch() {
		usernameSearchActive = false;
		usernameQuery = "";
		usernameSearch.setVisibility(View.GONE);
		mRecyclerView.scrollToPosition(0);
		loadResults(false, false, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult requestCode: " + requestCode);

		// Request 100 is the settings screen. A null or empty username turns username mode off.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {

			//save result
			usernameQuery = data.getStringExtra("result_search_username");
			if (usernameQuery != null && usernameQuery.length() > 0) {
				usernameSearchActive = true;
				usernameSearch.setVisibility(View.VISIBLE);
				usernameSearchValue.setText(getString(R.string.usernameLabel) + ": " + usernameQuery);
			} else {
				usernameSearchActive = false;
				usernameQuery = "";
				usernameSearch.setVisibility(View.GONE);
			}

			// reset list state
			listState.clear();
			mRecyclerView.scrollToPosition(0);

			// load new results
			loadResults(false, false, !prefs.getBoolean("search_settings_saved", true));

		} else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {

			// Request 101 is the profile screen opened from a list item; returning from it reloads
			// without the cache.
			loadResults(false, false, false);

		}

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Without a container no view is created and no fields are bound.
		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_search, container, false);
		ButterKnife.bind(this, view);

		// setup swipe
		swipeRefresh.setColorSchemeResources(R.color.col);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.d(TAG, "OnRefreshListener");
				loadResults(false, false, false);
			}
		});
		// Spins until the first load's addResults or a request callback stops it.
		swipeRefresh.setRefreshing(true);

		// setup preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// setup API client
		apiClient = new ApiClient(getActivity());

		// Number of profile views before an interstitial: taken from the ad settings, or 30 if
		// absent.
		JSONObject jsonSettings = AdHelper.getAdSettings(getActivity());
		final int profileInterstitialCount;
		if (jsonSettings != null && jsonSettings.has("profile_interstitial_count")) {
			profileInterstitialCount = jsonSettings.optInt("profile_interstitial_count");
		} else {
			profileInterstitialCount = 30;
		}

		// setup adapter
		adapter = new SearchAdapter(getActivity(), new SearchAdapter.ItemClickListener() {
			@Override public void onItemClick(View view, final SearchAdapter.ProfileViewHolder holder) {

				int viewCount = Preferences.getPreferences(getActivity()).getInt("ad_interstitial_profile_count", 0);

				Log.d("Ads", "Views left to profile interstitial: " + (profileInterstitialCount - viewCount));

				// show interstitial once enough profiles were viewed
				if (viewCount >= profileInterstitialCount && interstitialAd != null && interstitialAd.isLoaded() && getActivity().hasWindowFocus() && !prefs.getBoolean("adfree_activated", false)) {

					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							// Open profile
							try {
								super.onAdClosed();
								// Dropped after use so onResume creates a new one once the count
								// reaches the threshold again.
								interstitialAd = null;
								ProfileActivity.startForResult(SearchFragment.this, holder.profile, 101);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					// show ad
					interstitialAd.show();

					// reset view counter
					Preferences.getPreferences(getActivity())
							.edit().putInt("ad_interstitial_profile_count", 0).apply();

				} else {

					Preferences.getPreferences(getActivity())
							.edit().putInt("ad_interstitial_profile_count", viewCount+1).apply();

					// Open profile
					ProfileActivity.startForResult(SearchFragment.this, holder.profile, 101);
				}
			}
		});
		mRecyclerView.setAdapter(adapter);

		// setup layoutmanager
		layoutManager = new LinearLayoutManager(getActivity());

		// setup recycler view
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				final int visibleItemCount = mRecyclerView.getChildCount();
				final int totalItemCount = adapter.getItemCount();
				final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

				// Pages when the first visible item is within 10 of the last screenful. For
				// example, with 50 items, 8 on screen and item 32 first, 42 ≤ 42 triggers. Setting
				// loadingMore first stops further scroll events from repeating the call.
				if (!loadingMore && hasMoreItems && (totalItemCount - visibleItemCount) <= firstVisibleItem + 10) {
					//Load data
					loadingMore = true;
					loadResults(true, false, false);
					Log.i(TAG, "end called");
				}
			}
		});

		// show floating action button
		actionSearch.hide(false);
		// The button starts hidden and animates in after 500 ms.
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				actionSearch.show(true);
			}
		}, 500);

		// setup banner ad
		adView = AdHelper.createBanner(getActivity(), view.findViewById(R.id.adContent), "YOUR_BANNER_AD_UNIT_ID");

		Log.d(TAG, "view create");

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		// save state
		if (layoutManager != null) {
			// Saved before super.onPause so onResume can restore the scroll position.
			listState.putParcelable("state_list", layoutManager.onSaveInstanceState());
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");

		// resume ads, disable if ad free
		if (adView != null) {
			// Once ad-free is active, the banner is destroyed and hidden instead of resumed.
			if (prefs.getBoolean("adfree_activated", false)) {
				adView.destroy();
				adView.setVisibility(View.GONE);
			} else {
				adView.resume();
			}
		}

		// use cached results within the 15 minute refresh interval
		long nextSearch = prefs.getLong("search_cache_time", 0) + (15 * 60 * 1000);
		Log.d(TAG, "next search " + nextSearch);

		// Picks whether the cache may be used; loadResults checks the same 15-minute window again
		// itself.
		if (nextSearch < System.currentTimeMillis()) {
			// load new results
			loadResults(false, false, false);
		} else {
			// load cache results
			loadResults(false, true, false);
		}

		// restore state
		if (listState != null && layoutManager != null) {
			Parcelable listSavedState = listState.getParcelable("state_list");
			// The stored state may be null if nothing was saved yet.
			layoutManager.onRestoreInstanceState(listSavedState);
		}

		JSONObject jsonSettings = AdHelper.getAdSettings(getActivity());
		final int profileInterstitialCount;
		if (jsonSettings != null && jsonSettings.has("profile_interstitial_count")) {
			profileInterstitialCount = jsonSettings.optInt("profile_interstitial_count");
		} else {
			profileInterstitialCount = 30;
		}
		int viewCount = Preferences.getPreferences(getActivity()).getInt("ad_interstitial_profile_count", 0);
		// The interstitial is only created once enough views are counted, so none is loaded before
		// it can be shown.
		if (interstitialAd == null && viewCount >= profileInterstitialCount) {
			Log.d(TAG, "load interstitial ad");
			interstitialAd = AdHelper.createInterstitial(getActivity(), "YOUR_INTERSTITIAL_AD_UNIT_ID");
		}

		// The search-button intro waits until the main menu intro has been shown and every intro
		// is dismissed.
		if (IntroHelper.isIntroShown(getActivity(), "main_menu") && IntroManager.getInstance(getActivity()).isAllDismissed()) {
			new IntroHelper.IntroBuilder(getActivity())
					.enableDotAnimation(false)
					.enableIcon(true)
					.setTargetPadding(10)
					.setFocusGravity(FocusGravity.CENTER)
					.setFocusType(Focus.NORMAL)
					.setDelayMillis(500)
					.enableFadeAnimation(true)
					.performClick(true)
					.setTarget(actionSearch)
					.setInfoText(getString(R.string.intro_search_settings))
					.setIcon(R.drawable.ic_search_white_24dp)
					.setUsageId("search_settings")
					.show();
		}

	}

	@OnClick(R.id.action_search)
	void openSearchSettings() {
		Intent intent = new Intent(getActivity(), SearchSettingsActivity.class);
		intent.putExtra("result_search_username", usernameQuery);
		startActivityForResult(intent, 100);
	}
}
