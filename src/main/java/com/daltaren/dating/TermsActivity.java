package com.daltaren.dating;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.daltaren.dating.util.AppUtils;

/**
 * Zeigt eine Seite der Website (Standard: Nutzungsbedingungen; Extra "page", z.B. "privacy") und
 * schliesst mit "Akzeptieren".
 */
public class TermsActivity extends AppCompatActivity {

    public static final String EXTRA_PAGE = "page";

    /**
     * VIEW: Inhalt.
     */
    WebView webView;

    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        unbinder = ButterKnife.bind(this);

        String page = getIntent().getStringExtra(EXTRA_PAGE);
        if (page == null) {
            page = "terms";
        }
        // The manifest's label is the terms' title; the other pages show their own.
        switch (page) {
            case "imprint": setTitle(R.string.aboutImprint); break;
            case "licences": setTitle(R.string.aboutLicences); break;
            case "privacy": setTitle(R.string.consentPrivacy); break;
        }

        // Links stay inside this view, as in AppUtils.showTerms.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl("https://www.app-site.example/" + page + ".php?lang=" + AppUtils.getLocale(this).getLanguage().toUpperCase());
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

    void accept() {
        setResult(RESULT_OK);
        finish();
    }
}
