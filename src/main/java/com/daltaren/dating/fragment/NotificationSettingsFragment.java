/*
 * Shows the notification switches from XML; the preference framework stores each one in the
 * default preferences under its key, where other code reads it.
 */
package com.daltaren.dating.fragment;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.daltaren.dating.R;

/**
 * Notification tab of PreferencesActivity: the push switches that the push code reads from the
 * default preferences (push_messages, notify_chat_request, push_sound, push_vibrate and the
 * per-type sound and vibration switches).
 */
public class NotificationSettingsFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.preferences_notifications);
	}
}
