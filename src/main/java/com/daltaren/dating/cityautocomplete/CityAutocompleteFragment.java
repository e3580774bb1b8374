/*
 * Shows the chosen city as a field the user can tap. A tap opens CityAutocompleteActivity for a
 * result. A returned City is written into the text view and passed to the optional
 * CitySelectListener.
 */
package com.daltaren.dating.cityautocomplete;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import butterknife.ButterKnife;

import com.daltaren.dating.R;
import com.daltaren.dating.model.City;

public class CityAutocompleteFragment extends Fragment {

	TextView textView;

	private CitySelectListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.cityautocomplete_fragment, container, false);
		ButterKnife.bind(this, rootView);

		rootView.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCityPicker();
			}
		});

		return rootView;
	}

	private void openCityPicker() {
		Intent intent = new Intent(getActivity(), CityAutocompleteActivity.class);
		// onActivityResult checks for request code 100 to recognise this picker's reply.
		startActivityForResult(intent, 100);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks, other request codes and replies without a "city" extra are ignored,
		// leaving the text and the listener untouched.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("city")) {
			City city = (City) data.getSerializableExtra("city");
			if (city != null) {
				setCityName(city.getDisplayName());
				if(listener != null) {
					listener.onCitySelected(city);
				}
			}
		}
	}

	/**
	 * Needs onCreateView to have run, because textView is bound only there. The text is also
	 * turned black.
	 */
	public void setCityName(String name) {
		textView.setText(name);
		textView.setTextColor(getResources().getColor(R.color.colBlack));
	}

	public void setCityListener(CitySelectListener listener) {
		this.listener = listener;
	}

	public interface CitySelectListener {
		void onCitySelected(City city);
	}
}
