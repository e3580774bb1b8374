package com.daltaren.dating.ads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.LinearLayout;

import com.daltaren.dating.util.Preferences;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;

import java.util.WeakHashMap;

/**
 * Creates the banner and interstitial ads. Each activity keeps at most one banner, so the
 * activity's lifecycle calls can pause, resume and destroy it by the activity alone.
 */
public class AdHelper {

    private static final WeakHashMap<Activity, AdView> banners = new WeakHashMap<>();

    /**
     * Remote ad settings (e.g. profile_interstitial_count) stored under "ad_settings", or null.
     */
    @Nullable
    public static JSONObject getAdSettings(Context context) {
        return Preferences.getJsonObject(context, "ad_settings");
    }

    /**
     * Adds a smart banner to the container and starts loading it. Returns null and shows nothing
     * once the ad-free version is bought.
     */
    @Nullable
    public static AdView createBanner(Activity activity, LinearLayout container, String unitId) {
        if (container == null || Preferences.getPreferences(activity).getBoolean("adfree_activated", false)) {
            return null;
        }
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(unitId);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        banners.put(activity, adView);
        return adView;
    }

    public static InterstitialAd createInterstitial(Context context, String unitId) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    public static void destroyBanner(Activity activity) {
        AdView adView = banners.remove(activity);
        if (adView != null) {
            adView.destroy();
        }
    }

    public static void pauseBanner(Activity activity) {
        AdView adView = banners.get(activity);
        if (adView != null) {
            adView.pause();
        }
    }

    public static void resumeBanner(Activity activity) {
        AdView adView = banners.get(activity);
        if (adView != null) {
            adView.resume();
        }
    }
}
