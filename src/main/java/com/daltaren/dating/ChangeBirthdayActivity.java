/*
 * Lets the user pick a new birthday in a date picker and sends it to the server with the
 * "changeBirthday" request. The stored "birthday" preference is parsed to fill the field and to
 * seed the picker. The picker's choice is held in the calendar field, and submit reads that same
 * field to build the request. Only after the server reports success is the new value written back
 * to preferences, and the activity then finishes with RESULT_OK.
 */
package com.daltaren.dating;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.DateFormatter;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeBirthdayActivity extends FingerprintLockActivity {
  private static final String logTag = ChangeBirthdayActivity.class.getSimpleName();
  private EditText birthdayField;
  /**
   * Stays null until the date field is first tapped, so submit sends nothing unless the picker has
   * been opened at least once.
   */
  private Calendar calendar;
  private SharedPreferences preferences;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    // The layout must be inflated before ButterKnife.bind, because the generated binding looks up
    // the submit view in it.
    setContentView(R.layout.activity_change_birthday);
    ButterKnife.bind(this);

    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    birthdayField = findViewById(R.id.birthday);
    try {
      // If the stored birthday is missing (empty string) or cannot be parsed, the ParseException
      // is caught and the field keeps its layout text.
      birthdayField.setText(DateFormatter.mediumDate.format(DateFormatter.isoDate.parse(preferences.getString("birthday", ""))));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    birthdayField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The calendar is built only on the first tap; later taps reopen the picker on the date
        // chosen last time, not on the stored value.
        if (calendar == null) {
          calendar = Calendar.getInstance();
          // Falls back to the current moment when the stored birthday cannot be parsed, so the
          // picker opens on today's date.
          Date userBirthday = new Date();
          try {
            userBirthday = DateFormatter.isoDate.parse(preferences.getString("birthday", ""));
          } catch (ParseException e) {
            e.printStackTrace();
          }
          calendar.setTime(userBirthday);
        }
        DatePickerDialog datePicker = DatePickerDialog
            .newInstance(
                new DatePickerDialog.OnDateSetListener() {
                  @Override
                  public void onDateSet(
                      DatePickerDialog dialog,
                      int year,
                      int monthOfYear,
                      int dayOfMonth) {
                    // Only year, month and day change; the time of day carried over from the
                    // parsed or current date stays in the calendar.
                    calendar.set(year, monthOfYear, dayOfMonth);
                    birthdayField.setText(
                        DateFormatter.mediumDate.format(new Date(calendar.getTimeInMillis())));
                    birthdayField.setError(null);
                    // Months are zero-based here, as for Calendar.MONTH, so picking 3 March 1990
                    // logs "Selected Date: 1990-2-3".
                    Log.d(logTag, "Selected Date: " + year + "-" + monthOfYear + "-" + dayOfMonth);
                  }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.setVibrate(false);
        datePicker.setCloseOnSingleTapDay(false);
        datePicker.show(getSupportFragmentManager(), "datePicker");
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
    if (calendar != null) {
      // Formats the picked date with the same isoDate formatter that reads the preference, so the
      // value sent and later stored round-trips through onCreate.
      final String birthday = DateFormatter.isoDate.format(calendar.getTimeInMillis());
      HashMap<String, String> params = new HashMap<>();
      params.put("birthday", birthday);
      new ApiClient(this)
          .sendRequest(
              "changeBirthday",
              params,
              true,
              getString(R.string.pleaseWait),
              new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                  AppUtils.showToast(
                      ChangeBirthdayActivity.this, getString(R.string.savingSuccess));
                  // The preference is updated only here, after the server accepted the change;
                  // leaving without submitting, or a failed request, keeps the old value.
                  preferences.edit().putString("birthday", birthday).apply();
                  setResult(Activity.RESULT_OK);
                  finish();
                }

                @Override
                public void onSuccessArray(JSONArray response) {}

                @Override
                public void onFailure(Object response, Exception error, String message) {
                  // On failure with a message, the dialog's OK action closes the screen; when the
                  // message is null nothing is shown and the activity stays open.
                  if (message != null) {
                    AppUtils.showOkDialog(ChangeBirthdayActivity.this, message, new Runnable() {
                      @Override
                      public void run() {
                        ChangeBirthdayActivity.this.finish();
                      }
                    });
                  }
                }

                @Override
                public void onCancel() {}

                @Override
                public void onFinish() {
                }
              });
    }
  }


}
