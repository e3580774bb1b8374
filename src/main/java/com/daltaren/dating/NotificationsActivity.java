/*
 * Lists conversations from UnreadLoader in a vertical RecyclerView with dividers, and shows an
 * empty view when there are none. Tapping a row marks it read in memory and in the chat database,
 * then opens that profile. The clear menu item empties the stored notifications. On destroy the
 * screen drops the loader, marks the notifications seen and closes the database.
 */
package com.daltaren.dating;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;

import butterknife.ButterKnife;

import com.daltaren.dating.adapter.NotificationsListAdapter;
import com.daltaren.dating.loader.UnreadLoader;
import com.daltaren.dating.model.Conversation;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DividerItemDecoration;

import java.util.ArrayList;

public class NotificationsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<Conversation>> {

	View emptyView;

	RecyclerView list;

	private NotificationsListAdapter adapter;
	private ChatDatabaseHelper database;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		ButterKnife.bind(this);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		database = ChatDatabaseHelper.getInstance(this);

		adapter = new NotificationsListAdapter(this, new NotificationsListAdapter.ItemClickListener(){
			@Override
			public void onItemClick(final View view, final Conversation item) {
				// Updates the in-memory item and then, by its id, the stored notification, so both
				// hold the read state.
				item.markRead();
				ProfileActivity.start(NotificationsActivity.this, item);
				if (database != null) {
					database.markNotificationRead(item.getId());
				}
			}
		});

		final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(OrientationHelper.VERTICAL);
		list.setLayoutManager(layoutManager);
		list.setAdapter(adapter);
		list.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

		// initLoader reuses a loader with this id that is still alive and hands its last data to
		// onLoadFinished instead of loading again.
		getSupportLoaderManager().initLoader(UnreadLoader.getLoaderId(), null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_notifications, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// This runs on every destroy, rotation included, so a recreated screen starts a fresh load
		// and the notifications already count as seen.
		getSupportLoaderManager().destroyLoader(UnreadLoader.getLoaderId());

		if (database != null) {
			database.markNotificationsSeen();
			database.close();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_clear:
			if (database != null) {
				// Only the stored notifications are cleared; the adapter is not touched here.
				database.clearNotifications();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public Loader<ArrayList<Conversation>> onCreateLoader(final int id, final Bundle args) {
		return new UnreadLoader(this);
	}

	@Override
	public void onLoadFinished(final Loader<ArrayList<Conversation>> loader, final ArrayList<Conversation> data) {
		// A null result leaves the rows and the empty view as they were; with 0 items emptyView is
		// shown, and with 3 it is made invisible but keeps its layout space.
		if (adapter != null && data != null) {
			adapter.setItems(data);
			adapter.notifyDataSetChanged();
		}
		if (emptyView != null && data != null) {
			emptyView.setVisibility(data.size() == 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onLoaderReset(final Loader<ArrayList<Conversation>> loader) {
		// Detaching the adapter stops the list from drawing data that the reset loader no longer
		// provides.
		if (list != null) {
			list.setAdapter(null);
		}
	}
}
