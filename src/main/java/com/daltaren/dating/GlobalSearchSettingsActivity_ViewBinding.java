/*
 * Connects the required R.id.action_accept view to GlobalSearchSettingsActivity.accept through a
 * DebouncingOnClickListener, which ignores taps that come in quick succession, so a double tap
 * closes the screen once.
 */
package com.daltaren.dating;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class GlobalSearchSettingsActivity_ViewBinding implements Unbinder {
	public GlobalSearchSettingsActivity_ViewBinding(final GlobalSearchSettingsActivity target, final View source) {
		final View view = Utils.findRequiredView(source, R.id.action_accept, "method 'accept'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(final View v) {
				target.accept();
			}
		});
	}

	@Override
	public void unbind() {
	}
}
