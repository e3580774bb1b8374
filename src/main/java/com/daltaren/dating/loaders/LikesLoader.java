package com.daltaren.dating.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.daltaren.dating.model.Member;
import com.daltaren.dating.util.ChatDatabaseHelper;

import java.util.ArrayList;

/**
 * Loads members of one RelationType from ChatDatabaseHelper and reloads when that type's likes URI
 * is notified.
 */
public class LikesLoader extends AsyncTaskLoader {

    private static final String TAG = LikesLoader.class.getSimpleName();

    private volatile Cursor cursor;
    private ContentObserver observer;
    private Member.RelationType likeType;
    private ArrayList<Member> likes;

    public LikesLoader(Context context, Member.RelationType likeType) {
        super(context);
        this.likeType = likeType;
    }

    /**
     * Derived from enum order: ordinal 0 gives 3 and ordinal 1 gives 4. Reordering RelationType
     * changes every code.
     */
    public static int codeOf(Member.RelationType likeType) {
        return likeType.ordinal() + 3;
    }

    /**
     * Uses the constant's name, so renaming a RelationType constant changes the URI that writers
     * must notify.
     */
    public static Uri likesUri(Member.RelationType likeType) {
        return Uri.parse("content://com.daltaren.dating/likes/" + likeType.name());
    }

    private void closeCursor() {
        if (cursor != null) {
            Log.d(TAG, "close cursor");
            cursor.close();
        }
        likes = null;
    }

    public ArrayList<Member> loadLikes() {
        Log.d(TAG, "loadInBackground");
        // Runs on the background thread. The volatile cursor is read later on the main thread.
        // The previous load's cursor is closed first, so it no longer observes the URI.
        if (cursor != null) cursor.close();
        cursor = ChatDatabaseHelper.getInstance(getContext()).getLikes(likeType);
        if (cursor != null) {
            try {
                // Registered against the type-specific URI, so changes to other relation types do
                // not trigger a reload here.
                cursor.setNotificationUri(getContext().getContentResolver(), likesUri(likeType));
                cursor.registerContentObserver(observer);
                // Observed before the rows are read (the query runs on the first read), so a
                // write in between is not missed.
                return Member.listFromCursor(cursor);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // On a failed or null query, this falls back to the previously held list, which may be
        // null.
        return likes;
    }

    public void setLikes(ArrayList<Member> likes) {
        if (isReset()) {
            // A result arrived after the loader was reset
            Log.d(TAG, "deliverResult isReset");
            closeCursor();
            return;
        }

        this.likes = likes;

        // While stopped, the list is only kept. onStartLoading delivers it later.
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(likes);
        }
    }

    public void handleCanceled(ArrayList<Member> likes) {
        super.onCanceled(likes);
        Log.d(TAG, "onCanceled");

        // The field may already hold the cursor a newer load is reading, or the one the shown
        // list observes, so a cancelled result closes no cursor, unless the loader is reset: then
        // no load follows to close it.
        this.likes = null;
        if (isReset()) closeCursor();
    }

    @Override
    public void deliverResult(Object data) {
        this.setLikes((ArrayList<Member>) data);
    }

    @Override
    public Object loadInBackground() {
        return loadLikes();
    }

    @Override
    public void onCanceled(Object data) {
        handleCanceled((ArrayList<Member>) data);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        Log.d(TAG, "onReset");

        // Release the cursor if a result is held
        if (this.likes != null) {
            closeCursor();
        }

        // The Loader is being reset, so drop the observer
        if (observer != null) {
            observer = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (likes != null) {
            // If we currently have a result available, deliver it
            // immediately.
            setLikes(likes);
        }

        if (observer == null) {
            // The Handler binds to the thread that calls onStartLoading. Self notifications are
            // accepted, so writes by this process trigger onContentChanged.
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
        // A reload happens when a change is pending or nothing is held. takeContentChanged clears
        // the flag as well.
        if (takeContentChanged() || likes == null) {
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
