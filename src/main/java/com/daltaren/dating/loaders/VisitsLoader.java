package com.daltaren.dating.loaders;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.daltaren.dating.model.Visit;
import com.daltaren.dating.util.ChatDatabaseHelper;

import java.util.ArrayList;

/**
 * Loads visits in one Direction from ChatDatabaseHelper and reloads when that direction's visits
 * URI is notified.
 */
public class VisitsLoader extends AsyncTaskLoader {

    private static final String TAG = VisitsLoader.class.getSimpleName();

    private volatile Cursor cursor;
    private ContentObserver observer;
    private Visit.Direction visitType;
    private ArrayList<Visit> visits;

    public VisitsLoader(Context context, Visit.Direction visitType) {
        super(context);
        this.visitType = visitType;
    }

    /**
     * Derived from enum order: ordinal 0 gives 7 and ordinal 1 gives 8. Reordering Visit.Direction
     * changes the codes.
     */
    public static int codeOf(Visit.Direction visitType) {
        return visitType.ordinal() + 7;
    }

    /**
     * Built from the constant's name, so renaming a Direction constant changes the URI that
     * writers must notify.
     */
    public static Uri visitsUri(Visit.Direction visitType) {
        return Uri.parse("content://com.daltaren.dating/visits/" + visitType.name());
    }


    private void closeCursor() {
        if (cursor != null) {
            Log.d(TAG, "close cursor");
            cursor.close();
        }
        visits = null;
    }

    public ArrayList<Visit> loadVisits() {
        Log.d(TAG, "loadInBackground");
        // Runs on the background thread. The volatile cursor is read later on the main thread.
        // The previous load's cursor is closed first, so it no longer observes the URI.
        if (cursor != null) cursor.close();
        cursor = ChatDatabaseHelper.getInstance(getContext()).getVisits(visitType);
        if (cursor != null) {
            try {
                // Only notifications for this direction's URI reach the observer, so the other
                // direction does not trigger a reload.
                cursor.setNotificationUri(getContext().getContentResolver(), visitsUri(visitType));
                cursor.registerContentObserver(observer);
                // Observed before the rows are read (the query runs on the first read), so a
                // write in between is not missed.
                return Visit.fromCursorList(cursor);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // On a failed or null query, this returns the previously held list, which may be null.
        return visits;
    }

    public void setVisits(ArrayList<Visit> visits) {
        if (isReset()) {
            // A result arrived after the loader was reset
            Log.d(TAG, "deliverResult isReset");
            closeCursor();
            return;
        }

        this.visits = visits;

        // While stopped, the list is only stored. onStartLoading delivers it when the loader
        // starts again.
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(visits);
        }
    }

    public void handleCanceled(ArrayList<Visit> visits) {
        super.onCanceled(visits);
        Log.d(TAG, "onCanceled");

        // The field may already hold the cursor a newer load is reading, or the one the shown
        // list observes, so a cancelled result closes no cursor, unless the loader is reset: then
        // no load follows to close it.
        this.visits = null;
        if (isReset()) closeCursor();
    }

    @Override
    public void deliverResult(Object data) {
        this.setVisits((ArrayList<Visit>) data);
    }

    @Override
    public Object loadInBackground() {
        return loadVisits();
    }

    @Override
    public void onCanceled(Object data) {
        handleCanceled((ArrayList<Visit>) data);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        Log.d(TAG, "onReset");

        // Release the cursor if a result is held
        if (this.visits != null) {
            closeCursor();
        }

        // The Loader is being reset, so drop the observer
        if (observer != null) {
            observer = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (visits != null) {
            // If we currently have a result available, deliver it
            // immediately.
            setVisits(visits);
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
        if (takeContentChanged() || visits == null) {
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
