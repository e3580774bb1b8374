package com.daltaren.dating;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.DeviceInfo;

/**
 * Hilfe und FAQ der Website. Mit dem Extra "extra_show_meta" werden darunter App-Version, Gerät
 * und Nutzername für Support-Anfragen angezeigt.
 */
public class HelpActivity extends AppCompatActivity {

    public static final String EXTRA_SHOW_META = "extra_show_meta";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl("https://www.app-site.example/help.php?lang=" + AppUtils.getLocale(this).getLanguage().toUpperCase());

        TextView meta = findViewById(R.id.meta);
        if (getIntent().getBooleanExtra(EXTRA_SHOW_META, false)) {
            meta.setText(getString(R.string.helpMeta, AppUtils.getVersionName(this), AppUtils.getVersionCode(this), DeviceInfo.deviceName,
                    PreferenceManager.getDefaultSharedPreferences(this).getString("username", "-")));
            meta.setVisibility(View.VISIBLE);
        } else {
            meta.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
