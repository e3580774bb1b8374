/*
 * Represents one stored notification row as a User with a type, date and read flag. fromCursor
 * reads the cursor's current row by column name, and listFromCursor walks every row from the
 * first, which is how UnreadLoader turns the notifications query into a list.
 */
package com.daltaren.dating.model;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A stored push notification (like, match, profile visit or new suggestion) as listed by
 * NotificationsActivity: the user it is about, its type, its date and whether it was read. It is
 * a User, so the row opens that user's profile.
 */
public class Conversation extends User {

    /**
     * The push types that are stored; their names are the push "type" values.
     */
    public enum NotificationType {
        LIKE,
        MATCH,
        VISIT,
        NEW_SUGGEST
    }

    private long id;
    private NotificationType type;
    private String date;
    private boolean read;

    public static Conversation fromCursor(Cursor cursor) {
        Conversation notification = new Conversation();
        // Every column named here must be in the query; getColumnIndex gives -1 for a missing one.
        notification.id = cursor.getLong(cursor.getColumnIndex("_id"));
        // valueOf throws IllegalArgumentException for a type text that is not one of the four
        // names; UnreadLoader catches it as a RuntimeException and falls back to its previous
        // list.
        notification.setType(NotificationType.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
        notification.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        notification.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        notification.setGender(cursor.getString(cursor.getColumnIndex("gender")));
        notification.setPic(cursor.getString(cursor.getColumnIndex("profil_pic")));
        notification.setAge(cursor.getString(cursor.getColumnIndex("age")));
        notification.setCity(cursor.getString(cursor.getColumnIndex("city")));
        notification.setDate(cursor.getString(cursor.getColumnIndex("date")));
        // Only 1 counts as read; 0 or any other value leaves the notification unread.
        notification.read = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
        return notification;
    }

    public static ArrayList<Conversation> listFromCursor(Cursor cursor) {
        ArrayList<Conversation> notifications = new ArrayList<>();
        // A closed or empty cursor gives an empty list; the cursor is not closed here and is left
        // past its last row.
        if (!cursor.isClosed() && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                notifications.add(fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        return notifications;
    }

    /**
     * The local row id, 0 until the notification is stored.
     */
    public long getId() {
        return id;
    }

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Marks only this object; the database row is marked by ChatDatabaseHelper.markNotificationRead.
     */
    public void markRead() {
        read = true;
    }

    public String getUserName() {
        // Same value as getUsername.
        return getUsername();
    }

    /**
     * The picture id, which ImageLoader.display turns into a URL.
     */
    public String getImageUrl() {
        // Same value as getPic.
        return getPic();
    }
}
