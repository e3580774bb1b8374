package com.daltaren.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.daltaren.dating.adapter.LikesPagerAdapter;
import com.daltaren.dating.ads.AdManager;
import com.daltaren.dating.ads.AdProvider;
import com.daltaren.dating.fragment.LikesFragment;
import com.daltaren.dating.fragment.ReloadFragment;
import com.daltaren.dating.model.Likes;
import com.daltaren.dating.utils.AppUtils;
import com.daltaren.dating.utils.ChatDatabase;
import com.daltaren.dating.utils.PermissionHelper2;
import com.daltaren.dating.views.MyPagerSlidingTabStrip;
import com.daltaren.dating.views.MyViewPager;
import com.google.android.gms.ads.AdSize;

import java.util.List;

public class LikesActivity extends BaseActivity implements AdProvider.AdListener {
	MyViewPager mViewPager;
	MyPagerSlidingTabStrip mTabStrip;

	private AdManager adHelper;

	private final static String LIKES_TAG = LikesActivity.class.getSimpleName();
	private Context appContext;
	private ChatDatabase database;


	/**
	 * Marks every LikesFragment loading, syncs likes, then clears loading in the callback. The
	 * list is captured before the sync, so fragments added later are not cleared.
	 */
	public void refreshFragments() {
		final List<Fragment> fragments = getSupportFragmentManager().p();
		try {
			for (int i = 0; i < fragments.size(); i++) {
				final Fragment fragment = fragments.get(i);
				if (fragment instanceof LikesFragment) {
					((LikesFragment)fragment).setLoading(true);
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		PermissionHelper2.syncLikes(appContext, database, new Runnable() {
			public void run() {
				try {
					for (final Fragment fragment : fragments) {
						if (fragment instanceof LikesFragment) {
							((LikesFragment) fragment).setLoading(false);
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		final String tag = "onActivityResult " + requestCode + " " + resultCode;
		// Only the first fragment in the manager is reloaded, and only if it is a ReloadFragment.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			final Fragment f = getSupportFragmentManager().p().get(0);
			if (f instanceof ReloadFragment) {
				((ReloadFragment) f).reload(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		getSupportActionBar().d(true);

		setContentView(R.layout.tabs_pager_with_ads);
		ButterKnife.bind(this);

		// Leaves before database and adHelper exist; onDestroy, onPause and onResume check them
		// for null for this reason.
		if (!AppUtils.isLoggedIn(appContext)) {
			finish();
			return;
		}

		database = ChatDatabase.getInstance(appContext);

		adHelper = AdManager.create(this);

		try {
			final LikesPagerAdapter adapter = new LikesPagerAdapter(LikesActivity.this, getSupportFragmentManager(),
					new LikesPagerAdapter.PageFactory() {
						@Override
						public Fragment createFragment(final int position) {
							// Positions follow the title order below; any position above 2 gets
							// null.
							switch (position) {
							case 0:
								return LikesFragment.newInstance(Likes.LikeKind.MATCH);
							case 1:
								return LikesFragment.newInstance(Likes.LikeKind.LIKE_ME);
							case 2:
								return LikesFragment.newInstance(Likes.LikeKind.I_LIKE);
							}
							return null;
						}
					},
					new String[] { getString(R.string.matchHits), getString(R.string.matchLikesMe), getString(R.string.matchMyLikes) });

			// The limit is above the three pages, so all of them stay in the fragment manager
			// where refreshFragments can reach them.
			mViewPager.setOffscreenPageLimit(4);
			mViewPager.setAdapter(adapter);
			// Swiping starts off; the b callback turns it on for any page but the first.
			mViewPager.setPagingEnabled(false);

			mViewPager.a(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				}

				@Override
				public void a(final int position) {
					invalidateOptionsMenu();
				}

				@Override
				public void b(final int position) {
					mViewPager.setPagingEnabled(position > 0);
				}
			});

			mTabStrip.setViewPager(mViewPager);
		} catch (final NullPointerException e) {
			e.printStackTrace();
		}

		// Block refresh for 12h
		final long nextSync = PermissionHelper2.getLastSync(appContext, PermissionHelper2.SyncType.LIKES, null) + DateUtils.HOUR_IN_MILLIS * 12;
		final String tag = "nextSync " + nextSync;
		try {
			if (nextSync < System.currentTimeMillis()) {
				refreshFragments();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}


		adHelper.loadBanner((FrameLayout) findViewById(R.id.adContent), "faces_banner", AdSize.SMART_BANNER);
	}

	@Override
	protected void onDestroy() {
		if (adHelper != null) {
			adHelper.destroy();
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
		if (adHelper != null) {
			adHelper.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (adHelper != null) {
			adHelper.resume();
		}
		super.onResume();
	}

	@Override
	public void onAdEvent() {

	}

	@Override
	public void onAdClicked() {

	}

	@Override
	public void onAdClosed() {

	}

	@Override
	public void onAdFailedToLoad(final int i) {

	}


	@Override
	public void onAdLoaded() {

	}

}
