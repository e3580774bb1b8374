/*
 * Loads the stored notification rows in the background as Conversation objects and keeps the list
 * for redelivery. The cursor carries NOTIFICATIONS_URI, so a notifyChange on that URI reaches the
 * observer created in onStartLoading, which marks the content changed and reloads while the loader
 * is started. deliverResult caches the list, onStartLoading redelivers it and reloads when it is
 * missing or stale, and onReset closes the cursor and drops the observer.
 */
package com.daltaren.dating.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.daltaren.dating.model.Conversation;
import com.daltaren.dating.util.ChatDatabaseHelper;

import java.util.ArrayList;

/**
 * Loads the stored notifications, newest first, and reloads when NOTIFICATIONS_URI is notified.
 */
public class UnreadLoader extends AsyncTaskLoader<ArrayList<Conversation>> {

    private static final String TAG = UnreadLoader.class.getSimpleName();

    public static final Uri NOTIFICATIONS_URI = Uri.parse("content://com.daltaren.dating/notifications");

    /**
     * Written on the background thread and read on the main thread, hence volatile.
     */
    private volatile Cursor cursor;
    private ContentObserver observer;
    private ArrayList<Conversation> notifications;

    public UnreadLoader(Context context) {
        super(context);
    }

    /**
     * Ids 1 to 8 are taken by the contacts, messages, likes and visits loaders.
     */
    public static int getLoaderId() {
        return 9;
    }

    @Override
    public ArrayList<Conversation> loadInBackground() {
        cursor = ChatDatabaseHelper.getInstance(getContext()).getNotifications();
        if (cursor != null) {
            try {
                cursor.setNotificationUri(getContext().getContentResolver(), NOTIFICATIONS_URI);
                // The observer already exists here, since onStartLoading creates it before calling
                // forceLoad.
                cursor.registerContentObserver(observer);
                // Observed before the rows are read (the query runs on the first read), so a
                // write in between is not missed.
                return Conversation.listFromCursor(cursor);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // After a failed read the last delivered list is returned again, which is null before the
        // first successful load.
        return notifications;
    }

    @Override
    public void deliverResult(ArrayList<Conversation> data) {
        // After a reset the result is not delivered; its cursor is closed instead.
        if (isReset()) {
            Log.d(TAG, "deliverResult isReset");
            closeCursor();
            return;
        }
        // Cached so the next onStartLoading can hand it over without a new query.
        notifications = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    private void closeCursor() {
        if (cursor != null) {
            cursor.close();
        }
        notifications = null;
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(notifications);
        }
        if (observer == null) {
            // Handler() binds to the thread calling onStartLoading, the main thread for loaders,
            // so onChange runs there.
            observer = new ContentObserver(new Handler()) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

                @Override
                public void onChange(boolean selfChange) {
                    // Reloads at once while started; otherwise it only flags the change, which
                    // takeContentChanged picks up on the next start.
                    onContentChanged();
                }
            };
        }
        if (takeContentChanged() || notifications == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (notifications != null) {
            closeCursor();
        }
        // Cleared so the next start creates a fresh observer.
        observer = null;
    }
}
