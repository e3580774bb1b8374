/*
 * Registers the device for Google Cloud Messaging, keeps the registration ID in the default shared
 * preferences along with the app version code, and reports it to the backend. register() checks
 * Google Play Services and reads the stored ID. If none is usable, updateRegistration(true)
 * registers on a background thread and then posts back to the calling thread, where the listener
 * is told and sendRegistrationToServer runs. The ID is saved only when that upload succeeds, so a
 * failed upload means the next register() registers again. unregister() drops the registration on
 * a worker thread and sends an unregisterDevice request carrying the stored ID.
 */
package com.daltaren.dating.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GcmRegistrar {

	private static final String TAG = GcmRegistrar.class.getSimpleName();

	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String GCM_PREFS_REG_KEY = "cm_id";
	private static final String GCM_PREFS_VERSION_KEY = "cm_app_version";

	public static abstract class RegistrationListener {
		public abstract void onRegistered(String registrationId);
		public abstract void onUnregistered();
	}

	private Context context;
	private GoogleCloudMessaging gcmClient;
	private RegistrationListener listener;
	private String registrationId;

	/**
	 * Package-private constructor; outside code obtains instances through create().
	 */
	GcmRegistrar(Context context) {
		this.context = context;
	}

	public static GcmRegistrar create(Context context) {
		return new GcmRegistrar(context);
	}

	/**
	 * Perform registration-operation in background thread
	 */
	private void updateRegistration(final boolean register) {
		// A Handler built with no Looper argument binds to the looper of the thread calling
		// updateRegistration, so the posted block runs on that thread; calling this from a thread
		// without a Looper throws a RuntimeException.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Obtained here only if register() has not already set it.
					if (gcmClient == null) {
					gcmClient = GoogleCloudMessaging.getInstance(context);
					}

					if (register) {
						// This is a blocking network call; an IOException jumps to the outer
						// catch, so neither onRegistered nor the server upload happens.
						registrationId = gcmClient.register(GCM_SENDER_ID);
						Log.d(TAG, "Device registered, registration ID=" + registrationId);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.onRegistered(registrationId);
								}
								// Runs after the listener has seen the new ID;
								// sendRegistrationToServer reads the registrationId field set just
								// above.
								sendRegistrationToServer();
							}
						});
					} else {
						// A failed unregister is only printed, and onUnregistered still fires, on
						// this background thread rather than through the handler.
						try {
							gcmClient.unregister();
							Log.d(TAG, "Device unregistered");
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (listener != null) {
							listener.onUnregistered();
						}
					}
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Returns the registration ID from the shared-preferences.
	 * If no ID is available (or the app-version has changed), it returns an empty string.
	 */
	private String getStoredRegistrationId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String regId = prefs.getString(GCM_PREFS_REG_KEY, "");
		if (regId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, the stored ID is not used
		int registeredVersion = prefs.getInt(GCM_PREFS_VERSION_KEY, Integer.MIN_VALUE);
		// A stored ID whose recorded version code differs from the current one is discarded, so an
		// app update forces a fresh registration.
		if (registeredVersion != AppUtils.getVersionCode(context)) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return regId;
	}

	/**
	 * Sends the registration ID to the server and stores it with the app version on success.
	 */
	private void sendRegistrationToServer() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		HashMap<String, String> map = new HashMap<>();
		map.put("registration_id", registrationId);
		map.put("android_id", androidId);
		ApiClient client = new ApiClient(context.getApplicationContext());
		// The request carries the registration_id and android_id fields; only onSuccess has any
		// effect.
		client.sendRequest("registerDevice", map, true, null, new ApiClient.ResponseCallback() {
			@Override
			public void onFinish() {

			}

			@Override
			public void onFailure(Object result, Exception e, String message) {
			}

			@Override
			public void onSuccessArray(JSONArray response) {
			}

			@Override
			public void onSuccess(JSONObject response) {
				// Persisting only on a successful response leaves the preferences empty after a
				// failure, so getStoredRegistrationId returns "" and the next register() registers
				// again.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(GCM_PREFS_REG_KEY, registrationId);
				editor.putInt(GCM_PREFS_VERSION_KEY, AppUtils.getVersionCode(context));
				editor.apply();
			}

			@Override
			public void onCancel() {

			}

		});
	}

	public void register() {

		try {
			// Both register() and unregister() do their work only when Play Services reports
			// SUCCESS; otherwise they just log.
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
				gcmClient = GoogleCloudMessaging.getInstance(context.getApplicationContext());
				// Get already stored registration ID
				registrationId = getStoredRegistrationId();
				// If not found, register in background-thread
				if (registrationId.isEmpty()) {
					updateRegistration(true);
				}
			} else {
				Log.e(TAG, "No valid Google Play Services APK found.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListener(RegistrationListener listener) {
		this.listener = listener;
	}

	public void unregister() {

		try {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {

				final GoogleCloudMessaging client = GoogleCloudMessaging.getInstance(context);

				// This worker thread and the unregisterDevice request below run independently,
				// with no ordering between them.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							client.unregister();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				// The ID comes from the preferences, not the field, and is "" when nothing was
				// stored; here the ANDROID_ID goes under the device_id key.
				String registrationId = prefs.getString(GCM_PREFS_REG_KEY, "");
				String androidId = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				HashMap<String, String> map = new HashMap<>();
				map.put("registration_id", registrationId);
				map.put("device_id", androidId);
				new ApiClient(context).sendRequest("unregisterDevice", map, false, null, null);
			} else {
				Log.e(TAG, "No valid Google Play Services APK found.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
