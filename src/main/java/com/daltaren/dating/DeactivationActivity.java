/*
 * Lets the user deactivate their account by picking a reason in a radio group, optionally adding a
 * note, and confirming in a dialog. Confirming sends "deactivate" with the reason text and the
 * note. Only a reply whose "success" is true shows a second dialog, and dismissing that dialog in
 * any way logs the user out and restarts at LauncherActivity in a cleared task. Picking the sixth
 * radio button shows the note area.
 */
package com.daltaren.dating;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.ApiRequest;
import com.daltaren.dating.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeactivationActivity extends FingerprintLockActivity {
    private static final String TAG = DeactivationActivity.class.getSimpleName();

    /** views */
    RadioGroup reasonsGroup;


    /** confirm deactivation of user */
    public void confirmDeactivation() {
        //get reason text
        String reason="";
        // With no radio button chosen, an empty reason string is sent.
        if(reasonsGroup.getCheckedRadioButtonId() != View.NO_ID){
            RadioButton selectedReason=findViewById(reasonsGroup.getCheckedRadioButtonId());
            if(selectedReason!=null)
                reason=selectedReason.getText().toString();
        }
        // The note is read once, before the dialog opens, whichever reason is chosen. Edits made
        // while the dialog is showing are not sent.
        final String reasonNote=((EditText)findViewById(R.id.note)).getText().toString();
        //show dialog asking confirmation
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.deactivateProfil));
        dialog.setMessage(getString(R.string.deactivateProfilQuestion));
        // A final copy is needed because reason is reassigned above, so the listener cannot
        // capture reason itself.
        final String finalReason = reason;
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //send request to server
                final ApiRequest apiRequest=new ApiRequest();
                dialogInterface.dismiss();
                //show new success dialog
                final AlertDialog dialog = new AlertDialog.Builder(DeactivationActivity.this).create();
                dialog.setTitle(getString(R.string.deactivateProfil));
                dialog.setMessage(getString(R.string.deactivateProfilSuccess));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog.dismiss();
                    }
                });
                // A dismiss listener, rather than the OK button alone, means that closing the
                // dialog with back also logs the user out.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        AppUtils.logout(DeactivationActivity.this, new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccessArray(JSONArray response) {

                            }

                            @Override
                            public void onSuccess(JSONObject response) {

                            }

                            @Override
                            public void onFailure(Object result, Exception exception, String error) {

                            }

                            @Override
                            public void onCancel() {

                            }

                            // Only onFinish acts; the other callbacks ignore the logout result, so
                            // the app leaves this screen whatever the reply.
                            @Override
                            public void onFinish() {
                                Intent intent = new Intent(DeactivationActivity.this, LauncherActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                // pressing back cannot return to the signed-in screens.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                DeactivationActivity.this.finish();
                            }
                        });
                    }
                });
                HashMap<String, String> params=new HashMap<>();
                params.put("reason", finalReason);
                params.put("reasonNote", reasonNote);
                apiRequest.execute(DeactivationActivity.this, "deactivate", params, true, null, getString(R.string.pleaseWait), new Runnable() {
                    @Override
                    public void run() {
                        // ApiRequest runs this on failure too, so only a successful reply shows
                        // the success dialog that leads to the logout.
                        if (apiRequest.getBoolean("success")) {
                            dialog.show();
                        }
                    }
                });
            }
        });
        // Cancelling only closes the dialog; no request is sent.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_deactivation);

        Button submit=findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeactivation();
            }
        });
        //show - hide 'other' options
        reasonsGroup=findViewById(R.id.reasons);
        reasonsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The note area is visible only while radioButton6 is checked and hidden for every
                // other choice.
                findViewById(R.id.reason6Note).setVisibility(radioGroup.getCheckedRadioButtonId()==R.id.radioButton6 ? View.VISIBLE :View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation icon press
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and leaves without
            // deactivating.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
