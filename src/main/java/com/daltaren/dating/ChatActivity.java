/*
 * Runs a one-to-one chat screen. It reads the contact from the launch intent, shows that contact's
 * messages from a local SQLite store through a loader, and keeps that store in step with a remote
 * API. Sending writes the message locally first with saveMessage, posts it with sendMessageRemote,
 * then records the outcome with saveLocalMessage; the content-URI notifications after local writes
 * make the loader redeliver to showMessages. fetchChatStatus asks the server for block state,
 * online state and newer messages, while syncMessages and loadMoreMessages pull history. A
 * broadcast receiver, registered from onResume to onPause, drives a typing subtitle with a timed
 * reset, and shared preferences record which contact's chat is in the foreground.
 */
package com.daltaren.dating;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daltaren.dating.ads.AdHelper;
import com.daltaren.dating.adapter.ChatAdapter;
import com.daltaren.dating.adapter.ImagePagerAdapter;
import com.daltaren.dating.loaders.ContactLoader;
import com.daltaren.dating.loaders.MessagesLoader;
import com.daltaren.dating.model.Contact;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;
import com.daltaren.dating.util.DateFormatter;
import com.daltaren.dating.util.PermissionUtils;
import com.daltaren.dating.util.Preferences;
import com.daltaren.dating.gcm.GcmIntentService;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.images.ImagePickActivity;
import com.daltaren.dating.images.TempImageFiles;
import com.daltaren.dating.views.RoundedImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FingerprintLockActivity implements LoaderManager.LoaderCallbacks {

    private final static String TAG = ChatActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on ACTIVITY_GALLERY,
     * and the settings screen opened with ACTIVITY_PERMISSION_SETTINGS returns without any
     * handling.
     */
    private static final int ACTIVITY_GALLERY = 1;
    private static final int ACTIVITY_PERMISSION_SETTINGS = 2;
    /**
     * ButterKnife fills these views in onCreate through ButterKnife.bind, so they are null before
     * that call.
     */
    @BindView(R.id.chatRequest)
    View chatRequest;
    @BindView(R.id.chatRequestAccept)
    View chatRequestAccept;
    @BindView(R.id.chatRequestDecline)
    View chatRequestDecline;
    @BindView(R.id.sendImage)
    ImageView sendImage;
    @BindView(R.id.input)
    EditText input;
    @BindView(R.id.sendButton)
    ImageButton sendButton;
    @BindView(R.id.placeholder)
    View placeholder;
    @BindView(R.id.loadMoreProgressBar)
    ProgressBar loadMoreProgressBar;
    @BindView(R.id.emptyView)
    View emptyView;
    @BindView(R.id.progressBox)
    View progressBox;
    @BindView(R.id.loadMoreView)
    View loadMoreView;
    @BindView(R.id.listView)
    RecyclerView listView;
    @BindView(R.id.emptyViewImage)
    RoundedImageView emptyViewImage;
    @BindView(R.id.emptyViewInfo)
    TextView emptyViewInfo;
    /**
     * True until the first loader delivery reaches showMessages. That delivery scrolls straight to
     * the newest message and chooses between a full sync and a status fetch, then clears the flag;
     * onResume reads false to mean that first load has already happened.
     */
    public boolean autoScroll = true;
    public User contact;
    /**
     * Online or last-active text from the latest fetchChatStatus; setTypingSubtitle(false) puts it
     * back after the typing indicator ends.
     */
    public String subtitleText = "";
    /**
     * Set by the scroll listener before loadMoreMessages and cleared by the sync callbacks. While
     * set it blocks further page requests and stops showMessages from scrolling.
     */
    public boolean loadingMore = false;
    /**
     * Cleared when a load-more sync returns zero messages, which stops paging. A full sync through
     * syncMessages(0, 0) sets it true again.
     */
    public boolean hasMoreMessages = true;
    /**
     * chatBlocked makes fetchChatStatus return early; userBlocked decides whether the block menu
     * item unblocks at once or asks before blocking. loadMessages resets both.
     */
    public boolean chatBlocked = false;
    public boolean userBlocked = false;
    private ChatDatabaseHelper databaseHelper;
    private ApiClient apiClient;
    private ImageLoader imageLoader;
    /**
     * Time in milliseconds of the last typingChat request, used to send at most one request per 30
     * seconds.
     */
    private long lastTypingSent = 0;
    private boolean contactOnline = false;
    private ChatAdapter messageAdapter;
    private boolean attachmentAllowed = false;
    /**
     * Size of the previously delivered message list; showMessages scrolls only when the new size
     * differs.
     */
    private int lastMessageCount = 0;
    /**
     * Send time of the message at index 0 of the adapter. loadMoreMessages passes it as the
     * olderThan bound, so it stays null, and paging does nothing, until a parse succeeds.
     */
    private Date firstMessageDate;
    /**
     * Kept so that onRequestPermissionsResult can run pickImage again with the same gallery or
     * camera action.
     */
    private String pendingPermissionAction;
    /**
     * Single-thread timer that is created lazily by the typing receiver and shut down in
     * onDestroy. typingFuture is the pending reset of the typing subtitle.
     */
    private ScheduledExecutorService typingExecutor;
    private ScheduledFuture<?> typingFuture;
    private Runnable typingStopRunnable;

    /**
     * Serializes the contact with toString into the "contactUser" extra; onCreate parses it back
     * with User.fromJsonString.
     */
    public static void start(Activity context, User contact) {
        Intent chatIntent = new Intent(context, ChatActivity.class);
        chatIntent.putExtra("contactUser", contact.toString());
        context.startActivity(chatIntent);
    }

    /**
     * Reacts only to broadcasts whose sender_id matches the open contact. A TYPING broadcast shows
     * the typing subtitle and schedules its reset 10 seconds later. A MESSAGE broadcast cancels
     * the pending reset and restores the subtitle at once.
     */
    private BroadcastReceiver typingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.hasExtra("sender_id") &&
                        intent.getStringExtra("sender_id").equals(contact.getUserIdAsString())) {
                    Log.d(TAG, "internal broadcast: " + intent.getExtras().toString());

                    if (intent.hasExtra("type") && intent.getStringExtra("type").equals(GcmIntentService.NotificationType.TYPING.name())) {
                        // Cancelling the previous reset means only the newest timer clears the
                        // subtitle. For example, typing broadcasts at 0 s and 6 s keep the
                        // indicator shown until 16 s rather than 10 s.
                        if (typingFuture != null && !typingFuture.isCancelled())
                            typingFuture.cancel(false);

                        // The handler is bound to the thread running onReceive, which is the main
                        // thread for a receiver registered without a scheduler. The reset runs on
                        // the executor thread, so it posts back through this handler before
                        // touching the action bar.
                        final Handler handler = new Handler();
                        typingStopRunnable = new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setTypingSubtitle(false);
                                    }
                                });
                            }
                        };

                        // One timer thread serves every broadcast; onDestroy shuts it down.
                        if (typingExecutor == null)
                            typingExecutor = Executors.newScheduledThreadPool(1);
                        // The 10-second delay is how long the indicator stays up when no further
                        // typing broadcast arrives.
                        typingFuture = typingExecutor.schedule(typingStopRunnable, 10, TimeUnit.SECONDS);

                        setTypingSubtitle(true);
                    } else if (intent.getStringExtra("type").equals(GcmIntentService.NotificationType.MESSAGE.name())) {
                        // stop typing indicator
                        if (typingFuture != null && !typingFuture.isCancelled())
                            typingFuture.cancel(true);
                        // A message from the contact ends their typing, so the subtitle goes back
                        // to the stored online text without waiting for the timer.
                        setTypingSubtitle(false);
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the extras is caught and only printed, so a malformed
                // broadcast ends here.
                e.printStackTrace();
            }
        }
    };

    /**
     * Switches the screen between three states: the message list, the empty view and the loading
     * spinner. The placeholder is shown with the empty view and with the spinner. A view that
     * matches none of the three changes no visibility and only moves focus to the input.
     */
    private void showView(View view) {
        try {
            boolean requestVisible = false;
            if (view.equals(listView)) {
                listView.setVisibility(View.VISIBLE);
                placeholder.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                progressBox.setVisibility(View.GONE);
                // The chat-request banner appears only in list state, and only when the message at
                // index 0 converts through toContact to a contact that isRequest.
                if (messageAdapter.getMessages().size() > 0 && messageAdapter.getMessages().get(0).toContact().isRequest())
                    requestVisible = true;
                chatRequest.setVisibility(requestVisible ? View.VISIBLE : View.GONE);
            } else if (view.equals(emptyView)) {
                listView.setVisibility(View.GONE);
                placeholder.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                progressBox.setVisibility(View.GONE);
                chatRequest.setVisibility(View.GONE);
            } else if (view.equals(progressBox)) {
                listView.setVisibility(View.GONE);
                placeholder.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                progressBox.setVisibility(View.VISIBLE);
                chatRequest.setVisibility(View.GONE);
            }
            // Focus goes to the banner while it is visible so the request is answered first; in
            // every other case it goes to the message input.
            if (requestVisible)
                chatRequest.requestFocus();
            else
                input.requestFocus();
        } catch (NullPointerException e) {
            // A NullPointerException, for example from an unset adapter, is printed and leaves the
            // views as they were.
            e.printStackTrace();
        }
    }

    /**
     * Stores an outgoing message and the contact's summary row (last message time, text, zero
     * unread) in one transaction and returns the new row id, or -1 if an SQLException rolled it
     * back. It also fills the profile, contact id, send time, temporary id and row id on the
     * passed message in place.
     */
    public long saveMessage(Message chatMessage) {
        String currentDate = DateFormatter.dateTime.format(new Date());
        Log.d(TAG, currentDate + " " + chatMessage.toString());
        long rowId = -1;
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // temporary id, replaced by the server's message_id
            chatMessage.setMessageId((int) (System.currentTimeMillis() / 1000));
            chatMessage.setProfile(User.fromPreferences(this));
            chatMessage.setContactUserId(contact.getUserId());
            chatMessage.setSendTime(currentDate);
            rowId = databaseHelper.insertMessage(db, chatMessage);
            chatMessage.setRowId(rowId);
            Contact summary = contact.toUserSummary();
            summary.setLastMessageTime(currentDate);
            summary.setMessage(chatMessage.getMessageText());
            summary.setUnreadCount(0);
            databaseHelper.insertContact(db, summary);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, otherwise both
            // inserts are undone. The notifications run in either case, so the messages loader and
            // the contacts list query again.
            db.endTransaction();
            getContentResolver().notifyChange(MessagesLoader.messagesUri(contact.getUserId()), null);
            getContentResolver().notifyChange(ContactLoader.CONTACTS_URI, null);
        }
        return rowId;
    }

    /**
     * Runs from onStart each time the activity becomes visible. It clears the block flags, sets
     * the title and starts loader 2 for the contact's id; when that loader already exists,
     * restartLoader replaces it with a fresh MessagesLoader built from the new args.
     */
    public void loadMessages() {
        Log.d(TAG, "load()");
        chatBlocked = false;
        userBlocked = false;
        setTitle(getResources().getString(R.string.chatWith) + " " + contact.getUsername());

        Bundle args = new Bundle();
        args.putInt("user_id", contact.getUserId());
        LoaderManager loaderManager = getSupportLoaderManager();
        // Loader id 2 is the same id that onDestroy destroys.
        Loader<ArrayList<Message>> loader = loaderManager.getLoader(2);

        if (loader != null) {
            Log.d(TAG, "loaderManager.restartLoader");
            loaderManager.restartLoader(2, args, this);
        } else {
            Log.d(TAG, "loaderManager.initLoader");
            loaderManager.initLoader(2, args, this);
        }
    }

    // Syncs the contacts and messages of this chat from the remote server
    // fetches messages newer or older than timestamp
    public void syncMessages(long olderThan, long newerThan) {
        // Zero for both bounds means a full sync: the spinner is shown and paging is allowed
        // again. Each completion callback refreshes the empty state, fetches chat status for the
        // returned messages, recomputes the first message time and clears loadingMore.
        try {
            if (newerThan == 0 && olderThan == 0) {
                showView(progressBox);
                hasMoreMessages = true;
            }

            // A contacts sync time of 0 means contacts have not been synced yet. In that case
            // contacts are synced first and messages are then loaded with bounds 0, 0, whatever
            // bounds were passed in, so a load-more request at that point becomes a full load and
            // does not clear hasMoreMessages.
            long contactsSyncAge = DataSync.getSyncTime(this, DataSync.SyncType.CONTACTS, null);
            if (contactsSyncAge == 0) {
                DataSync.syncContacts(this, databaseHelper, new Runnable() {
                    @Override
                    public void run() {
                        DataSync.loadMessages(contact.getUserId(), 0, 0,
                                ChatActivity.this, databaseHelper, new DataSync.MessagesCallback() {
                                    @Override
                                    public void onLoaded(ArrayList<Message> messages) {
                                        updateEmptyState();
                                        fetchChatStatus(messages);
                                        updateFirstMessageTime();
                                        loadingMore = false;
                                    }
                                });
                    }
                });
            } else {
                DataSync.loadMessages(contact.getUserId(), olderThan, newerThan,
                        ChatActivity.this, databaseHelper, new DataSync.MessagesCallback() {
                            @Override
                            public void onLoaded(ArrayList<Message> messages) {
                                updateEmptyState();
                                fetchChatStatus(messages);
                                updateFirstMessageTime();

                                // Only a load-more request that comes back empty ends paging. For
                                // example, olderThan set with zero results clears hasMoreMessages,
                                // while an empty full sync leaves it true.
                                if (loadingMore && messages.size() == 0)
                                    hasMoreMessages = false;

                                loadingMore = false;
                            }
                        });
            }
        } catch (Exception e) {
            // Any exception thrown while starting the sync falls back to the list view so the
            // spinner does not stay on screen.
            e.printStackTrace();
            showView(listView);
        }
    }

    /**
     * Prepares a picked image for sending. It creates a temp file, shows a progress dialog, and
     * uses uCrop's BitmapLoadUtils to decode the image in the background within 1200 by 1200
     * pixels. The bitmap is then re-encoded as JPEG at quality 90 into the temp file, and that
     * path goes to sendImageFile. If no temp file can be created, nothing is shown or sent.
     */
    public void handleImageUri(Uri imageUri) {
        try {
            final File tmpFile = TempImageFiles.createTempImageFile(this);
            if (tmpFile != null) {
                final ProgressDialog progressDlg = ProgressDialog.show(this, null, getString(R.string.processing));
                // 1200 by 1200 are the requested maximum dimensions handed to the background
                // decode.
                com.yalantis.ucrop.util.BitmapLoadUtils.decodeBitmapInBackground(this, imageUri, Uri.fromFile(tmpFile), 1200, 1200, new com.yalantis.ucrop.callback.BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(@NonNull Bitmap bmp, @NonNull com.yalantis.ucrop.model.ExifInfo imageState, @NonNull String imageInputPath, @Nullable String imageOutputPath) {
                        Log.d(TAG, "onBitmapLoaded: imageInputPath" + imageInputPath + " imageOutputPath: " + imageOutputPath + " tmpFileUri: " + tmpFile);
                        try {
                            // The dialog is dismissed first and inside its own try, so a dismiss
                            // failure cannot stop the write and the send below.
                            progressDlg.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // write bitmap to temp file
                        try {
                            FileOutputStream out = new FileOutputStream(tmpFile);
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        } finally {
                            sendImageFile(tmpFile.getAbsolutePath());
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Exception error) {
                        // A decode failure is reported to Firebase Crash Reporting and only closes
                        // the dialog; no message is created.
                        FirebaseCrash.report(error);
                        Log.e(TAG, "onFailure: ", error);
                        try {
                            progressDlg.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader: contactUser " + args.getInt("user_id"));
        return new MessagesLoader(this, args.getInt("user_id"));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showMessages(loader, (ArrayList<Message>) data);
    }

    /**
     * Receives every loader delivery: it replaces the adapter contents, refreshes the empty state
     * and the attachment permission, scrolls when the count changed, and marks the chat read while
     * the window has focus. A null list or a missing adapter makes it do nothing.
     */
    public void showMessages(Loader<ArrayList<Message>> loader, ArrayList<Message> messages) {
        if (messageAdapter != null && messages != null) {
            messageAdapter.setMessages(messages);
            messageAdapter.notifyDataSetChanged();
            updateEmptyState();
            updateFirstMessageTime();
            Log.d(TAG, "onLoadFinished() -> messages: " + messages.size());

            try {
                if (listView != null && lastMessageCount != messages.size() && !loadingMore) {
                    // Jumps instantly on the first load or when the first visible row is more than
                    // 5 rows above the end, otherwise it scrolls smoothly. For example, 40
                    // messages with row 30 first visible gives 40 - 30 = 10 > 5, so it jumps; with
                    // row 37 first visible it gives 3, so it scrolls smoothly.
                    if (autoScroll || messages.size() - ((LinearLayoutManager) listView.getLayoutManager()).findFirstVisibleItemPosition() > 5)
                        listView.scrollToPosition(messageAdapter.getItemCount() - 1); // scroll to latest message
                    else
                        listView.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (loadMoreView != null)
                loadMoreView.setVisibility(View.GONE);

            // Recording the count here means a later delivery of the same size, such as a status
            // update on an existing row, does not scroll.
            lastMessageCount = messages.size();

            // Runs only on the first delivery. A contact that is already stored but whose messages
            // were never synced gets a full sync; otherwise only fetchChatStatus runs, for example
            // for a contact with no stored row yet.
            if (autoScroll) {
                boolean contactStored = databaseHelper != null && databaseHelper.hasContact(contact.getUserId());
                long messageSync = DataSync.getSyncTime(this, DataSync.SyncType.MESSAGES, contact.getUserId());
                if (contactStored && messageSync == 0) {
                    Log.d(TAG, "sync: all");
                    syncMessages(0, 0); // first loading or missing messages
                } else {
                    fetchChatStatus(messages);
                }
                autoScroll = false;
            }

            // Without window focus the notification stays and the contact is not marked read. With
            // focus, the notification tagged MESSAGE whose id is the contact's user id is
            // cancelled.
            if (hasWindowFocus()) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(GcmIntentService.NotificationType.MESSAGE.name(), contact.getUserId());
                if (databaseHelper != null)
                    databaseHelper.setContactRead(contact.getUserId());
            }
        }
    }

    /**
     * Asks the server to remove the contact and, on success, deletes the contact and all its
     * messages locally; onFinish closes the activity. It does nothing when the database helper or
     * the user is null.
     */
    public void removeContact(final User contactUser) {
        if (databaseHelper != null && contactUser != null) {
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("user_id", contactUser.getUserIdAsString());
            new ApiClient(this).sendRequest("removeContact", paramMap, true, getString(R.string.processing), new ApiClient.ResponseCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onFailure(Object json, Exception error, String message) {
                }

                @Override
                public void onSuccessArray(JSONArray json) {
                }

                @Override
                public void onSuccess(JSONObject json) {
                    databaseHelper.deleteContact(contactUser.getUserId());
                    databaseHelper.deleteMessages(contactUser.getUserId());
                }

                @Override
                public void onFinish() {
                    finish();
                }
            });
        }
    }

    /**
     * Camera picking needs CAMERA; gallery picking needs storage permissions, adding
     * READ_EXTERNAL_STORAGE from Jelly Bean on. Only the first entry of the list is passed to
     * PermissionUtils, while requests ask for the whole list under code 3. The result comes back
     * through onRequestPermissionsResult, which calls this method again with the saved action.
     */
    public void pickImage(final String action) {
        pendingPermissionAction = action;
        final String[] permissionList;
        if (action != null && action.equals("action-camera")) {
            permissionList = new String[]{Manifest.permission.CAMERA};
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                permissionList = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            } else {
                permissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
        }
        PermissionUtils.checkPermission(this, permissionList[0], new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                // With permission granted, ImagePickActivity receives the action and returns its
                // result through onActivityResult under ACTIVITY_GALLERY.
                Intent intent = new Intent(ChatActivity.this, ImagePickActivity.class);
                intent.putExtra("action", action);
                startActivityForResult(intent, ACTIVITY_GALLERY);
            }

            @Override
            public void onFirstLaunch() {
                ActivityCompat.requestPermissions(ChatActivity.this, permissionList, 3);
            }

            @Override
            public void onRationaleNeeded() {
                // The rationale dialog text depends on whether the first permission is CAMERA; its
                // retry button asks for the same permissions again.
                int messageId;
                if (permissionList[0].equals(Manifest.permission.CAMERA))
                    messageId = R.string.permissionDeniedCamera;
                else
                    messageId = R.string.permissionDeniedPictures;
                ImagePagerAdapter.showPermissionDialog(ChatActivity.this, messageId,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(ChatActivity.this, permissionList, 3);
                            }
                        }, R.string.tryAgain, R.string.yes);
            }

            @Override
            public void onPermissionDisabled() {
                // When the permission is permanently refused, the dialog button opens this app's
                // details page in system settings, where the user can grant it by hand.
                int messageId;
                if (permissionList[0].equals(Manifest.permission.CAMERA))
                    messageId = R.string.permissionFinallyDeniedCamera;
                else
                    messageId = R.string.permissionFinallyDeniedPictures;
                ImagePagerAdapter.showPermissionDialog(ChatActivity.this, messageId,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", ChatActivity.this.getPackageName(), null));
                                startActivityForResult(intent, ACTIVITY_PERMISSION_SETTINGS);
                            }
                        }, R.string.yes, R.string.cancel);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 3:
                pickImage(pendingPermissionAction);
                break;
        }
    }

    /**
     * Sends openChat with the contact id and, when the list has messages, the last one's send time
     * in seconds. The response sets the block state, the online subtitle and the input controls,
     * stores any messages it returns, and can mark local messages read. It returns at once while
     * chatBlocked is set.
     */
    public void fetchChatStatus(ArrayList<Message> messages) {
        if (chatBlocked)
            return;

        Date lastMsgDate = null;
        if (messages != null && messages.size() > 0) {
            try {
                // Uses the send time of the last element of the list; if it cannot be parsed,
                // last_message is left out of the request.
                lastMsgDate = DateFormatter.dateTime.parse(messages.get(messages.size() - 1).getSendTime());
                Log.d(TAG, "lastMsgDate: " + lastMsgDate.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("user_id", String.valueOf(contact.getUserId()));
        if (lastMsgDate != null)
            paramMap.put("last_message", String.valueOf(lastMsgDate.getTime()).substring(0, 10));
        apiClient.sendRequest("openChat", paramMap, true, null, new ApiClient.ResponseCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    Log.d(TAG, json.toString());
                    // blockedSelf means the current user blocked this contact: a dialog offers to
                    // lift the block through setUserBlocked(false), and the flags are set before
                    // the input controls are disabled further down.
                    if (json.getBoolean("blockedSelf")) {
                        // show Dialog (remove block)
                        chatBlocked = true;
                        AlertDialog dialog = new AlertDialog.Builder(ChatActivity.this).create();
                        dialog.setMessage(getString(R.string.blockedSelf));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.blockRemove), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setUserBlocked(false);
                            }
                        });
                        dialog.show();
                        setBlockedFlag(true);
                    } else if (json.getBoolean("blocked")) {
                        // show alert
                        chatBlocked = true;
                        AppUtils.showMessageDialog(ChatActivity.this, getString(R.string.blockedByUser));
                        // A block by the contact shows a notice and returns, which skips the
                        // control update, the online status and message storage.
                        return;
                    }

                    setChatBlocked(chatBlocked);

                    // When the contact is offline and no activity_time is sent, subtitleText and
                    // contactOnline keep their previous values.
                    if (json.getBoolean("online")) {
                        contactOnline = true;
                        subtitleText = getResources().getString(R.string.activeNow);
                    } else if (AppUtils.getJsonString(json, "activity_time") != null) {
                        contactOnline = false;
                        subtitleText = AppUtils.timeAgo(ChatActivity.this, json.optString("activity_time"), R.string.activeBefore);
                    }

                    // update online status
                    contact.setOnline(contactOnline);
                    getSupportActionBar().setSubtitle(subtitleText);

                    // insert returned messages
                    if (json.has("messages")) {
                        // Every returned message is inserted inside one transaction. The contact
                        // summary takes a message's text and time only when its insert produced a
                        // row id other than -1.
                        JSONArray jsonMessages = json.getJSONArray("messages");
                        if (jsonMessages.length() > 0) {
                            // store in local database
                            SQLiteDatabase db = databaseHelper.getWritableDatabase();
                            db.beginTransaction();
                            try {
                                for (int i = 0; i < jsonMessages.length(); i++) {
                                    Message msg = Message.fromJson(jsonMessages.getJSONObject(i));
                                    msg.setContactUserId(contact.getUserId());
                                    long rowId = databaseHelper.insertMessage(db, msg);
                                    if (rowId != -1) {
                                        Contact summary = contact.toUserSummary();
                                        summary.setMessage(msg.getMessageText());
                                        summary.setLastMessageTime(msg.getSendTime());
                                        databaseHelper.insertContact(db, summary);
                                    }
                                }
                                db.setTransactionSuccessful();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            } finally {
                                db.endTransaction();
                                // The messages URI notification makes MessagesLoader deliver the
                                // new rows to showMessages; it runs after commit or rollback.
                                getContentResolver().notifyChange(MessagesLoader.messagesUri(contact.getUserId()), null);
                            }
                        }
                    }

                    // An unreaded count of 0 from the server marks the contact's local messages
                    // read, stamped with the current time.
                    if (json.has("unreaded") && json.getInt("unreaded") == 0 ) {
                        databaseHelper.markMessagesRead(contact.getUserId(), DateFormatter.dateTime.format(new Date()));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Object json, Exception error, String message) {
            }

            @Override
            public void onSuccessArray(JSONArray json) {
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * The action bar may be absent, so the subtitle is only changed when one exists; false
     * restores subtitleText.
     */
    public void setTypingSubtitle(boolean isTyping) {
        if (getSupportActionBar() != null) {
            if (isTyping)
                getSupportActionBar().setSubtitle(R.string.isTyping);
            else
                getSupportActionBar().setSubtitle(subtitleText);
        }
    }

    /**
     * With zero adapter items it shows the empty view with the contact's picture (which opens the
     * profile when tapped) and their info text, or a greeting naming them when the info is null or
     * empty. Any other count shows the list.
     */
    public void updateEmptyState() {
        if (messageAdapter != null && messageAdapter.getItemCount() == 0) {
            showView(emptyView);

            if (contact.getPic() != null)
                imageLoader.display(emptyViewImage, contact.getPic(), "l");
            if (emptyViewImage != null) {
                emptyViewImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileActivity.start(ChatActivity.this, contact);
                    }
                });
            }

            if (contact.getInfo() != null && !contact.getInfo().equals(""))
                emptyViewInfo.setText(contact.getInfo());
            else
                emptyViewInfo.setText(getResources().getString(R.string.sendMeAMessage, contact.getUsername()));
        } else {
            showView(listView);
        }
    }

    /**
     * The attach icon delegates to onAttachClick, which checks whether attachments are allowed
     * yet.
     */
    @OnClick(R.id.sendImage)
    void sendImage() {
        onAttachClick();
    }

    /**
     * Accepts a pending chat request only while the banner is visible. The send button calls it
     * after every text message, so replying also accepts the request; when no request is pending
     * it does nothing.
     */
    @OnClick(R.id.chatRequestAccept)
    void requestAccept() {
        if (databaseHelper != null && contact != null && input != null && chatRequest != null && chatRequest.getVisibility() == View.VISIBLE) {
            databaseHelper.setContactRequestAccepted(contact.getUserId());
            chatRequest.setVisibility(View.GONE);
            input.requestFocus();
            showKeyboard();
        }
    }

    @OnClick(R.id.chatRequestDecline)
    void requestDecline() {
        // Declining a request removes the contact on the server and locally, and then closes the
        // chat.
        removeContact(contact);
    }

    /**
     * Posts the text and, if present, the attachment path. A reply with message_id swaps in the
     * server id, attachment name and send time and marks the message SUCCEED; a reply without one,
     * or a failure, marks it FAILED. Both outcomes are written through saveLocalMessage, and
     * onFinish recomputes the attachment permission.
     */
    public void sendMessageRemote(final Message chatMessage) {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("user_id", contact.getUserIdAsString());
        paramMap.put("message", chatMessage.getMessageText());
        if (chatMessage.getAttachment() != null)
            paramMap.put("file", chatMessage.getAttachment());
        new ApiClient(this).sendRequest("sendMessage", paramMap, true, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (json.has("message_id")) {
                    try {
                        // A message_id that is not numeric leaves the temporary id from
                        // saveMessage in place, while the remaining fields are still updated.
                        chatMessage.setMessageId(Integer.valueOf(json.optString("message_id")));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    chatMessage.setAttachment(json.optString("attachmentFile"));
                    chatMessage.setSendTime(json.optString("send_time_format"));
                    chatMessage.setStatus(Message.SendStatus.SUCCEED);
                    saveLocalMessage(chatMessage);
                } else {
                    chatMessage.setStatus(Message.SendStatus.FAILED);
                    saveLocalMessage(chatMessage);
                }
            }

            @Override
            public void onFailure(Object json, Exception error, String message) {
                // The known server codes MAIL_NOT_CONFIRMED, BLOCKED and NO_SUPPORT map to
                // localized dialogs, any other message is shown as is, and a null message shows
                // nothing.
                if (message != null && message.equals("MAIL_NOT_CONFIRMED")) {
                    AppUtils.showMessageDialog(ChatActivity.this, getResources().getString(R.string.confirmMail));
                } else if (message != null && message.equals("BLOCKED")) {
                    AppUtils.showMessageDialog(ChatActivity.this, getResources().getString(R.string.blockedByUser));
                } else if (message != null && message.equals("NO_SUPPORT")) {
                    AppUtils.showMessageDialog(ChatActivity.this, getString(R.string.chatNotSupport));
                } else if (message != null) {
                    AppUtils.showMessageDialog(ChatActivity.this, message);
                }
                chatMessage.setStatus(Message.SendStatus.FAILED);
                saveLocalMessage(chatMessage);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccessArray(JSONArray json) {

            }

            @Override
            public void onFinish() {
                updateFirstMessageTime();
            }
        });

    }

    /**
     * Creates an image-only message: saveMessage assigns its row id first, the file path is then
     * attached and written with updateMessage, and the upload follows. A null path only logs an
     * error.
     */
    public void sendImageFile(String filename) {
        if (filename != null) {
            final Message chatMessage = new Message();
            chatMessage.setContactUserId(contact.getUserId());
            chatMessage.setProfile(User.fromPreferences(this));
            chatMessage.setStatus(Message.SendStatus.SENDING);
            chatMessage.setRowId(saveMessage(chatMessage));
            chatMessage.setAttachment(filename);
            saveLocalMessage(chatMessage);
            // upload message to remote server
            sendMessageRemote(chatMessage);
        } else {
            Log.e(TAG, "File not exists or readable");
        }
    }

    /**
     * onLoaderReset fires when the loader's data is released, for instance after destroyLoader in
     * onDestroy.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the adapter so the list holds no rows from the released loader data; the
        // adapter stays attached for later loads.
        if (messageAdapter != null) {
            messageAdapter.setMessages(new ArrayList<Message>());
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets both flags together; fetchChatStatus and setUserBlocked use it so the menu and the
     * early return follow the same state.
     */
    public void setBlockedFlag(boolean isBlocked) {
        chatBlocked = isBlocked;
        userBlocked = isBlocked;
    }

    /**
     * Counts the adapter messages whose user id equals their contact user id and reads the send
     * time at index 0 into firstMessageDate. Three or more such messages allow attachments. For
     * example, a count of 2 leaves the icon grey and a tap shows the attachment-blocked notice,
     * while 3 turns it dark grey. The tint is only applied from Lollipop on.
     */
    public void updateFirstMessageTime() {
        attachmentAllowed = false; // reset attachment flag
        if (messageAdapter != null && messageAdapter.getMessages() != null) {
            int receivedMessages = 0;
            ArrayList<Message> messages = messageAdapter.getMessages();
            for (int i = 0; i < messages.size(); i++) {
                Message msg = messages.get(i);
                if (msg.getUserId() == msg.getContactUserId())
                    receivedMessages++;
                if (i == 0) {
                    try {
                        firstMessageDate = DateFormatter.dateTime.parse(msg.getSendTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "firstMsgTime: " + firstMessageDate);
                }
            }
            if (receivedMessages >= 3) {
                attachmentAllowed = true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                sendImage.setImageTintList(ColorStateList.valueOf(getResources().getColor(attachmentAllowed ? R.color.colGreyDark : R.color.colGrey)));
        }
    }

    /**
     * Writes the current state of an already-saved message through updateMessage, so callers get
     * its row id from saveMessage first.
     */
    public void saveLocalMessage(Message chatMessage) {
        databaseHelper.updateMessage(chatMessage);
    }

    /**
     * For one fixed contact id, attachments are hidden, typing is disabled and the send button
     * only shows a toast, whatever isBlocked says. For any other contact, a block hides send and
     * attach, disables input and changes the hint.
     */
    public void setChatBlocked(boolean isBlocked) {
        if (contact.getUserId() == 214) {
            // chat is not supported with this account
            sendImage.setVisibility(View.GONE);
            input.setEnabled(false);
            // This replaces the send listener installed in onCreate, so no message can be sent to
            // that contact.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(ChatActivity.this, R.string.chatNotSupport, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            sendButton.setVisibility(isBlocked ? View.INVISIBLE : View.VISIBLE);
            sendImage.setVisibility(isBlocked ? View.GONE : View.VISIBLE);
            input.setEnabled(!isBlocked);
            input.setHint(isBlocked ? R.string.blocked : R.string.writeMessage);
            Log.d(TAG, "setChatBlocked: " + isBlocked);
        }
    }

    /**
     * attachmentAllowed comes from updateFirstMessageTime; until it is set, a tap explains why
     * attaching is not possible.
     */
    public void onAttachClick() {
        if (attachmentAllowed) {
            showPickImageDialog();
        } else {
            AppUtils.showMessageDialog(this, getResources().getString(R.string.chatAttachmentBlocked));
        }
    }

    /**
     * Sends addUserBlock or removeUserBlock. On success it updates the flags and input controls
     * and deletes the contact's local row and messages for both block and unblock; only blocking
     * shows a toast.
     */
    public void setUserBlocked(final boolean blocked) {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("user_id", String.valueOf(contact.getUserId()));
        new ApiClient(this).sendRequest(blocked ? "addUserBlock" : "removeUserBlock",
                paramMap, true, getResources().getString(R.string.pleaseWait),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        setBlockedFlag(blocked);
                        setChatBlocked(blocked);
                        databaseHelper.deleteContact(contact.getUserId());
                        databaseHelper.deleteMessages(contact.getUserId());
                        if (blocked)
                            AppUtils.showToast(ChatActivity.this, getResources().getString(R.string.blockedSuccess));
                    }
                });
    }

    public void showPickImageDialog() {
        // The item order matters: index 0 picks from the gallery and index 1 from the camera, as
        // the switch below expects.
        CharSequence list[] = new CharSequence[]{getString(R.string.fromGallery), getString(R.string.fromCamera)};

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sendPicture));
        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pickImage("action-gallery");
                        break;
                    case 1:
                        pickImage("action-camera");
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Needs firstMessageDate; without it the request is skipped and loadingMore stays set. The
     * spinner is tinted white, and messages older than the first shown one are requested by its
     * time in milliseconds.
     */
    public void loadMoreMessages() {
        if (loadMoreView != null && firstMessageDate != null) {
            loadMoreProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            loadMoreView.setVisibility(View.VISIBLE);
            syncMessages(firstMessageDate.getTime(), 0);
        }
    }

    /**
     * Toggles the soft keyboard; it is used after accepting a request so the user can type a reply
     * at once.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Only gallery results are handled. OK reads the image Uri from "image-path", cancel only
     * logs, and any other result shows the picker's error_msg as a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ACTIVITY_GALLERY) {
            if (resultCode == RESULT_OK) {
                Uri uri = intent.getParcelableExtra("image-path");
                if (uri != null)
                    handleImageUri(uri);
                else
                    Log.e(TAG, "uri is null");
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "canceled");
            } else {
                AppUtils.showToast(this, intent.getStringExtra("error_msg"));
            }
        }
    }

    /**
     * Reads the contact from the "contactUser" JSON extra or, without it, from separate userid,
     * username, gender and pic extras. A missing contact or an id of -1 shows a not-found toast
     * and finishes. Otherwise it sets up the send button, the list, paging, typing notices and
     * ads.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ButterKnife.bind(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String contactUserObj = getIntent().getExtras().getString("contactUser");
        if (contactUserObj != null)
            contact = User.fromJsonString(contactUserObj);
        else if (getIntent().hasExtra("userid")) {
            contact = new User();
            contact.setUserId(getIntent().getIntExtra("userid", -1));
            contact.setUsername(getIntent().getStringExtra("username"));
            contact.setGender(getIntent().getStringExtra("gender"));
            contact.setPic(getIntent().getStringExtra("pic"));
        }

        // -1 is the default passed to getIntExtra, so an intent without userid ends here as not
        // found.
        if (contact != null && contact.getUserId() != -1) {
            Log.d(TAG, "contactUser: " + contact.toString());
            autoScroll = true;
            databaseHelper = ChatDatabaseHelper.getInstance(this);
            apiClient = new ApiClient(this);
            imageLoader = ImageLoader.getInstance(this);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed text that is empty is ignored. Otherwise the message is saved
                    // locally as SENDING, uploaded, the input is cleared, and any pending request
                    // is accepted.
                    String messageText = input.getText().toString().trim();
                    if (!messageText.isEmpty()) {
                        final Message chatMessage = new Message();
                        chatMessage.setMessageText(messageText);
                        chatMessage.setStatus(Message.SendStatus.SENDING);
                        chatMessage.setRowId(saveMessage(chatMessage));
                        sendMessageRemote(chatMessage);
                        input.setText("");
                        requestAccept();
                    }
                }
            });

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // Stacking from the end keeps a short conversation at the bottom, next to the input,
            // like the newest messages in a long one.
            layoutManager.setStackFromEnd(true);
            layoutManager.setReverseLayout(false);
            listView.setScrollContainer(true);
            listView.setLayoutManager(layoutManager);
            // Retrying sets the same message back to SENDING and uploads it again; its row id is
            // kept, so the result overwrites the same row.
            messageAdapter = new ChatAdapter(this, null, new ChatAdapter.RetryListener() {
                @Override
                public void onRetry(Message message) {
                    message.setStatus(Message.SendStatus.SENDING);
                    sendMessageRemote(message);
                }
            });
            listView.setAdapter(messageAdapter);
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int itemCount = messageAdapter.getItemCount();
                    int firstVisible = ((LinearLayoutManager) listView.getLayoutManager()).findFirstVisibleItemPosition();
                    // Loads an older page when the top row is visible, the list holds at least 50
                    // items, more are expected and no load is running. For example, 60 items with
                    // row 0 visible triggers it, while 30 items do not.
                    if (!loadingMore && hasMoreMessages && itemCount >= 50 && firstVisible < 1) {
                        loadingMore = true;
                        loadMoreMessages();
                        Log.i(TAG, "load more ...");
                    }
                }
            });

            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Tells the server the user is typing only while the contact was online at the
                    // last status check, and at most once every 30 seconds. For example,
                    // keystrokes 10 s after a request send nothing, while one at 31 s sends again.
                    // No response callback is passed.
                    if (contactOnline && lastTypingSent < System.currentTimeMillis() - 30 * 1000) {
                        HashMap<String, String> paramMap = new HashMap<>();
                        paramMap.put("user_id", String.valueOf(contact.getUserId()));
                        new ApiClient(ChatActivity.this).sendRequest("typingChat", paramMap, true, null, null);
                        Log.d(TAG, "typing ...");
                        lastTypingSent = System.currentTimeMillis();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // create ads
            AdHelper.createBanner(this, findViewById(R.id.adContent), "YOUR_BANNER_AD_UNIT_ID");

            // The interstitial check waits 1 second after setup. The threshold is 50 chat openings
            // unless the ad settings supply chat_interstitial_count; below it the stored counter
            // goes up by one. For example, a stored 49 becomes 50, and the next opening loads an
            // interstitial.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    JSONObject settings = AdHelper.getAdSettings(ChatActivity.this);
                    int interstitialMinViews = 50;
                    if (settings != null && settings.has("chat_interstitial_count"))
                        interstitialMinViews = settings.optInt("chat_interstitial_count");
                    int interstitialViews = Preferences.getPreferences(ChatActivity.this).getInt("ad_interstitial_chat_count", 0);

                    Log.d("Ads", "Views left to interstitial: " + (interstitialMinViews - interstitialViews));

                    // The counter returns to 0 only when the ad loads while the window has focus
                    // and is shown; otherwise it stays at or above the threshold, so the next
                    // opening tries again.
                    if (interstitialViews >= interstitialMinViews) {
                        final InterstitialAd interstitial = AdHelper.createInterstitial(ChatActivity.this,
                                "YOUR_INTERSTITIAL_AD_UNIT_ID");

                        if (interstitial != null) {
                            interstitial.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    if (hasWindowFocus()) {
                                        interstitial.show();
                                        Preferences.getPreferences(ChatActivity.this).edit()
                                                .putInt("ad_interstitial_chat_count", 0).apply();
                                    }
                                }
                            });
                        }
                    } else {
                        // increment interstitial view counter
                        Preferences.getPreferences(ChatActivity.this).edit().putInt("ad_interstitial_chat_count", ++interstitialViews).apply();
                    }
                }
            }, 1000);
        } else {
            AppUtils.showToast(this, getString(R.string.profilNotFound));
            finish();
        }
    }

    /**
     * For the same fixed contact id handled in setChatBlocked, the profile, block and report items
     * are hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_chat, menu);
        // hide options for the account without chat support
        if (contact != null && contact.getUserId() == 214) {
            menu.findItem(R.id.menu_profil).setVisible(false);
            menu.findItem(R.id.menu_block).setVisible(false);
            menu.findItem(R.id.menu_report).setVisible(false);
        }
        return true;
    }

    /**
     * Profile opens the profile screen and closes the chat; reload runs a full sync; delete
     * removes the contact; block either unblocks or asks before blocking; report opens the report
     * screen. Home finishes the activity and then continues to the default branch, which returns
     * the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_profil:
                ProfileActivity.start(this, contact);
                finish();
                return true;
            case R.id.menu_reload:
                syncMessages(0, 0);
                break;
            case R.id.menu_delete:
                removeContact(contact);
                break;
            case R.id.menu_block:
                // An existing block is lifted without confirmation, while a new block needs the
                // dialog's positive button.
                if (userBlocked) {
                    setUserBlocked(false);
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(this).create();
                    dialog.setTitle(getString(R.string.block));
                    dialog.setMessage(getString(R.string.blockQuestion));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.block), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setUserBlocked(true);
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.menu_report:
                ReportActivity.start(this, contact);
                break;
            case android.R.id.home:
                finish();
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Destroys loader 2, releases the banner, cancels the typing reset with interruption and
        // shuts down its executor; the try keeps a failure in this cleanup from spreading.
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(2);
        AdHelper.destroyBanner(this);
        try {
            if (typingFuture != null && !typingFuture.isCancelled())
                typingFuture.cancel(true);
            if (typingExecutor != null)
                typingExecutor.shutdownNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        try {
            // Unregistering throws if the receiver is not registered, for example after a failed
            // registration, so the exception is caught and printed.
            unregisterReceiver(typingReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // activity_chat_active is true, and activity_chat_active_user_id the contact's id, between
        // onResume and onPause.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("activity_chat_active", false).putInt("activity_chat_active_user_id", 0).apply();
        // The banner is paused before super.onPause runs.
        AdHelper.pauseBanner(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this contact's chat as the foreground one. onPause clears both values, so they
        // hold only between onResume and onPause.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("activity_chat_active", true).putInt("activity_chat_active_user_id", contact.getUserId()).apply();
        try {
            // The receiver listens for the app's gcm broadcast action and is unregistered again in
            // onPause.
            registerReceiver(typingReceiver, new IntentFilter("com.daltaren.dating.gcm.broadcast"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A logged-out user is sent away right after the receiver is registered; onPause still
        // runs and unregisters it.
        if (!AppUtils.isLoggedIn(this)) {
            finish();
        } else {
            // After the first loader delivery, coming back to the chat refreshes status and new
            // messages; before it, showMessages does that work itself.
            if (!autoScroll && messageAdapter != null)
                fetchChatStatus(messageAdapter.getMessages());
            AdHelper.resumeBanner(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Loading starts on every onStart, so messages are queried again after returning from
            // another screen; a failure is reported with its stack trace instead of crashing.
            loadMessages();
        } catch (Exception e) {
            AppUtils.reportError(this, "load()", Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
        }
    }
}
