/*
 * Hosts the user's own profile editor as three swipeable pages (profile, character, interests) in
 * a ViewPager with a tab strip, and saves a page's edits whenever the user leaves it. saveTab asks
 * each matching fragment to save and passes a callback that reports back with the page position.
 * When the save should also close the screen, a progress dialog is shown and doubles as a busy
 * flag, and the relevant callback dismisses it, sets RESULT_OK and finishes. A 30-second timer
 * offers a retry if the dialog is still showing. The accept button, back key and home arrow save
 * the current page and close, and onPause saves every page without closing.
 */
package com.daltaren.dating;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.adapter.FragmentAdapter;
import com.daltaren.dating.fragment.CharacterFragment;
import com.daltaren.dating.fragment.MyInterestsFragment;
import com.daltaren.dating.fragment.MyProfileFragment;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.views.MyPagerSlidingTabStrip;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Screen with tabs where the user edits his own profile information.
 */
public class MyProfileActivity extends FingerprintLockActivity {

    private static final String TAG = MyProfileActivity.class.getSimpleName();

    @BindView(R.id.pager)
    ViewPager mViewPager;
    @BindView(R.id.tabs)
    MyPagerSlidingTabStrip mTabStrip;

    /**
     * Stays null when the user is not logged in or when setup throws a NullPointerException, so
     * saveTab checks it before touching any fragment.
     */
    private FragmentAdapter pagerAdapter;
    /**
     * Index of the page shown before the latest page change, so onPageSelected can save the page
     * being left rather than the one just selected.
     */
    private int currentTab = 0;
    /**
     * Created only by finishing saves; while it is showing, saveTab treats a save as in flight and
     * does nothing. The field keeps its value after dismissal.
     */
    private AlertDialog progressDialog;
    /**
     * Number of save callbacks received since the last saveTab call started; all three callback
     * types share and increment it.
     */
    private int savedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_pager_fb_accepet_without_ads);
        ButterKnife.bind(this);

        // settings for action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title is the stored username, or empty when none is stored.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle(preferences.getString("username", ""));

        // The check runs before the adapter is built, so a logged-out user leaves the activity
        // with pagerAdapter still null.
        if (!AppUtils.isLoggedIn(this)) {
            finish();
            return;
        }

        // A NullPointerException during setup is only printed, which can leave the adapter or the
        // page listener unset.
        try {
            // set up the tab pages
            pagerAdapter = new FragmentAdapter(this, getSupportFragmentManager(), new FragmentAdapter.FragmentProvider() {
                @Override
                public Fragment createFragment(int position) {
                    // Positions other than 0, 1 and 2 yield null; the title array below lists the
                    // pages in the same order.
                    Fragment fragment = null;
                    switch (position) {
                        case 0:
                            fragment = new MyProfileFragment();
                            break;
                        case 1:
                            fragment = new CharacterFragment();
                            break;
                        case 2:
                            fragment = new MyInterestsFragment();
                            break;
                    }
                    return fragment;
                }
            }, new String[]{getString(R.string.profile), getString(R.string.title_activity_my_chr), getString(R.string.interests)});
            mViewPager.setAdapter(pagerAdapter);
            // Jumps to the page from the "tab" extra (0 if absent), which becomes currentTab. The
            // change listener is attached afterwards, so this jump triggers no save.
            mViewPager.setCurrentItem(getIntent().getIntExtra("tab", 0));
            currentTab = mViewPager.getCurrentItem();
            // bind the viewPager with tabs
            mTabStrip.setViewPager(mViewPager);
            // Attached after setCurrentItem, so the first page change that reaches this listener
            // comes from the user or the tab strip.
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Saves the page being left without closing, then records the new one. For
                    // example, swiping from page 0 to page 1 saves only the profile page.
                    saveTab(currentTab, false);
                    currentTab = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.action_accept)
    void accept() {
        // When the views failed to bind there is nothing to save, so the screen closes at once;
        // otherwise closing waits for the save callback.
        if (mViewPager != null)
            saveTab(mViewPager.getCurrentItem(), true);
        else
            finish();
    }

    /**
     * tab is a page index, or -1 to save every page; finish decides whether a progress dialog is
     * shown and whether the screen closes once the save reports back.
     */
    private void saveTab(final int tab, final boolean finish) {
        Log.d(TAG, "save tab: " + tab + "; finish: " + finish);
        // A finishing save shows the dialog until it completes or times out, so a second call in
        // that window (a double tap on accept, a swipe) is ignored rather than starting
        // overlapping saves.
        if (progressDialog != null && progressDialog.isShowing()) {
            Log.d(TAG, "skip saving. already running.");
        } else {
            // show a progress dialog till saving is done
            if (finish)
                progressDialog = ProgressDialog.show(this, null, getString(R.string.savingProcess));

            // Reset on every call so the "all pages saved" test below counts only this round's
            // callbacks.
            savedCount = 0;
            if (pagerAdapter != null)
                try {
                    // A fragment is saved when its type matches and its index equals tab, or when
                    // tab is -1; a null fragment fails every instanceof test and is skipped.
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        Fragment fragment = pagerAdapter.getFragmentAt(i);
                        if (fragment instanceof MyProfileFragment && (tab == i || tab == -1)) {
                            ((MyProfileFragment) fragment).save(new OnFinishListener() {
                                @Override
                                public void onTabSaved(final int position) {
                                    Log.d(TAG, "Tab " + position + " saved");
                                    savedCount++;
                                    // Closes when the reporting position equals the requested
                                    // page, or when every page has reported. For example, accept
                                    // on page 1 closes as soon as the character fragment reports
                                    // position 1; with tab -1 and three pages it waits for the
                                    // third callback.
                                    if (finish && (tab == position || savedCount == pagerAdapter.getCount()) && progressDialog != null) {
                                        Log.d(TAG, "All finished. Close.");
                                        // all tabs saved -> close
                                        progressDialog.dismiss();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            });
                        }
                        // save character
                        else if (fragment instanceof CharacterFragment && (tab == i || tab == -1)) {
                            ((CharacterFragment) fragment).save(new OnFinishListener() {
                                @Override
                                public void onTabSaved(final int position) {
                                    Log.d(TAG, "Tab " + position + " saved");
                                    savedCount++;
                                    // Same closing rule as the profile callback above, applied to
                                    // the character page.
                                    if (finish && (tab == position || savedCount == pagerAdapter.getCount()) && progressDialog != null) {
                                        Log.d(TAG, "All finished. Close.");
                                        // all tabs saved -> close
                                        progressDialog.dismiss();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            });
                        }
                        // save interests
                        else if (fragment instanceof MyInterestsFragment && (tab == i || tab == -1)) {
                            ((MyInterestsFragment) fragment).save(new OnFinishListener() {
                                @Override
                                public void onTabSaved(final int position) {
                                    Log.d(TAG, "Tab " + position + " saved");
                                    savedCount++;
                                    // Same closing rule again, for the interests page.
                                    if (finish && (tab == position || savedCount == pagerAdapter.getCount()) && progressDialog != null) {
                                        Log.d(TAG, "All finished. Close.");
                                        // all tabs saved -> close
                                        progressDialog.dismiss();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // An exception stops the loop, so later pages are not saved; the timeout below
                    // is still armed for finishing saves.
                    FirebaseCrash.log("MyProfileActivity.save() -> " + e.getMessage());
                    e.printStackTrace();
                }

            // 30000 ms is 30 seconds. If the dialog is still showing by then, the save is treated
            // as timed out.
            if (finish) {
                // timeout handling
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A completed save has already dismissed the dialog, so in that case this
                        // runnable does nothing.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(MyProfileActivity.this);
                            builder.setMessage(R.string.connectionTimeout);
                            builder.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Retries with the same page and closing behaviour; the dialog
                                    // is no longer showing, so the busy check passes.
                                    saveTab(tab, true);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel only closes the alert, which leaves the screen open
                                    // with the unsaved page.
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                }, 30000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; the save callback finishes it. The default back
        // behaviour runs only when the views failed to bind.
        if (mViewPager != null) {
            saveTab(mViewPager.getCurrentItem(), true);
        } else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            // The action bar's up arrow behaves exactly like the accept button.
            case android.R.id.home:
                // back arrow in the action bar
                accept();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here clears the busy flag so the save below is not skipped. The closing
        // callbacks test only that the dialog field is non-null, so a pending finishing save can
        // still close the screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // save all tabs
        saveTab(-1, false);
    }

    /**
     * Callback handed to each fragment's save method; the fragment reports its own page position,
     * which saveTab compares with the requested tab.
     */
    public abstract static class OnFinishListener {
        public abstract void onTabSaved(int position);
    }
}
