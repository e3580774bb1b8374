/*
 * Shows the global search settings as one fragment in R.id.frame_layout, inside a screen that
 * closes through the accept action, the up button, or at once for a logged-out user. RESULT_OK
 * with the launching intent is set at the end of onCreate, so the caller sees success however the
 * screen closes.
 */
package com.daltaren.dating;

import android.os.Bundle;
import android.view.MenuItem;

import android.support.v4.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.daltaren.dating.fragment.GlobalSearchSettingsBasicFragment;
import com.daltaren.dating.util.AppUtils;

public class GlobalSearchSettingsActivity extends BaseActivity {

	/**
	 * The view binding calls this from the accept action; it only closes the screen, because the
	 * result was already set in onCreate.
	 */
	void accept() {
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_global_search);
		ButterKnife.bind(this);

		// No return follows finish, so the fragment is still added and RESULT_OK still set before
		// the activity closes.
		if (!AppUtils.isLoggedIn(this)) {
			finish();
		}
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			GlobalSearchSettingsBasicFragment fragment = new GlobalSearchSettingsBasicFragment();
			transaction.add(R.id.frame_layout, fragment);
			transaction.commit();
		}

		setResult(RESULT_OK, getIntent());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
