package com.daltaren.dating;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltaren.dating.adapter.FragmentAdapter;
import com.daltaren.dating.fragment.VisitsFragment;
import com.daltaren.dating.model.Visit;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;
import com.daltaren.dating.util.DataSync.SyncType;
import com.daltaren.dating.views.MyPagerSlidingTabStrip;

/**
 * Hosts two tabs: who visited me (IN) and whom I visited (OUT). The visits are synced into the
 * local database, which the tabs' loaders read.
 */
public class VisitsActivity extends FingerprintLockActivity {

    private static final String TAG = VisitsActivity.class.getSimpleName();

    @BindView(R.id.tabs)
    MyPagerSlidingTabStrip mTabStrip;

    @BindView(R.id.pager)
    ViewPager mViewPager;

    // true while a visits sync runs; a VisitsFragment restores its spinner from it
    public boolean syncing = false;

    private Context context;
    private ChatDatabaseHelper syncHelper;

    public void startSync() {
        Log.d(TAG, "sync");
        syncing = true;

        Runnable done = new Runnable() {
            @Override
            public void run() {
                syncing = false;
                // the lists reload through their loaders; only the spinners are stopped here
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    if (f instanceof VisitsFragment) {
                        ((VisitsFragment) f).stopRefreshing();
                    }
                }
            }
        };
        DataSync.syncVisits(context, syncHelper, done, done);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.tabs_pager_with_ads);

        ButterKnife.bind(this);

        if (!AppUtils.isLoggedIn(context)) {
            finish();
        } else {
            syncHelper = ChatDatabaseHelper.getInstance(context);

            FragmentAdapter adapter = new FragmentAdapter(this, getSupportFragmentManager(), new FragmentAdapter.FragmentProvider() {
                @Override
                public Fragment createFragment(int position) {
                    return VisitsFragment.newInstance(position == 0 ? Visit.Direction.IN : Visit.Direction.OUT);
                }
            }, new String[]{getString(R.string.visitsIn), getString(R.string.visitsOut)});

            mViewPager.setAdapter(adapter);
            mTabStrip.setViewPager(mViewPager);

            // sync visits if the last sync is older than 12 hours
            long nextSync = DataSync.getSyncTime(context, SyncType.VISITS, null) + 12 * 60 * 60 * 1000;
            if (nextSync < System.currentTimeMillis()) {
                startSync();
            }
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
