/*
 * Shows a four-tab pager of one faces page and three like lists (matches, who likes me, my likes),
 * with a banner and rate-limited interstitial ads. onCreate closes the screen for logged-out
 * users. Otherwise it builds the pages, wires the tab strip, and starts a likes sync when the last
 * one is over 12 hours old. sync turns loading indicators on in every like-list fragment, then off
 * again in DataSync's completion callback. The search-settings menu item appears only on the faces
 * page, and a RESULT_OK return from that screen reloads the faces.
 */
package com.daltaren.dating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltaren.dating.ads.AdHelper;
import com.daltaren.dating.adapter.FragmentAdapter;
import com.daltaren.dating.fragment.FacesFragment;
import com.daltaren.dating.fragment.LikesFragment;
import com.daltaren.dating.intro.IntroManager;
import com.daltaren.dating.model.Member.RelationType;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;
import com.daltaren.dating.util.DataSync.SyncType;
import com.daltaren.dating.util.Preferences;
import com.daltaren.dating.views.MyPagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

import org.json.JSONObject;

public class FacesActivity extends FingerprintLockActivity {

    private static final String TAG = FacesActivity.class.getSimpleName();

    @BindView(R.id.tabs)
    MyPagerSlidingTabStrip mTabStrip;

    @BindView(R.id.pager)
    ViewPager mViewPager;

    private Context context;
    /**
     * Holds an interstitial from creation until it is shown; it is reset to null after showing so
     * that the next request builds a new one.
     */
    private InterstitialAd interstitialAd;



    /**
     * Shared chat database helper, passed to DataSync.syncLikes.
     */
    private ChatDatabaseHelper syncHelper;

    private void showInterstitialAd() {
        // A ready ad is shown at once, but only while the window has focus; without focus nothing
        // is shown and the ad is kept for a later call.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (hasWindowFocus()) {
                interstitialAd.show();
                interstitialAd = null;
            } else {
                Log.d("interst", "Can't show interstitialAd: Window has no focus.");
            }
        } else {
            // A null or still-loading ad is replaced by a new one. Its listener shows it as soon
            // as it loads, again only if the window still has focus then.
            if (hasWindowFocus()) {
                Log.d("interst", "showInterstitialAd: create");
                interstitialAd = AdHelper.createInterstitial(context, "YOUR_INTERSTITIAL_AD_UNIT_ID");
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (hasWindowFocus()) {
                            interstitialAd.show();
                            interstitialAd = null;
                        } else {
                            Log.d("interst", "Can't show interstitialAd: Window has no focus.");
                        }
                        super.onAdLoaded();
                    }
                });
            }
        }
    }



    public void sync() {
        Log.d(TAG, "sync");
        // The fragment list is read once, and the completion callback reuses that same list to
        // turn the indicators off.
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();

        try {
            for (Fragment f : fragments) {
                if (f instanceof LikesFragment) {
                    ((LikesFragment) f).showLoading(true);
                }
            }
        } catch (Exception e) {
            // Any exception while walking the list, such as iterating a null list, is only
            // printed, and the sync still starts.
            e.printStackTrace();
        }

        DataSync.syncLikes(context, syncHelper, new Runnable() {
            @Override
            public void run() {
                try {
                    for (Fragment f : fragments) {
                        if (f instanceof LikesFragment) {
                            ((LikesFragment) f).showLoading(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true only when settings enable it, ad-free is not activated, and at least the
     * interval in seconds has passed since the stored time. Example: last shown 100 s ago with the
     * default 180 gives 100000 - 180000 = -80000 ms, logged as -80, so the result is false.
     */
    public boolean shouldShowInterstitial() {
        SharedPreferences sharedPreferences = Preferences.getPreferences(context);
        // Defaults to 0 when no ad has been shown, so restMillis is roughly the current epoch time
        // and the interval check passes on first use.
        long lastShownTime = sharedPreferences.getLong("ad_interstitial_faces_time", 0);
        JSONObject adSettings = AdHelper.getAdSettings(context);
        boolean active = adSettings != null && adSettings.optBoolean("match_interstitial_active") && !sharedPreferences.getBoolean("adfree_activated", false);
        long interval = adSettings != null ? adSettings.optLong("match_interstitial_interval", 180) : 180;
        // Example: interval 180 s and last shown 200 s ago gives 200000 - 180000 = 20000 ms, which
        // is not negative, so an ad may be shown.
        long restMillis = System.currentTimeMillis() - lastShownTime - interval * 1000;

        Log.d("interst", "interstitial active: " + active);
        Log.d("interst", "interstitial interval: " + interval);
        Log.d("interst", "rest time: " + (restMillis / 1000));

        return active && restMillis >= 0;
    }

    //returns true if showing an interstitial ad was attempted
    public boolean showInterstitialAdIfPossible() {
        SharedPreferences sharedPreferences = Preferences.getPreferences(context);
        boolean result;
        if (shouldShowInterstitial()) {
            Log.d("interst", "showInterstitialAdIfPossible: show");
            showInterstitialAd();
            // The timestamp is stored even if showInterstitialAd shows nothing for lack of focus,
            // so the next attempt must wait a full interval.
            sharedPreferences.edit().putLong("ad_interstitial_faces_time", System.currentTimeMillis()).apply();
            result = true;
        } else {
            Log.d("interst", "showInterstitialAdIfPossible: not possible");
            result = false;
        }
        return result;
    }

    public void loadInterstitialAdIfPossible() {
        // Creates the ad ahead of time, without a show listener, so a later showInterstitialAd
        // finds it loaded and shows it at once. The stored timestamp is not changed here.
        if (interstitialAd == null && shouldShowInterstitial()) {
            Log.d("interst", "createInterstitialAd");
            interstitialAd = AdHelper.createInterstitial(context, "YOUR_INTERSTITIAL_AD_UNIT_ID");
        } else {
            Log.d("interst", "loadInterstitialAdIfPossible: not possible");
        }
    }

    public boolean isInterstitialAdLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // Request code 100 is the one used when opening SearchSettingsActivity from the menu.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // Takes the first fragment the manager reports, expected to be the faces page at
            // position 0. Any other fragment type is only logged.
            Fragment f = getSupportFragmentManager().getFragments().get(0);
            if (f instanceof FacesFragment) {
                Log.d(TAG, "load");
                ((FacesFragment) f).reloadFaces(true);
            } else {
                Log.d(TAG, "not instance of FacesPlayFragment");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        IntroManager im = IntroManager.getInstance(this);
        // While intro overlays are still showing, Back removes them and the activity stays open.
        if (im != null && !im.isAllDismissed()) {
            im.removeIntroViews();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, because the sync, ad and preference helpers all read this
        // field.
        context = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.tabs_pager_with_ads);


        // Must follow setContentView so that the pager and tab strip views exist when they are
        // bound.
        ButterKnife.bind(this);

        if (!AppUtils.isLoggedIn(context)) {
            // A logged-out user gets no pages, no sync and no banner.
            finish();
        } else {
            syncHelper = ChatDatabaseHelper.getInstance(context);

            try {
                //create adapter
                FragmentAdapter adapter = new FragmentAdapter(this, getSupportFragmentManager(), new FragmentAdapter.FragmentProvider() {
                    @Override
                    public Fragment createFragment(int position) {
                        Fragment f = null;
                        // Positions 0 to 3 match the order of the four titles passed below. Any
                        // other position returns null.
                        switch (position) {
                            case 0:
                                f = FacesFragment.newInstance();
                                break;
                            case 1:
                                f = LikesFragment.newInstance(RelationType.MATCH);
                                break;
                            case 2:
                                f = LikesFragment.newInstance(RelationType.LIKE_ME);
                                break;
                            case 3:
                                f = LikesFragment.newInstance(RelationType.I_LIKE);
                                break;
                        }
                        return f;
                    }
                }, new String[]{getString(R.string.matchTitle), getString(R.string.matchHits), getString(R.string.matchLikesMe), getString(R.string.matchMyLikes)});

                // With four pages, a limit of 4 keeps every page attached. All LikesFragments then
                // stay in the fragment manager, where sync looks them up.
                mViewPager.setOffscreenPageLimit(4);
                mViewPager.setAdapter(adapter);
                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Rebuilds the menu so onPrepareOptionsMenu can update the search item's
                        // visibility after a page change.
                        invalidateOptionsMenu();
                    }
                });
                mTabStrip.setViewPager(mViewPager);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

            // sync likes if the last sync is older than 12 hours
            long nextSync = DataSync.getSyncTime(context, SyncType.LIKES, null) + 12 * 60 * 60 * 1000;
            // 12 * 60 * 60 * 1000 is 43,200,000 ms, which fits in an int before it is added to the
            // long sync time.
            Log.d(TAG, "nextSync " + nextSync);
            try {
                if (nextSync < System.currentTimeMillis()) {
                    sync();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            AdHelper.createBanner(this, findViewById(R.id.adContent), "YOUR_FACES_BANNER_AD_UNIT_ID");
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_faces, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_search_settings:
                // The result comes back to onActivityResult under request code 100.
                startActivityForResult(new Intent(this, SearchSettingsActivity.class), 100);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mViewPager != null) {
            // The search-settings item is shown only on page 0, the faces page.
            menu.findItem(R.id.menu_search_settings).setVisible(mViewPager.getCurrentItem() == 0);
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
