/*
 * Lets the reporter pick which of the reported user's pictures or chat messages a report concerns,
 * and returns their ids. onCreate rebuilds the user and checks "content_type": 100 fetches the
 * profile pictures from the server into a grid, and any other value loads the stored chat through
 * a loader. The chat path syncs from the server when the user is a contact whose messages were
 * never synced. Each adapter reports selections through ResultCallback, which fills resultIntent
 * and enables submit while something is selected; submit returns resultIntent with RESULT_OK.
 */
package com.daltaren.dating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.ButterKnife;

import com.daltaren.dating.adapter.ChatMessageAdapter;
import com.daltaren.dating.adapter.PicturesAdapter;
import com.daltaren.dating.loaders.MessagesLoader;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.model.Picture;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;
import android.support.design.widget.Snackbar;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OffencesSpecificationActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<ArrayList<Message>> {

    private static final String TAG = OffencesSpecificationActivity.class.getSimpleName();

    /**
     * Identifies the messages loader in this activity's LoaderManager, so loadMessages can find
     * and restart it.
     */
    private static final int MESSAGES_LOADER_ID = 2;

    // views
    ProgressBar progress;

    LinearLayout specifyPictures;
    GridView picturesGrid;

    LinearLayout specifyMessages;
    RecyclerView chatRecyclerView;

    /**
     * Enabled and disabled by the selection callbacks, depending on whether the current selection
     * is empty.
     */
    AppCompatButton submit;

    private User user;
    private ChatMessageAdapter chatAdapter;

    /**
     * One intent shared by both callbacks; each call overwrites its extras, so submit always
     * returns the latest selection.
     */
    private Intent resultIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_offences_specification);

        ButterKnife.bind(this);

        user = User.fromJsonString(getIntent().getStringExtra("user"));
        if (user.getUserId() == -1) {
            AppUtils.showToast(this, getString(R.string.profilNotFound));

            finish();
            return;
        }

        // INVISIBLE keeps both panels' layout space while neither has content; the chosen load
        // makes one of them visible.
        specifyPictures.setVisibility(View.INVISIBLE);
        specifyMessages.setVisibility(View.INVISIBLE);

        // A missing extra gives -1 and takes the chat branch; only exactly 100 loads pictures.
        int contentType = getIntent().getIntExtra("content_type", -1);
        if (contentType == 100) {
            // load pictures
            loadPictures(user);
        } else {
            // load chat
            loadMessages(user);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, Up included, closes without setting a result, so the caller sees a
        // cancel and clears its content choice.
        finish();
        return true;
    }

    void submit() {
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void loadPictures(User user) {
        progress.setVisibility(View.VISIBLE);

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user.getUserIdAsString());

        ApiClient apiClient = new ApiClient(this);
        apiClient.sendRequest("getProfile", params,  true, null, new ApiClient.ResponseCallback() {

            @Override
            public void onFinish() {
                progress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // from server
                    JSONArray picturesJson = json.getJSONArray("pictures");

                    // create picture list
                    ArrayList<Picture> pictures = new ArrayList<>();
                    // The id arrives as a string and is parsed to an int; a non-numeric id throws
                    // and is caught below, so the grid is never shown.
                    for (int i = 0; i < picturesJson.length(); i++) {
                        JSONObject pictureJson = picturesJson.getJSONObject(i);
                        Picture picture = new Picture();
                        picture.setPictureId(Integer.parseInt(pictureJson.getString("id")));
                        picture.setFile(pictureJson.getString("file"));
                        pictures.add(picture);
                    }

                    PicturesAdapter adapter = new PicturesAdapter(OffencesSpecificationActivity.this,
                        R.layout.item_offences_spec_pic, pictures,
                        new ResultCallback() {
                            @Override
                            public void onResult(ArrayList<?> resultList) {
                                int k = 0;
                                long[] contentIds = new long[resultList.size()];
                                for (k=0; k<resultList.size(); k++) {
                                    Picture item = (Picture) resultList.get(k);
                                    contentIds[k] = item.getPictureId();
                                }

                                submit.setEnabled(resultList.size() > 0);
                                resultIntent.putExtra("content_type", 100);
                                resultIntent.putExtra("id_list", contentIds);
                            }
                        }, 10);

                    specifyPictures.setVisibility(View.VISIBLE);
                    picturesGrid.setAdapter(adapter);
                    picturesGrid.setDrawSelectorOnTop(true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object errorResponse, Exception e, String error) {

                // Every error path ends with finish(). "Profile not found" is matched exactly
                // against the server text, and a server status error (ConnectException) shows no
                // toast.
                if (error != null && error.equals("Profile not found")) {
                    AppUtils.showToast(OffencesSpecificationActivity.this,
                        getString(R.string.profilNotFound));
                } else {
                    if (e instanceof ConnectException) {
                        // server exceptions are not shown
                    } else if (e instanceof ApiClient.OfflineException) {
                        AppUtils.showToast(OffencesSpecificationActivity.this,
                            getString(R.string.offline));
                    } else {
                        AppUtils.showToast(OffencesSpecificationActivity.this,
                            getString(R.string.apiCallError));
                    }
                }

                if (e != null) {
                    e.printStackTrace();
                }

                finish();
            }

            @Override
            public void onCancel() {
                // A cancelled request also closes the screen, with no result set.
                finish();
            }
        });
    }

    private void loadMessages(User user) {
        progress.setVisibility(View.VISIBLE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Stacking from the end keeps a short conversation at the bottom of the view, as in a
        // chat.
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(false);

        specifyMessages.setVisibility(View.VISIBLE);
        chatRecyclerView.setScrollContainer(true);
        chatRecyclerView.setLayoutManager(layoutManager);

        chatAdapter = new ChatMessageAdapter(this, user,
            new ResultCallback() {
                @Override
                public void onResult(ArrayList<?> resultList) {
                    int k = 0;
                    long[] contentIds = new long[resultList.size()];
                    for (k=0; k<resultList.size(); k++) {
                        Message item = (Message) resultList.get(k);
                        contentIds[k] = item.getMessageId();
                    }

                    submit.setEnabled(resultList.size() > 0);
                    resultIntent.putExtra("content_type", 101);
                    resultIntent.putExtra("id_list", contentIds);
                }
            }, 2);
        chatRecyclerView.setAdapter(chatAdapter);

        // show all user's messages
        try {
            // contact user
            Bundle args = new Bundle();
            // onCreateLoader reads this id back from the same Bundle.
            args.putInt("user_id", user.getUserId());

            LoaderManager loaderManager = LoaderManager.getInstance(OffencesSpecificationActivity.this);
            Loader<?> messagesLoader = loaderManager.getLoader(MESSAGES_LOADER_ID);

            // restart an existing loader, otherwise start a new one
            if (messagesLoader != null)
                loaderManager.restartLoader(MESSAGES_LOADER_ID, args, this);
            else
                loaderManager.initLoader(MESSAGES_LOADER_ID, args, this);

        } catch (Exception e) {
            // Any failure here is reported along with its stack trace, and the user sees a fixed
            // English message.
            AppUtils.reportError(this, "loadMessages", Arrays.toString(e.getStackTrace()));
            e.printStackTrace();

            AppUtils.showToast(OffencesSpecificationActivity.this, "Failed to load chat");
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Message>> loader) {
        // Detaches the adapter so the list no longer shows data from the loader being reset.
        if (chatRecyclerView != null) {
            chatRecyclerView.setAdapter(null);
        }
    }

    @Override
    public Loader<ArrayList<Message>> onCreateLoader(int id, Bundle bundle) {

        // The bundle is always the args passed in loadMessages, so "user_id" is present.
        return new MessagesLoader(this, bundle.getInt("user_id"));
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Message>> loader,
                  ArrayList<Message> messages) {
        // Ignores results that arrive before the adapter exists or without a list.
        if (chatAdapter == null || messages == null)
            return;

        chatAdapter.setUser(user);
        chatAdapter.setMessages(messages);
        chatAdapter.notifyDataSetChanged();

        try {
            if (chatRecyclerView != null) {
                // scroll down to the bottom message
                chatRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // if messages have not been synced yet
        ChatDatabaseHelper chatDb = ChatDatabaseHelper.getInstance(this);
        // A contact whose message sync time is 0 has never been synced, so loadContacts keeps the
        // progress bar visible until the server sync ends. In every other case the progress bar is
        // hidden here, and an empty list shows the snackbar.
        boolean isContact = chatDb.hasContact(user.getUserId());

        boolean messagesSynced = DataSync.getSyncTime(this,
            DataSync.SyncType.MESSAGES, user.getUserId()) != 0;
        if (isContact && !messagesSynced) {
            loadContacts();

        } else {
            progress.setVisibility(View.INVISIBLE);

            // show 'no entries' snackbar
            if (messages.size() == 0) {
                showNoEntriesSnackbar();
            }
        }
    }

    /*
     * Callback for the selected content items
     */
    public static abstract class ResultCallback {
        /**
         * Receives the adapter's selected items; the callbacks here cast them to Picture or
         * Message.
         */
        public abstract void onResult(ArrayList<?> resultList);
    }

    /**
     * Syncs contacts first when their sync time is 0, then this user's messages; otherwise it
     * syncs messages only. Either path hides the progress bar and closes the chat database once
     * messages are loaded. Exceptions are printed, and the progress bar then stays visible.
     */
    public void loadContacts() {
        try {
            ChatDatabaseHelper chatDb = ChatDatabaseHelper.getInstance(this);

            long lastSyncAvailable =
                DataSync.getSyncTime(OffencesSpecificationActivity.this,
                    DataSync.SyncType.CONTACTS, null);
            if (lastSyncAvailable == 0) {
                // sync contacts, then messages
                DataSync.syncContacts(OffencesSpecificationActivity.this, chatDb,
                    new Runnable() {
                        @Override
                        public void run() {
                            DataSync.loadMessages(user.getUserId(),
                                0, 0, OffencesSpecificationActivity.this,
                                chatDb,
                                new DataSync.MessagesCallback() {
                                    @Override
                                    public void onLoaded(ArrayList<Message> messages) {
                                        progress.setVisibility(View.INVISIBLE);
                                        chatDb.close();
                                    }
                                });
                        }
                    });
            } else {
                // sync messages
                DataSync.loadMessages(user.getUserId(),
                    0, 0, OffencesSpecificationActivity.this, chatDb,
                    new DataSync.MessagesCallback() {
                        @Override
                        public void onLoaded(ArrayList<Message> messages) {
                            progress.setVisibility(View.INVISIBLE);
                            chatDb.close();
                        }
                    });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The snackbar stays until its cancel action is tapped, which closes the screen with no
     * result.
     */
    private void showNoEntriesSnackbar() {
        Snackbar snack = Snackbar.make(findViewById(R.id.myCoordinatorLayout),
            R.string.noEntries, Snackbar.LENGTH_INDEFINITE);
        snack.setAction(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        snack.show();
    }

}
