/*
 * Shows the privacy consent text and records the user's choice about personalised and
 * location-based ads. onCreateView loads a localised HTML text into the view. accept and decline,
 * wired through the binding class, both go through saveConsent, which writes local preference
 * flags and then posts the choice to the server. pay opens the ad-free screen and privacy opens
 * the terms page with the privacy section.
 */
package com.daltaren.dating.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import butterknife.ButterKnife;

import com.daltaren.dating.AdFreeActivity;
import com.daltaren.dating.MainActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.TermsActivity;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.Preferences;

import java.util.HashMap;
import java.util.Locale;

public class PrivacyConsentFragment extends Fragment {

    TextView text;
    TextView pay;

    /**
     * Both preference flags store the inverse of the consent, so accepting writes false to both
     * "disabled" keys; both server fields get the same 1 or 0.
     */
    private void saveConsent(boolean given) {
        Preferences.getPreferences(getContext())
            .edit()
            .putBoolean("ads_location_based_disabled", !given)
            .putBoolean("ads_personalized_disabled", !given)
            .apply();

        HashMap<String, String> postFields = new HashMap<String, String>();
        postFields.put("personalized", given? "1" : "0");
        postFields.put("location_based", given? "1" : "0");

        new ApiClient(getContext()).sendRequest(
            "setPrivacyConsent",
            postFields,
            true,
            getString(R.string.processing),
            new ApiClient.ResponseCallback() {
                @Override
                public void onFinish() {
                    // The refresh runs in onFinish, whatever the outcome, and only when the host
                    // is MainActivity.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity)getActivity()).refreshContent();
                    }
                }
            }
        );
    }

    void accept() {
        saveConsent(true);
    }

    void decline() {
        saveConsent(false);
    }

    void pay() {
        startActivity(new Intent(getContext(), AdFreeActivity.class));
    }

    void privacy() {
        startActivity(new Intent(getContext(), TermsActivity.class)
            .putExtra("page", "privacy"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_consent, container, false);
        ButterKnife.bind(this, view);

        Locale locale = AppUtils.getLocale(requireContext());

        // The German resource is used when the language is "de", and English for any other locale.
        int rawId = R.raw.consent_en;
        if (locale.getLanguage().equals("de")) {
            rawId = R.raw.consent_de;
        }

        String htmlString = AppUtils.readRaw(requireContext(), rawId);

        if (htmlString != null) {
            // The %appName% placeholder is replaced only when the raw text was read.
            htmlString = htmlString.replace("%appName%", getString(R.string.appName));
        }

        text.setText(Html.fromHtml(htmlString));

        // The pay button is always made visible here.
        pay.setVisibility(View.VISIBLE);

        return view;
    }

}
