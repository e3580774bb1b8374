/*
 * Wires GlobalSearchSettingsBasicFragment's view fields to views of the inflated layout, one
 * layout id per field. ButterKnife.bind in onCreateView creates it, and since the fields are
 * package-private, this same-package class can assign them.
 */
package com.daltaren.dating.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import android.support.v7.widget.AppCompatAutoCompleteTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.appyvet.rangebar.RangeBar;
import com.daltaren.dating.R;
import com.google.android.flexbox.FlexboxLayout;

public class GlobalSearchSettingsBasicFragment_ViewBinding implements Unbinder {
	public GlobalSearchSettingsBasicFragment_ViewBinding(GlobalSearchSettingsBasicFragment target, View source) {
		
		// findRequiredViewAsType throws if source lacks the id or the view has another type, and
		// the error message names the field.
		target.countryChipArea = Utils.findRequiredViewAsType(source, R.id.country_chip_area,"field 'countryChipArea'", FlexboxLayout.class);
				
		target.countryAutocomplete = Utils.findRequiredViewAsType(source, R.id.country_autocomplete,"field 'countryAutocomplete'", AppCompatAutoCompleteTextView.class);
				
		target.languageChipArea = Utils.findRequiredViewAsType(source, R.id.language_chip_area,"field 'languageChipArea'", FlexboxLayout.class);
				
		target.languageAutocomplete = Utils.findRequiredViewAsType(source, R.id.language_autocomplete,"field 'languageAutocomplete'", AppCompatAutoCompleteTextView.class);
				
		target.age = Utils.findRequiredViewAsType(source, R.id.age,"field 'age'", TextView.class);
				
		target.seekBarAge = Utils.findRequiredViewAsType(source, R.id.seekBarAge,"field 'seekBarAge'", RangeBar.class);
				
		target.filterProfileImage = Utils.findRequiredViewAsType(source, R.id.filterProfileImage,"field 'filterProfileImage'", CheckBox.class);
				
		target.settingsView = Utils.findRequiredViewAsType(source, R.id.settingsView,"field 'settingsView'", ViewGroup.class);
				
		target.globalSearchEnabled = Utils.findRequiredViewAsType(source, R.id.globalSearchEnabled,"field 'globalSearchEnabled'", Switch.class);
				
	}

	/**
	 * Nothing is cleared here, so the fragment's fields keep their views after unbind.
	 */
	@Override
	public void unbind() {
	}
}
