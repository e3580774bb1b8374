/*
 * Lets the user change the password by entering the current one and the new one twice, then sends
 * all three with the "changePassword" request. Two text watchers give live feedback: one icon
 * shows whether the new password has at least 5 characters, and a second shows whether the repeat
 * matches it. submit first runs validateInputs, which applies the same 5-character and match
 * rules. Server errors come back as a JSON object keyed by field name, and the first matching key
 * is shown in a dialog and on its field.
 */
package com.daltaren.dating;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends FingerprintLockActivity {
  private EditText currentPasswordField;
  private EditText newPasswordField;
  private EditText newPasswordRepeatField;
  private Context context;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    setContentView(R.layout.activity_change_password);
    context = this;
    ButterKnife.bind(this);

    currentPasswordField = findViewById(R.id.currentPassword);
    newPasswordField = findViewById(R.id.newPassword);
    newPasswordRepeatField = findViewById(R.id.newPasswordRepeat);

    // Runs on each edit of the new password and updates both icons, because a change here can make
    // an already typed repeat match or stop matching.
    newPasswordField.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        ImageView password1Accept = findViewById(R.id.password1Accept);
        ImageView password2Accept = findViewById(R.id.password2Accept);
        // Five characters is the minimum used by both watchers and by validateInputs; for example
        // "abcd" gets the red cross and "abcde" the green tick.
        if (newPasswordField.getText().length() >= 5) {
          password1Accept.setVisibility(View.VISIBLE);
          password1Accept.setImageResource(R.drawable.ic_done_black_24dp);
          // Image tint lists exist only from API 21, so older devices show the icon without the
          // green or red tint.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            password1Accept.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colGreen)));
          }

          // Compares the full texts, so "abcde" against a repeat of "abcde" shows the second tick,
          // while "abcdef" hides it again until the repeat is retyped.
          if (newPasswordField.getText().toString().equals(newPasswordRepeatField.getText().toString())) {
            password2Accept.setVisibility(View.VISIBLE);
            password2Accept.setImageResource(R.drawable.ic_done_black_24dp);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              password2Accept.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colGreen)));
            }
          } else {
            password2Accept.setVisibility(View.INVISIBLE);
          }
        } else {
          // Below 5 characters only the first icon changes, and the second icon keeps whatever
          // state it had before.
          password1Accept.setVisibility(View.VISIBLE);
          password1Accept.setImageResource(R.drawable.ic_clear_black_24dp);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            password1Accept.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colRed)));
          }
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    newPasswordRepeatField.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        ImageView password2Accept = findViewById(R.id.password2Accept);

        // Unlike the first watcher, this sets the second icon on every edit: a green tick only
        // when the new password has at least 5 characters and the repeat equals it, otherwise a
        // red cross.
        if (newPasswordField.getText().length() >= 5 && newPasswordField.getText().toString().equals(newPasswordRepeatField.getText().toString())) {
          password2Accept.setVisibility(View.VISIBLE);
          password2Accept.setImageResource(R.drawable.ic_done_black_24dp);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            password2Accept.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colGreen)));
          }
        } else {
          password2Accept.setVisibility(View.VISIBLE);
          password2Accept.setImageResource(R.drawable.ic_clear_black_24dp);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            password2Accept.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colRed)));
          }
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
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
    if (validateInputs()) {
      HashMap<String, String> params = new HashMap<>();
      // The current password is sent without any local check, so an empty one is left to the
      // server to reject.
      params.put("currentPassword", currentPasswordField.getText().toString());
      params.put("newPassword", newPasswordField.getText().toString());
      params.put("newPasswordRepeat", newPasswordRepeatField.getText().toString());

      new ApiClient(this).sendRequest("changePassword", params, true, getString(R.string.savingProcess), new ApiClient.ResponseCallback() {
        @Override
        public void onSuccessArray(JSONArray response) {
          // Success closes the screen without setting a result, unlike the birthday, city and mail
          // screens.
          AppUtils.showToast(context, getString(R.string.changePasswordSucceed));
          finish();
        }

        @Override
        public void onFailure(Object response, Exception error, final String message) {
          // Old errors are cleared first so only the error from this response stays on a field.
          currentPasswordField.setError(null);
          newPasswordField.setError(null);
          newPasswordRepeatField.setError(null);
          try {
            JSONObject object = new JSONObject(message);
            // The keys are checked in a fixed order and only the first one found is shown, so a
            // response naming both currentPassword and newPassword marks just the current-password
            // field.
            if (object.has("currentPassword")) {
              AppUtils.showMessageDialog(ChangePasswordActivity.this, object.optString("currentPassword"));
              currentPasswordField.setError(object.optString("currentPassword") );
            } else if (object.has("newPassword")) {
              AppUtils.showMessageDialog(ChangePasswordActivity.this, object.optString("newPassword"));
              newPasswordField.setError(object.optString("newPassword") );
            } else if (object.has("newPasswordRepeat")) {
              AppUtils.showMessageDialog(ChangePasswordActivity.this, object.optString("newPasswordRepeat"));
              newPasswordRepeatField.setError(object.optString("newPasswordRepeat") );
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }


      });
    }
  }

  /**
   * Runs every check without stopping early, so several errors can show at once; an empty new
   * password gets the "required" error and also the invalid-password toast, since length 0 is
   * below 5.
   */
  private boolean validateInputs() {
    boolean isValid = true;
    if (newPasswordField.getText().length() == 0) {
      newPasswordField.setError(getString(R.string.required));
      isValid = false;
    }
    if (newPasswordRepeatField.getText().length() == 0) {
      newPasswordRepeatField.setError(getString(R.string.required));
      isValid = false;
    }

    if (newPasswordField.getText().length() < 5) {
      Toast.makeText(this, getString(R.string.invalidPassword), Toast.LENGTH_LONG).show();
      isValid = false;
    } else if (!newPasswordField.getText().toString().equals(newPasswordRepeatField.getText().toString())) {
      Toast.makeText(this, getString(R.string.passwordRepeatFail), Toast.LENGTH_LONG).show();
      isValid = false;
    }

    return isValid;
  }
}
