/*
 * Shows two settings pages, account and notifications, in a ViewPager with a tab strip for a
 * logged-in user. onCreate binds the views, then either finishes at once for a logged-out user or
 * builds a FragmentAdapter whose provider makes a new fragment for each requested position and
 * whose titles come from two string resources. The tab opened first comes from the "tab" extra.
 */
package com.daltaren.dating;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltaren.dating.adapter.FragmentAdapter;
import com.daltaren.dating.fragment.AccountSettingsFragment;
import com.daltaren.dating.fragment.NotificationSettingsFragment;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.views.MyPagerSlidingTabStrip;

/**
 * Shows the account and notification settings in tabs.
 */
public class PreferencesActivity extends FingerprintLockActivity {

	private static final String TAG = PreferencesActivity.class.getSimpleName();

	@BindView(R.id.pager) ViewPager mViewPager;
	@BindView(R.id.tabs) MyPagerSlidingTabStrip mTabStrip;



	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabs_pager_without_ads);
		ButterKnife.bind(this);

		//noinspection ConstantConditions
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Nothing is attached for a logged-out user; the activity just finishes.
		if (!AppUtils.isLoggedIn(this)){

			finish();

		} else {

			try {

				final FragmentAdapter fragmentAdapter = new FragmentAdapter(
					this,
					getSupportFragmentManager(),
					new FragmentAdapter.FragmentProvider() {
						@Override
						public Fragment createFragment(int position) {

							PreferenceFragmentCompat fragment;
							// Position 1 gives notification settings; 0 and any other position
							// fall back to account settings.
							switch (position) {

								case 1:
									fragment = new NotificationSettingsFragment();
									break;

								default:
									fragment = new AccountSettingsFragment();
									break;
							}

							return fragment;
						}
					},
					new String[]{
									getString(R.string.account),
									getString(R.string.notifications)
					}
				);

				// A limit of 2 covers both pages, so neither is destroyed when switching tabs.
				mViewPager.setOffscreenPageLimit(2);
				mViewPager.setAdapter(fragmentAdapter);
				// A missing "tab" extra opens page 0, the account settings.
				mViewPager.setCurrentItem(getIntent().getIntExtra("tab", 0));

				mTabStrip.setViewPager(mViewPager);
				mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int index) {
					}
				});

			} catch (NullPointerException e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()){

			// Home button on the Action Bar
			case android.R.id.home:
				// Up navigation only finishes; no result is set.
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
