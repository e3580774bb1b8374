package com.daltaren.dating;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.daltaren.dating.util.AppUtils;

/**
 * Über die App: Version, Nutzungsbedingungen, Impressum und Lizenzen. Ein langer Druck auf das
 * Logo öffnet die Debug-Einstellungen.
 */
public class AboutActivity extends AppCompatActivity {

    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        unbinder = ButterKnife.bind(this);

        ((TextView) findViewById(R.id.version)).setText(getString(R.string.aboutVersion, AppUtils.getVersionName(this)));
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

    private void showPage(String page) {
        Intent intent = new Intent(this, TermsActivity.class);
        intent.putExtra(TermsActivity.EXTRA_PAGE, page);
        startActivity(intent);
    }

    void terms() {
        showPage("terms");
    }

    void imprint() {
        showPage("imprint");
    }

    void licences() {
        showPage("licences");
    }

    boolean debug() {
        startActivity(new Intent(this, DebugActivity.class));
        return true;
    }
}
