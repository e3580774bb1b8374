/*
 * Displays one picture passed in as a JSON intent extra and sends delete, rotate or set-profile
 * requests for it through ApiClient. Each floating-menu action closes the menu and calls
 * sendRequest with the picture id plus at most one extra parameter. The reply then either finishes
 * the screen or refreshes the stored picture, the default SharedPreferences and the views.
 * resultCode starts as RESULT_CANCELED, becomes RESULT_OK after a successful rotate or set-profile
 * reply, and is handed back when leaving by back or home. onCreate must set up preferences and
 * picture before any action or updateViews runs.
 */
package com.daltaren.dating;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.Picture;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.DateFormatter;
import com.github.clans.fab.FloatingActionMenu;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a single picture and lets the user delete it, rotate it or make it the profile picture.
 */
@SuppressWarnings("Convert2Lambda")
public class PicturesDetailActivity extends FingerprintLockActivity {

	private static final String TAG = PicturesDetailActivity.class.getSimpleName();

	/**
	 * The picture on screen; rotate and set-profile replies overwrite its id, file and profile
	 * flag in place.
	 */
	private Picture picture;
	private SharedPreferences preferences;

	@BindView(R.id.multiple_actions) FloatingActionMenu actionMenu;
	@BindView(R.id.image) ImageView imageView;
	@BindView(R.id.isVerified) ImageView isVerifiedView;
	@BindView(R.id.isProfilePic) ImageView isProfilePicView;

	/**
	 * The result code of this Activity.
	 */
	private int resultCode = RESULT_CANCELED;

	/**
	 * Redraws from the current picture: loads its file at the "xl" size and shows the profile and
	 * verified badges, hiding them with INVISIBLE so the layout keeps their space.
	 */
	public void updateViews(){

		final ImageLoader imageLoader = ImageLoader.getInstance(this);

		imageLoader.display(imageView, picture.getFile(), "xl");
		isProfilePicView.setVisibility(picture.isProfile() ? View.VISIBLE : View.INVISIBLE);
		isVerifiedView.setVisibility(picture.isVerified() ? View.VISIBLE : View.INVISIBLE);
	}

	@OnClick(R.id.action_delete) void actionDelete(){
		actionMenu.close(true);
		sendRequest("removePic", null, null);
	}

	@OnClick(R.id.action_rotate_left) void actionRotateLeft(){
		actionMenu.close(true);
		// Left and right rotation use the same action and differ only in the clockwise value, "0"
		// here and "1" for right.
		sendRequest("rotatePicture", "clockwise", "0");
	}

	@OnClick(R.id.action_rotate_right) void actionRotateRight(){
		actionMenu.close(true);
		sendRequest("rotatePicture", "clockwise", "1");
	}

	@OnClick(R.id.action_set_profile) void actionSetProfile(){
		actionMenu.close(true);
		setProfile();
	}

	public void setProfile(){
		// When the stored verified flag is true and this picture is not verified, the change needs
		// confirmation in a dialog first; otherwise the request is sent at once.
		if (preferences.getBoolean("verified", false) && !picture.isVerified()){

			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage(getString(R.string.verificationPictureNotVerified));
			alert.setButton(DialogInterface.BUTTON_NEGATIVE,  getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});

			alert.setButton(DialogInterface.BUTTON_POSITIVE,  getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
					// Only the positive button sends the request; cancel just closes the dialog.
					sendRequest("setProfilpic", null, null);
				}
			});

			alert.show();

		} else
			sendRequest("setProfilpic", null, null);
	}

	/**
	 * Posts action for the current picture id. key and value are added only when both are
	 * non-null, so delete and set-profile send just the id, e.g. {id=42}, while rotating right
	 * sends {id=42, clockwise=1}.
	 */
	public void sendRequest(final String action, String key, String value){

		final HashMap<String, String> map = new HashMap<>();
		map.put("id", String.valueOf(picture.getPictureId()));
		if (key != null && value != null)
			map.put(key, value);

		// Cancel, failure and array replies are ignored, so the picture, the views and resultCode
		// stay as they were.
		new ApiClient(this).sendRequest(action, map, true, getString(R.string.pleaseWait), new ApiClient.ResponseCallback() {
			@Override
			public void onCancel(){}

			@Override
			public void onFailure(Object jsonResponse, Exception error, String errorMessage){}

			@Override
			public void onSuccessArray(JSONArray jsonResponse){}

			@Override
			public void onSuccess(JSONObject jsonResponse){

				// A delete ends the screen immediately with RESULT_OK, without going through
				// resultCode.
				if (action.equals("removePic")) {
					setResult(RESULT_OK);
					finish();

				} else {
					// Rotate and set-profile replies change state only when they carry both self
					// and file; verified is stored as true only for the string "1".
					if (jsonResponse != null && jsonResponse.has("self") && jsonResponse.has("file")){
						try {
							JSONObject self = jsonResponse.getJSONObject("self");

							SharedPreferences.Editor editor = preferences.edit();
							editor.putString("profil_pic", self.getString("profil_pic"));
							editor.putBoolean("verified", self.getString("verified").equals("1"));
							editor.apply();

							// The reply's id and file overwrite the local picture, then the
							// profile badge is recomputed by comparing the new file with self's
							// profil_pic.
							picture.setPictureId(Integer.valueOf(jsonResponse.getString("id")));
							picture.setFile(jsonResponse.getString("file"));
							picture.setProfile(jsonResponse.getString("file").equals(self.optString("profil_pic")));
							updateViews();

						} catch (Exception e){
							e.printStackTrace();
						}
					}
					// Set even when the reply lacked self or file or failed to parse, so any
					// successful rotate or set-profile reply reports RESULT_OK on exit.
					resultCode = RESULT_OK;
				}
			}

			@Override
			public void onFinish(){}
		});
	}

	@Override
	public void onBackPressed(){
		// Hands back the accumulated resultCode before the default back handling finishes the
		// activity.
		setResult(resultCode);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_pictures_detail);
		ButterKnife.bind(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The picture arrives as a JSON string in the "picture" extra and must be set before
		// updateViews below.
		picture = Picture.fromJsonString(getIntent().getStringExtra("picture"));

		try {
			// The insert time is parsed with DateFormatter.dateTime and shown as the subtitle; any
			// parse error only skips the subtitle.
			String formattedTime = DateFormatter.of(this).formatDateTime(DateFormatter.dateTime.parse(picture.getInsertTime()));
			getSupportActionBar().setSubtitle(formattedTime);
		} catch (Exception e){
			e.printStackTrace();
		}

		updateViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		switch (item.getItemId()){

			// Home button on the Action Bar
			case android.R.id.home:
				// Home behaves like back: the same resultCode is set, then the activity finishes.
				setResult(resultCode);
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
