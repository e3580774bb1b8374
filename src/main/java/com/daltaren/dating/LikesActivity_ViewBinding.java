/*
 * Fills LikesActivity's pager and tab strip from R.id.pager and R.id.tabs when ButterKnife.bind
 * runs; if either view is missing or of another type, binding fails.
 */
package com.daltaren.dating;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.views.MyPagerSlidingTabStrip;
import com.daltaren.dating.views.MyViewPager;

public class LikesActivity_ViewBinding implements Unbinder {
	public LikesActivity_ViewBinding(final LikesActivity target, final View source) {
		target.mViewPager = Utils
				.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'",
						MyViewPager.class);
		target.mTabStrip = Utils
				.findRequiredViewAsType(source, R.id.tabs, "field 'mTabStrip'",
						MyPagerSlidingTabStrip.class);
	}

	@Override
	public void unbind() {
	}
}
