/*
 * Runs the app-rating dialog and a feedback form. The stateful dialog and shouldShowRatingDialog
 * share two preferences: "rating_time" (epoch seconds, or -1 for never) and "rating_resume" (a
 * countdown of checks). Confirming a rating sends it to the server when it is non-zero and the
 * user is logged in. Ratings above 3 open the store listing. Lower ratings open this activity with
 * the rounded rating as an extra, so submit sends it with the note.
 */
package com.daltaren.dating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.daltaren.dating.util.ApiRequest;
import com.daltaren.dating.util.AppUtils;

import java.util.HashMap;

public class FeedbackActivity extends FingerprintLockActivity {

    private static final String TAG = FeedbackActivity.class.getSimpleName();

    /**
     * With stateful false, only Cancel and OK are offered, and no scheduling preferences are
     * written.
     */
    public static void showRatingDialog(final Context context, final boolean stateful) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = layoutInflater.inflate(R.layout.dialog_app_rating, null);
        final RatingBar ratingBar = layout.findViewById(R.id.ratingBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        if (stateful) {
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.askLater), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Ask later" postpones the prompt by 3 * 24 * 3600 = 259,200 seconds and
                    // resets the countdown to 5 checks.
                    sharedPreferences.edit().putInt("rating_resume", 5).
                            putLong("rating_time", System.currentTimeMillis() / 1000 + 3 * 24 * 3600).apply();
                    dialog.dismiss();
                }
            });

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dontAskAgain), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sharedPreferences.edit().putLong("rating_time", -1).apply();
                    dialog.dismiss();
                }
            });
        } else {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Math.round works on the float star value, so 3.5 becomes "4". The store check
                // below uses the raw value, so 3.5 > 3 also opens the store.
                String rating = String.valueOf(Math.round(ratingBar.getRating()));
                if (stateful) {
                    // Once a rating is confirmed, the stateful dialog is never scheduled again.
                    sharedPreferences.edit().putLong("rating_time", -1).apply();
                }
                // A rating of 0 stars is never sent.
                if (ratingBar.getRating() > 0 && AppUtils.isLoggedIn(context)) {
                    HashMap<String, String> args = new HashMap<>();
                    args.put("rating", rating);
                    new ApiRequest().execute(context, "addFeedback", args, true, null, null, null);
                }


                if (ratingBar.getRating() > 3) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + "com.example.dating"));
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, FeedbackActivity.class);
                    intent.putExtra("rating", rating);
                    context.startActivity(intent);
                }


                dialog.dismiss();
            }
        });

        //now that the dialog is set up, it's time to show it
        dialog.show();
    }

    public static boolean shouldShowRatingDialog(Context context) {
        boolean show = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        long ratingTime = sharedPreferences.getLong("rating_time", 0);
        int ratingResume = sharedPreferences.getInt("rating_resume", 0);

        long now = System.currentTimeMillis() / 1000;
        // The first call only schedules the prompt for 24 hours later with 5 checks to go, and
        // returns false.
        if (ratingTime == 0) {
            sharedPreferences.edit().putInt("rating_resume", 5).putLong("rating_time", (now + 24 * 3600)).apply();
        } else {
            // Returns true only once the time has passed and the counter is at or below 0. Each
            // other call decrements the counter, so it can go negative while the time is still
            // ahead. Example: time set 3 days out with counter 5. The first five calls bring it to
            // 0, later calls keep lowering it, and the first call after the time passes returns
            // true. No state is changed on that call.
            if (ratingTime != -1 && ratingTime < now && ratingResume <= 0) {
                show = true;
            } else if (ratingTime == -1) {
                Log.d(TAG, "Never show rating dialog");
            } else {
                sharedPreferences.edit().putInt("rating_resume", ratingResume - 1).apply();
                Log.d(TAG, "next rating dialog in " + (ratingResume - 1) + " resumes and " + ((ratingTime - now) / 60) + " min");
            }
        }

        return show;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void submit(View view) {
        EditText note = findViewById(R.id.note);
        String data = note.getText().toString();

        // An empty note only shows an error on the field, and nothing is sent.
        if (data.length() == 0) {
            note.setError(getString(R.string.required));
        } else {
            note.setError(null);

            HashMap<String, String> params = new HashMap<>();
            params.put("note", data);

            // The rating extra is present only when this screen was opened from the dialog after a
            // rating of 3 or less.
            if (getIntent().hasExtra("rating")) {
                params.put("rating", getIntent().getExtras().getString("rating"));
            }

            new ApiRequest().execute(this, "addFeedback", params, AppUtils.isLoggedIn(this), null, getString(R.string.sending), new Runnable() {
                @Override
                public void run() {
                    // The callback shows a thank-you message and closes the form.
                    AppUtils.showToast(FeedbackActivity.this, getString(R.string.thankYou));
                    finish();
                }
            });
        }

    }
}
