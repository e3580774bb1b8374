/*
 * Lists contacts from the local chat database in a vertical RecyclerView and returns the tapped
 * contact to the calling screen. A loader with id 1 reads the contacts through ContactLoader using
 * the shared database helper, and onLoadFinished passes each result to the adapter. The loader is
 * started in onCreate and restarted on every onResume, so the list reloads whenever the screen
 * comes back. A tap puts the contact's toString() form in the "contactUser" extra and finishes
 * with RESULT_OK.
 */
package com.daltaren.dating;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.daltaren.dating.adapter.ContactListAdapter;
import com.daltaren.dating.loaders.ContactLoader;
import com.daltaren.dating.model.Contact;
import com.daltaren.dating.util.ChatDatabaseHelper;

import java.util.ArrayList;

public class SelectContactActivity extends AppCompatActivity
    implements LoaderManager.LoaderCallbacks<ArrayList<Contact>> {

    private ChatDatabaseHelper contactDb;
    private RecyclerView contactList;
    private ContactListAdapter contactAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        // Init database
        contactDb = ChatDatabaseHelper.getInstance(this);

        // Init contact list
        contactAdapter = new ContactListAdapter(
            SelectContactActivity.this
            , new ContactListAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(View view, ContactListAdapter.ViewHolder item) {
                // The intent that started this activity is reused as the result intent, so any
                // extras the caller passed are returned along with "contactUser".
                Intent intent = getIntent();
                intent.putExtra("contactUser", item.contact.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        LinearLayoutManager contactListLayout = new LinearLayoutManager(this);
        contactListLayout.setOrientation(RecyclerView.VERTICAL);
        contactList = findViewById(R.id.list);
        contactList.setLayoutManager(contactListLayout);
        contactList.setAdapter(contactAdapter);

        // Start the contacts loader
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected void onDestroy() {
        contactDb.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reload contacts.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public Loader<ArrayList<Contact>> onCreateLoader(int id, Bundle args) {
        // Creates the contacts loader.
        return new ContactLoader(this, contactDb);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Contact>> loader,
                               ArrayList<Contact> data) {

        // Contacts updated, updating adapter.
        if (contactAdapter != null && data != null) {
            // A null result leaves the list as it was.
            contactAdapter.setContacts(data);
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Contact>> loader) {
        // Clearing adapter
        if (contactList != null) {
            // Detaches the adapter. Nothing in this class attaches it again, so the list stays
            // empty after a reset.
            contactList.setAdapter(null);
        }
    }

}
