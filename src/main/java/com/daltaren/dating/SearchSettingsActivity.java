/*
 * Hosts three search-setting pages in a swipeable tab strip: basic settings, extended filters and
 * username search. FragmentAdapter builds each page by its position. The reset menu item asks for
 * confirmation and then tells each live page fragment to clear its values, while accept and Up
 * simply finish. RESULT_OK with the launching intent is set once at the end of onCreate, so every
 * close of this screen, including back, reports RESULT_OK.
 */
package com.daltaren.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.adapter.FragmentAdapter;
import com.daltaren.dating.fragment.SearchSettingsBasicFragment;
import com.daltaren.dating.fragment.SearchSettingsExtendedFragment;
import com.daltaren.dating.fragment.SearchUsernameFragment;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.views.MyPagerSlidingTabStrip;

public class SearchSettingsActivity extends FingerprintLockActivity {

    private static final String TAG = SearchSettingsActivity.class.getSimpleName();

    @BindView(R.id.tabs)
    MyPagerSlidingTabStrip mTabStrip;
    @BindView(R.id.pager)
    ViewPager mViewPager;

    /**
     * Walks the fragments that the manager currently holds rather than asking the adapter. Each
     * page type has its own reset method: resetSettings, resetFilters or clearUsername. The
     * success toast appears even when no fragment matched. An exception from any reset skips the
     * toast and is only logged.
     */
    public void resetFilters() {
        try {
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof SearchSettingsBasicFragment) {
                    ((SearchSettingsBasicFragment) frag).resetSettings();
                    continue;
                } else if (frag instanceof SearchSettingsExtendedFragment) {
                    ((SearchSettingsExtendedFragment) frag).resetFilters();
                    continue;
                } else if (frag instanceof SearchUsernameFragment) {
                    ((SearchUsernameFragment) frag).clearUsername();
                }
            }
            Toast.makeText(this, R.string.filterResetSuccess, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.action_accept)
    void accept() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_search_settings);
        ButterKnife.bind(this);

        // finish only queues the close, so onCreate carries on, builds the pager and still sets
        // the result.
        if (!AppUtils.isLoggedIn(this)) {
            finish();
        }

        try {
            FragmentAdapter adapter = new FragmentAdapter(this, getSupportFragmentManager(), new FragmentAdapter.FragmentProvider() {
                @Override
                public Fragment createFragment(int pos) {
                    Fragment fragment = null;
                    switch (pos) {
                        case 0:
                            fragment = SearchSettingsBasicFragment.newInstance();
                            break;
                        case 1:
                            fragment = SearchSettingsExtendedFragment.newInstance();
                            break;
                        case 2:
                            fragment = SearchUsernameFragment.newInstance();
                            break;
                    }
                    return fragment;
                }
            }, new String[]{getString(R.string.searchSettings), getString(R.string.searchSettingsExtended), getString(R.string.searchAProfile)});
            // A limit of 3 with three pages keeps every page alive. Values entered on one tab
            // therefore survive swiping, and resetFilters can reach all three fragments.
            mViewPager.setOffscreenPageLimit(3);
            mViewPager.setAdapter(adapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int state) {
                    // Rebuilds the options menu each time the swipe state changes between idle,
                    // dragging and settling.
                    invalidateOptionsMenu();
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                public void onPageSelected(int position) {

                }
            });
            mTabStrip.setViewPager(mViewPager);

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        setResult(Activity.RESULT_OK, getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true, and anything else returns whatever the superclass reports.
        boolean out = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_reset:
                AlertDialog.Builder alert = new AlertDialog.Builder(SearchSettingsActivity.this);
                alert.setMessage(R.string.filterResetQuestion);
                // Only the positive button resets. The negative button just dismisses the dialog.
                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resetFilters();
                    }
                });

                alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
                break;

            default:
                out = super.onOptionsItemSelected(item);
                break;
        }
        return out;
    }

}
