/*
 * Full-screen city search that returns one chosen City to its caller. Typing two or more
 * characters sends a suggestcity request through ApiClient. The JSON array it returns is turned
 * into City objects for CityListAdapter, and picking one finishes the activity with RESULT_OK and
 * the City in the "city" extra. The back key, the back icon and the background all finish it with
 * RESULT_CANCELED. The request field holds the latest lookup, so a new search can cancel the one
 * before it.
 */
package com.daltaren.dating.cityautocomplete;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.ButterKnife;

import com.loopj.android.http.RequestHandle;

import com.daltaren.dating.R;
import com.daltaren.dating.model.City;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.DelayedTextWatcher;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityAutocompleteActivity extends AppCompatActivity {

	EditText queryText;

	View noConnectionView;

	RecyclerView recyclerView;

	ContentLoadingProgressBar progressBar;

	private CityListAdapter adapter;

	private RequestHandle request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cityautocomplete_activity);
		ButterKnife.bind(this);

		// Selecting a row ends the activity. The extra key must match the one
		// CityAutocompleteFragment reads.
		adapter = new CityListAdapter(city -> {
			Intent intent = new Intent();
			intent.putExtra("city", city);
			setResult(RESULT_OK, intent);
			finish();
		});

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		queryText.addTextChangedListener(new DelayedTextWatcher(100L) {
			@Override
			public void onDelayedTextChanged(Editable s) {
				// Two or more characters start a search, so "Be" sends a query while "B" or an
				// empty box only clears the list.
				if (s.length() > 1) {
					searchCities(s.toString());
				} else {
					clearSuggestions();
				}
			}
		});

		progressBar.hide();
	}

	private void searchCities(String term) {
		this.progressBar.show();
		HashMap<String, String> params = new HashMap<>();
		params.put("term", term);

		// cancel a still running lookup before starting a new one
		if (request != null && !request.isFinished()) {
			request.cancel(true);
		}

		// The callbacks hide the spinner on success, on failure and on finish, so it disappears
		// however the request ends.
		request = new ApiClient(this).sendRequest("suggestcity", params, false, null, new ApiClient.ResponseCallback() {
			@Override
			public void onSuccessArray(JSONArray resp) {
				// A successful reply hides any offline notice left by an earlier failure.
				noConnectionView.setVisibility(View.GONE);
				if (adapter != null && resp != null) {
					ArrayList<City> responseItems = new ArrayList<>();
					for (int i = 0; i < resp.length(); i++) {
						try {
							JSONObject cityJson = resp.getJSONObject(i);
							City item = new City();
							item.setValue(cityJson.getString("value"));
							item.setCity(cityJson.getString("city"));
							item.setCountry(cityJson.getString("country"));
							item.setCountryCode(cityJson.getString("country_code"));
							item.setLat(cityJson.getDouble("lat"));
							item.setLon(cityJson.getDouble("lon"));
							responseItems.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					adapter.setItems(responseItems);
				}
				progressBar.hide();
			}

			@Override
			public void onFailure(Object result, Exception e, String error) {
				super.onFailure(result, e, error);
				if(progressBar != null) {
					progressBar.hide();
				}

				if (adapter != null) {
					// Any failure removes the old suggestions. The offline notice is shown only
					// for connection errors and ApiClient's offline case, and otherwise keeps its
					// current visibility.
					adapter.setItems(null);
				}

				if (e instanceof ConnectException || e instanceof ApiClient.OfflineException) {
					noConnectionView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if(progressBar != null) {
					progressBar.hide();
				}
			}
		});
	}

	private void clearSuggestions() {
		if (adapter != null) {
			adapter.setItems(null);
		}
	}

	/**
	 * Bound to the clear icon; empties both the box and the list.
	 */
	void clearTerm() {
		if (queryText != null) {
			queryText.setText("");
			clearSuggestions();
		}
	}

	void clickBackground() {
		onBack();
	}

	void onBack() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
