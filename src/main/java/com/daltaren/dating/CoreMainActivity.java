package com.daltaren.dating;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltaren.dating.adapter.ContactListAdapter;
import com.daltaren.dating.loaders.ContactLoader;
import com.daltaren.dating.model.Contact;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;
import com.daltaren.dating.util.SwipeDeleteHelper;

import java.util.ArrayList;

/**
 * Base of the dashboard: the left drawer with the menu and the right drawer with the contacts
 * (pull to refresh syncs them, a swipe deletes one with undo, a tap opens the chat).
 */
public class CoreMainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<Contact>> {

    public static final int RESULT_EXIT = RESULT_FIRST_USER + 1;

    private static final int LOADER_CONTACTS = 1;

    LinearLayout leftDrawer;
    RelativeLayout rightDrawer;
    NavigationView navigationView;
    SwipeRefreshLayout contactsRefreshLayout;
    RecyclerView contactsList;
    TextView contactsEmptyView;

    protected DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ContactListAdapter contactsAdapter;

    /**
     * Called once the content view is bound.
     */
    protected void setupDrawers() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawerOpen, R.string.drawerClose) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                onDrawerShown(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // contacts
        contactsAdapter = new ContactListAdapter(this, new ContactListAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(View v, ContactListAdapter.ViewHolder holder) {
                drawerLayout.closeDrawers();
                ChatActivity.start(CoreMainActivity.this, holder.contact.asUserProfile());
            }
        });
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        contactsList.setAdapter(contactsAdapter);
        SwipeDeleteHelper.attach(this, contactsList);
        contactsRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncContacts();
            }
        });
        getSupportLoaderManager().initLoader(LOADER_CONTACTS, null, this);
    }

    /**
     * Fetches the contacts from the server; the loader reloads the list when they are stored.
     */
    public void syncContacts() {
        contactsRefreshLayout.setRefreshing(true);
        DataSync.syncContacts(this, ChatDatabaseHelper.getInstance(this), new Runnable() {
            @Override
            public void run() {
                contactsRefreshLayout.setRefreshing(false);
            }
        });
    }

    protected void onDrawerShown(View drawerView) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && (drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END))) {
            drawerLayout.closeDrawers();
        } else {
            // tells the launcher below, if any, to close as well
            setResult(RESULT_EXIT);
            super.onBackPressed();
        }
    }

    @Override
    public Loader<ArrayList<Contact>> onCreateLoader(int id, Bundle args) {
        return new ContactLoader(this, ChatDatabaseHelper.getInstance(this));
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Contact>> loader, ArrayList<Contact> data) {
        contactsAdapter.setContacts(data);
        contactsAdapter.notifyDataSetChanged();
        contactsEmptyView.setVisibility(data == null || data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Contact>> loader) {
        contactsAdapter.setContacts(new ArrayList<Contact>());
        contactsAdapter.notifyDataSetChanged();
    }

    void menuHelp() {
        drawerLayout.closeDrawers();
        startActivity(new Intent(this, HelpActivity.class));
    }

    void menuAdFree() {
        drawerLayout.closeDrawers();
        startActivity(new Intent(this, AdFreeActivity.class));
    }

    void menuShare() {
        drawerLayout.closeDrawers();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.appName));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText, getString(R.string.appName)));
        startActivity(Intent.createChooser(share, getString(R.string.menuShare)));
    }

    void about() {
        drawerLayout.closeDrawers();
        startActivity(new Intent(this, AboutActivity.class));
    }
}
