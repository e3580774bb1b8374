package com.daltaren.dating;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Switch;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.Preferences;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GhostModeActivity extends AppCompatActivity {

	Switch ghostModeSwitch;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ghostmode);
		ButterKnife.bind(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final User user = User.fromPreferences(this);
		ghostModeSwitch.setChecked(user != null && user.isGhost());
	}

	boolean busy = false;

	/**
	 * Handles every checked change, user or programmatic. While a request is in flight, changes
	 * return before the label update, including the setChecked calls from the callbacks below.
	 * Only a pressed switch sends a request.
	 */
	public void ghostModeSwitch(final Switch switchView, final boolean isChecked) {
		if (busy) return;
		switchView.setText(isChecked ? R.string.on : R.string.off);
		if (switchView.isPressed()) {
			busy = true;
			final HashMap<String, String> params = new HashMap<>();
			params.put("active", isChecked ? "1" : "0");
			new ApiClient(this).sendRequest("setGhost", params, true, getString(R.string.processing), new ApiClient.ResponseCallback() {
				@Override
				public void onSuccess(final JSONObject response) {
					try {
						// The server's reply wins over the requested state and is stored under
						// "ghost", where User.fromPreferences reads it.
						final boolean ghost = response.getBoolean("active");
						Preferences.getPreferences(GhostModeActivity.this)
								.edit().putBoolean("ghost", ghost).apply();
						switchView.setChecked(ghost);
					} catch (final JSONException e) {
						e.printStackTrace();
					}
					setResult(RESULT_OK);
				}

				@Override
				public void onFinish() {
					busy = false;
				}

				@Override
				public void onFailure(final Object errorResponse, final Exception e, final String message) {
					// The switch is not pressed here, so this re-entrant change cannot send
					// another request. Nor does it update the label (busy is still set, and offline
					// Android does not call the listener from within itself), so that is done here.
					switchView.setChecked(!isChecked);
					switchView.setText(!isChecked ? R.string.on : R.string.off);
					Toast.makeText(GhostModeActivity.this, R.string.apiCallError, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
