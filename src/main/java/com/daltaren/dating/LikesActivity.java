/*
 * Shows three LikesFragment tabs in a pager with an ad banner below: matches, people who like the
 * user, and people the user likes. onCreate stops at once for a logged-out user. Otherwise it
 * builds the pager and calls refreshFragments when the last likes sync is more than twelve hours
 * old. refreshFragments turns on the loading state of each attached LikesFragment, has DataSync
 * fetch likes into the chat database, and turns loading off again in the callback. Each lifecycle
 * callback releases the banner and the database only after a null check.
 */
package com.daltaren.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

import com.daltaren.dating.adapter.FragmentAdapter;
import com.daltaren.dating.ads.AdHelper;
import com.daltaren.dating.fragment.FacesFragment;
import com.daltaren.dating.fragment.LikesFragment;
import com.daltaren.dating.model.Member;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;
import com.daltaren.dating.views.MyPagerSlidingTabStrip;
import com.daltaren.dating.views.MyViewPager;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class LikesActivity extends BaseActivity {
	/**
	 * Both views are set by LikesActivity_ViewBinding during ButterKnife.bind, before onCreate
	 * uses them.
	 */
	MyViewPager mViewPager;
	MyPagerSlidingTabStrip mTabStrip;

	private AdView adView;

	private final static String TAG = LikesActivity.class.getSimpleName();
	private Context context;
	private ChatDatabaseHelper database;


	/**
	 * The list fetched here is also used in the sync callback, so a fragment added while the sync
	 * runs is never switched to loading or back.
	 */
	public void refreshFragments() {
		final List<Fragment> fragments = getSupportFragmentManager().getFragments();
		try {
			for (int i = 0; i < fragments.size(); i++) {
				final Fragment fragment = fragments.get(i);
				if (fragment instanceof LikesFragment) {
					((LikesFragment)fragment).showLoading(true);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		DataSync.syncLikes(context, database, new Runnable() {
			public void run() {
				try {
					for (final Fragment fragment : fragments) {
						if (fragment instanceof LikesFragment) {
							((LikesFragment) fragment).showLoading(false);
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Only request code 100 with RESULT_OK is handled here; every result still reaches the
	 * superclass afterwards, which passes it on to the fragments.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only the first fragment in the manager is reloaded, and only if it is a FacesFragment.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			final Fragment f = getSupportFragmentManager().getFragments().get(0);
			if (f instanceof FacesFragment) {
				((FacesFragment) f).reloadFaces(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.tabs_pager_with_ads);
		ButterKnife.bind(this);

		// Leaves before database and adView exist; onDestroy, onPause and onResume check them
		// for null for this reason.
		if (!AppUtils.isLoggedIn(context)) {
			finish();
			return;
		}

		database = ChatDatabaseHelper.getInstance(context);

		try {
			final FragmentAdapter adapter = new FragmentAdapter(LikesActivity.this, getSupportFragmentManager(),
					new FragmentAdapter.FragmentProvider() {
						@Override
						public Fragment createFragment(final int position) {
							// Positions 0 to 2 follow the order of the three titles below; any
							// other position gives null.
							switch (position) {
							case 0:
								return LikesFragment.newInstance(Member.RelationType.MATCH);
							case 1:
								return LikesFragment.newInstance(Member.RelationType.LIKE_ME);
							case 2:
								return LikesFragment.newInstance(Member.RelationType.I_LIKE);
							}
							return null;
						}
					},
					new String[] { getString(R.string.matchHits), getString(R.string.matchLikesMe), getString(R.string.matchMyLikes) });

			// A limit of 4 is larger than the three pages, so every page stays alive once it has
			// been created and none is rebuilt on swiping.
			mViewPager.setOffscreenPageLimit(4);
			mViewPager.setAdapter(adapter);
			// Swiping starts off; onPageSelected turns it on for any page but the first.
			mViewPager.setPagingEnabled(false);

			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(final int state) {
					// The options menu is redrawn on each scroll state change, such as a drag
					// starting or the pager settling.
					invalidateOptionsMenu();
				}

				@Override
				public void onPageSelected(final int position) {
					mViewPager.setPagingEnabled(position > 0);
				}
			});

			mTabStrip.setViewPager(mViewPager);
		} catch (final NullPointerException e) {
			e.printStackTrace();
		}

		// Block refresh for 12h
		final long nextSync = DataSync.getSyncTime(context, DataSync.SyncType.LIKES, null) + DateUtils.HOUR_IN_MILLIS * 12;
		try {
			// If the last likes sync was 13 hours ago, nextSync is an hour in the past and
			// refreshFragments runs; after 11 hours it does not, and the stored data is shown.
			if (nextSync < System.currentTimeMillis()) {
				refreshFragments();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}


		// adView only serves as a flag for the lifecycle callbacks below, because the AdHelper
		// calls there take the activity, not the view.
		adView = AdHelper.createBanner(this, findViewById(R.id.adContent), "faces_banner");
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			AdHelper.destroyBanner(this);
		}

		if (database != null) {
			database.close();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			AdHelper.pauseBanner(this);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (adView != null) {
			AdHelper.resumeBanner(this);
		}
		super.onResume();
	}
}
