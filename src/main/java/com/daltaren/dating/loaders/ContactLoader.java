package com.daltaren.dating.loaders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.images.BitmapRounder;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.images.LetterTileProvider;
import com.daltaren.dating.model.Contact;
import com.daltaren.dating.util.ChatDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads contacts from ChatDatabaseHelper on a background thread. It reloads when CONTACTS_URI is
 * notified, and on API 25+ it mirrors the list as launcher dynamic shortcuts.
 */
public class ContactLoader extends AsyncTaskLoader {

    private static final String TAG = ContactLoader.class.getSimpleName();

    public static final Uri CONTACTS_URI = Uri.parse("content://com.daltaren.dating/contacts");

    private volatile Cursor cursor;
    private ContentObserver observer;
    private ChatDatabaseHelper databaseHelper;
    private ArrayList<Contact> contacts;

    public ContactLoader(Context context, ChatDatabaseHelper databaseHelper) {
        super(context);
        this.databaseHelper = databaseHelper;
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private void addShortcut(ShortcutManager shortcutManager, final Contact contact, Bitmap iconBitmap) {
        try {
            Intent intent = new Intent(getContext(), ChatActivity.class);
            intent.setAction(Intent.ACTION_VIEW);

            intent.putExtra("contactUser", contact.asUserProfile().toString());

            List<ShortcutInfo> shortcuts = new ArrayList<>();

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getContext(), contact.getUserIdAsString())
                    .setShortLabel(contact.getUsername())
                    .setLongLabel(contact.getUsername())
                    .setIntent(intent);

            if (iconBitmap != null) {
                try {
                    // If rounding fails, the square bitmap is still used as the icon.
                    iconBitmap = BitmapRounder.round(iconBitmap, iconBitmap.getWidth());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                builder.setIcon(Icon.createWithBitmap(iconBitmap));
            } else {
                LetterTileProvider letterTileProvider = new LetterTileProvider(getContext());
                // Contacts without a usable picture get a 300x300 letter tile instead.
                Bitmap letterBitmap = letterTileProvider.createTile(contact.getUsername(), contact.getUserIdAsString(), 300, 300);
                try {
                    letterBitmap = BitmapRounder.round(letterBitmap, letterBitmap.getWidth());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                builder.setIcon(Icon.createWithBitmap(letterBitmap));
            }

            shortcuts.add(builder.build());
            shortcutManager.addDynamicShortcuts(shortcuts);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeCursor() {
        if (cursor != null) {
            Log.d(TAG, "close cursor");
            cursor.close();
        }
        contacts = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private void publishShortcuts(ArrayList<Contact> contacts) {
        if (contacts == null) {
            Log.e(TAG, "publicShortcuts -> contacts is null");
            return;
        }
        final ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);

        try {
            shortcutManager.removeAllDynamicShortcuts();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The count is capped at the launcher's per-activity maximum. Contacts past the cap get no
        // shortcut.
        for (int i = 0; i < contacts.size() && i < shortcutManager.getMaxShortcutCountPerActivity(); i++) {
            final Contact contact = contacts.get(i);
            if (contact.getPic() == null) {
                addShortcut(shortcutManager, contact, null);
                continue;
            }
            // Shortcuts for contacts with pictures are added from the callback, not in list order.
            // The callback that gets a bitmap adds it as the icon, and the one that gets a fail
            // reason falls back to a letter tile.
            ImageLoader.getInstance(getContext()).loadImage(ImageLoader.buildHttpUrl(contact.getPic(), "l"), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    addShortcut(shortcutManager, contact, bitmap);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    addShortcut(shortcutManager, contact, null);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    public ArrayList<Contact> loadContacts() {
        // Runs on the loader's background thread. The cursor field is volatile because it is read
        // again on the main thread in closeCursor.
        // The previous load's cursor is closed first, so it no longer observes the URI.
        if (cursor != null) cursor.close();
        cursor = databaseHelper.getContacts();
        if (cursor != null) {
            try {
                // The notification URI must equal CONTACTS_URI for writers' change notifications
                // to reach the observer. The observer is created in onStartLoading before
                // forceLoad, so it is set by the time this runs.
                cursor.setNotificationUri(getContext().getContentResolver(), CONTACTS_URI);
                cursor.registerContentObserver(observer);
                // Observed before the rows are read (the query runs on the first read), so a
                // write in between is not missed.
                return Contact.listFromCursor(cursor);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        // If the query fails, this returns whatever list was held before, which may be null.
        return contacts;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        if (isReset()) {
            // A result arrived after the loader was reset
            Log.d(TAG, "deliverResult isReset");
            closeCursor();
            return;
        }

        this.contacts = contacts;

        // The same API level as the @RequiresApi on publishShortcuts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            publishShortcuts(this.contacts);
        }
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(contacts);
        }
    }

    public void handleCanceled(ArrayList<Contact> contacts) {
        super.onCanceled(contacts);
        Log.d(TAG, "onCanceled");

        // The field may already hold the cursor a newer load is reading, or the one the shown
        // list observes, so a cancelled result closes no cursor, unless the loader is reset: then
        // no load follows to close it.
        this.contacts = null;
        if (isReset()) closeCursor();
    }

    @Override
    public void deliverResult(Object data) {
        this.setContacts((ArrayList<Contact>) data);
    }

    @Override
    public Object loadInBackground() {
        return loadContacts();
    }

    @Override
    public void onCanceled(Object data) {
        handleCanceled((ArrayList<Contact>) data);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        Log.d(TAG, "onReset");

        // Release the cursor if a result is held
        if (this.contacts != null) {
            closeCursor();
        }

        // The Loader is being reset, so drop the observer
        if (observer != null) {
            observer = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (contacts != null) {
            // If we currently have a result available, deliver it
            // immediately.
            setContacts(contacts);
        }

        if (observer == null) {
            // The Handler binds to the thread that calls onStartLoading, so onChange runs there.
            // Self notifications are accepted, so changes made by this process also trigger a
            // reload.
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
        // takeContentChanged also clears the pending-change flag, so a single change causes a
        // single reload.
        if (takeContentChanged() || contacts == null) {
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
