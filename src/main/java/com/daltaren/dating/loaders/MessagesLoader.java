package com.daltaren.dating.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.daltaren.dating.model.Message;
import com.daltaren.dating.util.ChatDatabaseHelper;

import java.util.ArrayList;

/**
 * Loads the messages of one contact and reloads when that contact's messages URI is notified.
 */
public class MessagesLoader extends AsyncTaskLoader {

    private static final String TAG = MessagesLoader.class.getSimpleName();

    private volatile Cursor cursor;
    private ContentObserver observer;
    private int contactId;
    private ArrayList<Message> messages;

    public MessagesLoader(Context context, int contactId) {
        super(context);
        this.contactId = contactId;
    }

    /**
     * One URI per contact, e.g. contact 42 gives ".../messages/42", so writers must notify this
     * exact URI.
     */
    public static Uri messagesUri(int contactId) {
        return Uri.parse("content://com.daltaren.dating/messages/" + contactId);
    }

    private void closeCursor() {
        if (cursor != null) {
            Log.d(TAG, "close cursor");
            cursor.close();
        }
        messages = null;
    }

    public ArrayList<Message> loadMessages() {
        Log.d(TAG, "loadInBackground -> "+ contactId);
        // Runs on the background thread. The volatile cursor is read later on the main thread.
        // The previous load's cursor is closed first, so it no longer observes the URI.
        if (cursor != null) cursor.close();
        cursor = ChatDatabaseHelper.getInstance(getContext()).getMessages(contactId);
        if (cursor != null) {
            try {
                // Only notifications for this contactId's URI reach the observer, so messages of
                // other contacts cause no reload.
                cursor.setNotificationUri(getContext().getContentResolver(), messagesUri(contactId));
                cursor.registerContentObserver(observer);
                // Observed before the rows are read (the query runs on the first read), so a
                // write in between is not missed.
                return Message.listFromCursor(getContext(), cursor);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // On a failed or null query, this returns the previously held list, which may be null.
        return messages;
    }

    public void setMessages(ArrayList<Message> messages) {
        if (isReset()) {
            // A result arrived after the loader was reset
            Log.d(TAG, "deliverResult isReset");
            closeCursor();
            return;
        }

        this.messages = messages;

        // While stopped, the list is only stored. onStartLoading delivers it once the loader
        // starts again.
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(messages);
        }
    }

    public void handleCanceled(ArrayList<Message> messages) {
        super.onCanceled(messages);
        Log.d(TAG, "onCanceled");

        // The field may already hold the cursor a newer load is reading, or the one the shown
        // list observes, so a cancelled result closes no cursor, unless the loader is reset: then
        // no load follows to close it.
        this.messages = null;
        if (isReset()) closeCursor();
    }

    @Override
    public void deliverResult(Object data) {
        this.setMessages((ArrayList<Message>) data);
    }

    @Override
    public Object loadInBackground() {
        return loadMessages();
    }

    @Override
    public void onCanceled(Object data) {
        handleCanceled((ArrayList<Message>) data);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        Log.d(TAG, "onReset");

        // Release the cursor if a result is held
        if (messages != null) {
            closeCursor();
        }

        // The Loader is being reset, so drop the observer
        if (observer != null) {
            observer = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (messages != null) {
            // If we currently have a result available, deliver it
            // immediately.
            setMessages(messages);
        }

        if (observer == null) {
            // The Handler binds to the thread that calls onStartLoading. Self notifications are
            // accepted so that local writes trigger a reload.
            observer = new ContentObserver(new Handler()) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
        }
        // A reload happens on a pending change or when nothing is held. takeContentChanged clears
        // the flag.
        if (takeContentChanged() || messages == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
}
