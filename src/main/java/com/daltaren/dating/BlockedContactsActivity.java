/*
 * Lists the users the signed-in user has blocked and lets each one be unblocked. loadBlockedUsers
 * fetches the list from the server's getBlockedUser call and hands it to BlockedContactsAdapter,
 * whose unblock callback calls unblockUser. After a successful removeUserBlock the whole list is
 * fetched again, so the view matches the server's list. showEmptyState swaps the list for the
 * empty view when there is nothing to show or the load failed.
 */
package com.daltaren.dating;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.daltaren.dating.adapter.BlockedContactsAdapter;
import com.daltaren.dating.util.ApiRequest;
import com.daltaren.dating.util.AppUtils;

import java.util.HashMap;

import org.json.JSONArray;

public class BlockedContactsActivity extends FingerprintLockActivity {
	private ListView listView;

	public void loadBlockedUsers() {
		final ApiRequest apiRequest = new ApiRequest();
		apiRequest.execute(this, "getBlockedUser", null, true, null, getString(R.string.loadingProcess), new Runnable() {
			@Override
			public void run() {
				// A failed request also shows the empty view, so an error looks the same as having
				// no blocked users.
				if (apiRequest.getBoolean("success")) {
					JSONArray blockedUsers = apiRequest.getJsonArray("response");
					BlockedContactsAdapter adapter = new BlockedContactsAdapter(BlockedContactsActivity.this, blockedUsers);
					adapter.setListener(new BlockedContactsAdapter.UnblockListener() {
						@Override
						public void onUnblock(int contactId) {
							unblockUser(contactId);
						}
					});
					listView.setAdapter(adapter);
					showEmptyState(blockedUsers.length() == 0);
				} else {
					showEmptyState(true);
				}
			}
		});
	}

	public void unblockUser(int userId) {
		final ApiRequest apiRequest = new ApiRequest();
		HashMap<String, String> data = new HashMap<>();
		data.put("user_id", String.valueOf(userId));
		apiRequest.execute(this, "removeUserBlock", data, true, getString(R.string.loadingProcess), getString(R.string.pleaseWait), new Runnable() {
			@Override
			public void run() {
				if (apiRequest.getBoolean("success")) {
					AppUtils.showToast(BlockedContactsActivity.this, getString(R.string.unblockSuccess));
					loadBlockedUsers();
				}
			}
		});
	}

	/**
	 * Uses listView, so it must run only after onCreate has found the list.
	 */
	public void showEmptyState(boolean empty) {
		listView.setVisibility(empty ? View.GONE : View.VISIBLE);
		findViewById(R.id.empty).setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_blocked_contacts);

		listView = findViewById(android.R.id.list);

		loadBlockedUsers();
	}

	/**
	 * Home finishes the screen, then still falls through to the superclass, whose return value is
	 * used.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
