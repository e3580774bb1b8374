/*
 * Gives NotificationsActivity its empty view and RecyclerView during ButterKnife.bind; both are
 * required, so binding fails rather than leaving either field null.
 */
package com.daltaren.dating;

import android.view.View;

import android.support.v7.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NotificationsActivity_ViewBinding implements Unbinder {
	public NotificationsActivity_ViewBinding(final NotificationsActivity target, final View source) {
		target.emptyView = Utils.findRequiredView(source, R.id.emptyView, "field 'emptyView'");
		target.list = Utils
				.findRequiredViewAsType(source, R.id.list, "field 'list'",
						RecyclerView.class);
	}

	@Override
	public void unbind() {
	}
}
