package com.daltaren.dating;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Passwort vergessen: sendet die eingegebene Mail-Adresse an die API, die einen Link zum
 * Zurücksetzen verschickt.
 */
public class RecoverActivity extends AppCompatActivity {

    /**
     * VIEW: Mail-Adresse.
     */
    EditText mail;

    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        unbinder = ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void submit() {
        String address = mail.getText().toString().trim();
        if (address.isEmpty()) {
            AppUtils.showToast(this, getString(R.string.fillAll));
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("mail", address);

        new ApiClient(this).sendRequest("recoverPassword", params, false, getString(R.string.pleaseWait), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                AppUtils.showOkDialog(RecoverActivity.this, getString(R.string.recoverMailSent), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(Object result, Exception exception, String error) {
                if (error != null && !error.isEmpty()) {
                    AppUtils.showMessageDialog(RecoverActivity.this, error);
                }
            }
        });
    }
}
