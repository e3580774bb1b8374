/*
 * Lets the user enter a new e-mail address, checks it locally and sends it to the server with the
 * "changeMail" request. validateMail and submit both read the field through collectForm, which
 * wraps the text in a FormData. On success the new address and an "activated" flag are stored in
 * preferences, and the screen closes with RESULT_OK at once or after a dialog. Server errors come
 * back as a JSON message, and only its "mail" entry is shown.
 */
package com.daltaren.dating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeMailActivity extends FingerprintLockActivity {
  private static final String logTag = ChangeMailActivity.class.getSimpleName();
  private EditText mailField;
  private Context context;
  private SharedPreferences preferences;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.activity_change_mail);
    context = this;
    ButterKnife.bind(this);

    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    mailField = findViewById(R.id.mail);

    TextView currentMail = findViewById(R.id.currentMail);
    // Shows the stored address beside the input so the user sees what is being replaced.
    currentMail.setText(preferences.getString("mail", ""));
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

  @OnClick
  void submit() {
    // submit button pressed
    if (validateMail()) {
      final FormData formData = collectForm();
      // True only when mailConfirm holds text; FormData starts it as an empty string and
      // collectForm fills only mail.
      final boolean activated = !formData.mailConfirm.equals("");
      HashMap<String, String> params = new HashMap<>();
      params.put("mail", formData.mail);

      new ApiClient(this).sendRequest("changeMail", params, true, getString(R.string.savingProcess), new ApiClient.ResponseCallback() {
        @Override
        public void onSuccessArray(JSONArray response) {
          // Success is handled in the array callback: the preferences are updated first, so they
          // are already saved when the dialog or toast appears.
          SharedPreferences.Editor prefsEditor = preferences.edit();
          prefsEditor.putBoolean("activated", activated);
          prefsEditor.putString("mail", formData.mail);
          prefsEditor.apply();

          // When not activated, the OK dialog sets the result and finishes, so the screen stays
          // open until the user confirms.
          if (!activated) {
            AppUtils.showOkDialog(context, getString(R.string.changeMailSucceedActivate), new Runnable() {
              @Override
              public void run() {
                setResult(Activity.RESULT_OK);
                finish();
              }
            });
          } else {
            AppUtils.showShortToast(context, getString(R.string.changeMailSucceed));
            setResult(Activity.RESULT_OK);
            finish();
          }
        }

        @Override
        public void onFailure(Object response, Exception error, final String message) {
          try {
            // The failure message is parsed as a JSON object of field errors; a message that is
            // not JSON is caught and only logged, and the user sees nothing.
            JSONObject object = new JSONObject(message);
            if (object.has("mail")) {
              AppUtils.showMessageDialog(ChangeMailActivity.this, object.optString("mail"));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }


      });
    }
  }

  public boolean validateMail() {
    String mailText = collectForm().mail;
    // An empty address shows a toast and returns false before the pattern check.
    if (mailText.length() == 0) {
      AppUtils.showToast(context, getString(R.string.selectMailFail));
      return false;
    } else if (mailText.length() == 0) {
      mailField.setError(getString(R.string.required));
      return false;
    }
    if (mailText.length() > 0 && !AppUtils.matchesRegex("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", mailText)) {
      mailField.setError(context.getString(R.string.invalidMail));
      return false;
    }

    return true;
  }


  /**
   * Builds a new FormData from the current field text on each call, so validateMail and submit
   * each read the field separately.
   */
  public FormData collectForm() {
    FormData formData = new FormData();
    formData.mail = mailField.getText().toString();
    return formData;
  }

  /**
   * Plain holder whose constructor starts both fields as empty strings, never null.
   */
  public static class FormData {
    String mail;
    String mailConfirm;

    public FormData() {
      mail = "";
      mailConfirm = "";
    }
  }
}
