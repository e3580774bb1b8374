package com.daltaren.dating;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the newer screens: support AppCompat with the default preferences at hand.
 */
public class BaseActivity extends AppCompatActivity {

	protected SharedPreferences prefs;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
	}
}
