/*
 * Shows the account preference screen and wires each entry to an action: openOnClick starts a
 * screen for the nine change and privacy keys, rate_app opens the rating dialog and logout goes
 * through logout(). onResume reloads the username, mail, city and birthday summaries from the
 * default preferences on each resume, so changes made in the opened screens show up on return.
 * Logging out ends in a fresh launcher task.
 */
package com.daltaren.dating.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.daltaren.dating.BlockedContactsActivity;
import com.daltaren.dating.ChangeBirthdayActivity;
import com.daltaren.dating.ChangeCityActivity;
import com.daltaren.dating.ChangeMailActivity;
import com.daltaren.dating.ChangePasswordActivity;
import com.daltaren.dating.ChangeUsernameActivity;
import com.daltaren.dating.DeactivationActivity;
import com.daltaren.dating.FeedbackActivity;
import com.daltaren.dating.GhostModeActivity;
import com.daltaren.dating.LauncherActivity;
import com.daltaren.dating.PrivacyActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.DateFormatter;

import java.text.ParseException;

/**
 * Account tab of PreferencesActivity: each entry opens one account screen, rates the app or logs
 * the user out. The summaries show the stored values and are refreshed on every resume.
 */
public class AccountSettingsFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The XML must be added first, since every findPreference below looks its key up in it; a
		// key missing from the XML gives null, and setting a listener on it throws.
		addPreferencesFromResource(R.xml.preferences_account);

		openOnClick("change_username", ChangeUsernameActivity.class);
		openOnClick("change_mail", ChangeMailActivity.class);
		openOnClick("change_password", ChangePasswordActivity.class);
		openOnClick("change_birthday", ChangeBirthdayActivity.class);
		openOnClick("change_city", ChangeCityActivity.class);
		openOnClick("ghost_mode", GhostModeActivity.class);
		openOnClick("privacy", PrivacyActivity.class);
		openOnClick("blocked_contacts", BlockedContactsActivity.class);
		openOnClick("deactivate", DeactivationActivity.class);

		findPreference("rate_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FeedbackActivity.showRatingDialog(getActivity(), false);
				// Returning true tells the preference framework that the click is handled.
				return true;
			}
		});

		findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				logout();
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		findPreference("change_username").setSummary(prefs.getString("username", ""));
		findPreference("change_mail").setSummary(prefs.getString("mail", ""));
		findPreference("change_city").setSummary(prefs.getString("city", ""));
		String birthday = prefs.getString("birthday", "");
		// The stored birthday is parsed with isoDate and reformatted with mediumDate; when parsing
		// fails the stored text is shown unchanged.
		try {
			birthday = DateFormatter.mediumDate.format(DateFormatter.isoDate.parse(birthday));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		findPreference("change_birthday").setSummary(birthday);
	}

	private void openOnClick(String key, final Class<?> screen) {
		findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The target screen comes from the captured class, so each key opens its own
				// activity.
				startActivity(new Intent(getActivity(), screen));
				return true;
			}
		});
	}

	/**
	 * Logs out on the server and wipes the local session, then shows the launcher in a new task.
	 */
	private void logout() {
		// Taken before the asynchronous call, because the callback can run after the fragment is
		// detached, when getActivity would return null.
		final FragmentActivity activity = getActivity();
		AppUtils.logout(activity, new ApiClient.ResponseCallback() {
			@Override
			public void onFinish() {
				Intent intent = new Intent(activity, LauncherActivity.class);
				// NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back
				// cannot lead to the logged-in screens.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(intent);
				activity.finish();
			}
		});
	}
}
