/*
 * Lets the user choose a city with the Google Places autocomplete overlay and sends it to the
 * server with the "updateCity" request. findPlace starts the autocomplete for result code 1, and
 * onActivityResult keeps the returned Place in selectedPlace while showing its address. submit
 * needs that Place; it sends its id, name and coordinates together with the device language and
 * timezone. On success the name and coordinates are written to preferences and the search cache is
 * cleared before the activity finishes with RESULT_OK.
 */
package com.daltaren.dating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.fragment.SearchFragment;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.DeviceInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeCityActivity extends FingerprintLockActivity {
  private static final String logTag = ChangeCityActivity.class.getSimpleName();
  /**
   * Set by the generated ChangeCityActivity_ViewBinding during ButterKnife.bind, so it is null
   * before that call in onCreate.
   */
  @BindView(R.id.selectedCity) EditText selectedCityField;

  private Context context;
  private SharedPreferences preferences;
  /**
   * Null until autocomplete returns a place; submit refuses to send while it is null.
   */
  private Place selectedPlace;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.activity_change_city);
    ButterKnife.bind(this);

    context = this;
    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    String city = preferences.getString("city", "");
    // Shows the stored city name, which is the name and not the address that onActivityResult
    // shows after a new pick.
    selectedCityField.setText(city);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Handle presses on the action bar items
    switch (item.getItemId()) {
      case android.R.id.home:
        this.finish();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  public void findPlace(View view) {
    // Autocomplete is launched only when Play services report SUCCESS; any other status code goes
    // to the platform error dialog instead.
    int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    if (playServicesStatus == ConnectionResult.SUCCESS) {
      try {
        PlaceAutocomplete.IntentBuilder intentBuilder =
            new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY);

        AutocompleteFilter cityFilter =
            new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build();
        intentBuilder.setFilter(cityFilter);

        // The bias uses the "pos_lat"/"pos_lon" preferences, which are separate keys from the
        // "lat"/"lon" written by submit.
        if (preferences != null && !preferences.getString("pos_lat", "").isEmpty()) {
          try {
            // The bounds hold a single point, which biases results toward that position without
            // limiting them; a value that fails to parse as a double, such as an empty "pos_lon",
            // throws, is caught, and the search runs without a bias.
            LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(Double.parseDouble(preferences.getString("pos_lat", "")), Double.parseDouble(preferences.getString("pos_lon", ""))))
                .build();
            intentBuilder.setBoundsBias(bounds);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        Intent intent = intentBuilder.build(this);
        // Request code 1 must match the check in onActivityResult, or the chosen place is ignored.
        startActivityForResult(intent, 1);

      } catch (GooglePlayServicesRepairableException e) {
        e.printStackTrace();
      } catch (GooglePlayServicesNotAvailableException e) {
        e.printStackTrace();
      }
    } else {
      // Google Play services error dialog
      GoogleApiAvailability.getInstance().getErrorDialog(this, playServicesStatus,0).show();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        // Results with any other request code, a cancel, or a null place leave the previous
        // selection untouched.
        Place place = PlaceAutocomplete.getPlace(this, intent);
        if (place != null) {
          selectedPlace = place;
          selectedCityField.setText(place.getAddress());
          selectedCityField.setError(null);
          Log.i(logTag, "Place: " + place.getName() + " id: " + place.getId()
              + " address: " + place.getAddress());
        }
      } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
        // autocomplete returned an error
        Status status = PlaceAutocomplete.getStatus(this, intent);
        Log.e(logTag, status.getStatusMessage());
      }
    }
  }

  @OnClick
  void submit() {
    // submit button pressed

    if (selectedPlace == null) {
      AppUtils.showMessageDialog(context, getText(R.string.noCityId).toString());
    } else {
      // The coordinates are turned into strings once, so the request and the later preference
      // write use the same text.
      final String lat = String.valueOf(selectedPlace.getLatLng().latitude);
      final String lon = String.valueOf(selectedPlace.getLatLng().longitude);

      HashMap<String, String> params = new HashMap<>();
      params.put("city_id", selectedPlace.getId());
      params.put("city", selectedPlace.getName().toString());
      params.put("lat", lat);
      params.put("lon", lon);

      // The language code is upper-cased, for example "en" becomes "EN".
      params.put("language", AppUtils.getLocale(context).getLanguage().toUpperCase());
      params.put("timezone", DeviceInfo.timezone);

      new ApiClient(this).sendRequest("updateCity", params, true, getString(R.string.pleaseWait), new ApiClient.ResponseCallback() {

        @Override
        public void onSuccessArray(JSONArray response) {
        }

        @Override
        public void onSuccess(JSONObject response) {
          SharedPreferences.Editor prefsEditor = preferences.edit();
          // Reads selectedPlace again inside the callback; it holds the place sent, because a new
          // pick needs this activity to run autocomplete again.
          prefsEditor.putString("city", selectedPlace.getName().toString());
          prefsEditor.putString("lat", lat);
          prefsEditor.putString("lon", lon);
          prefsEditor.apply();
          // Called after the new city and coordinates are stored, so SearchFragment.clearCache
          // runs only on a successful change.
          SearchFragment.clearCache(context);

          AppUtils.showToast(context, getString(R.string.changeCitySucceed));
          setResult(Activity.RESULT_OK);
          finish();
        }

        @Override
        public void onFailure(Object response, Exception error, final String message) {
          if (message != null) {
            // On failure only a toast is shown and the activity stays open, so the user can pick
            // again and resubmit.
            AppUtils.showToast(context, message);
          }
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


}
