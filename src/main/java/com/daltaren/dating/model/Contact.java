/*
 * Models one conversation entry in the contact list: the other user's profile plus the latest
 * message, its time, an unread count, and online and request flags. Entries are built from a local
 * database row through fromCursor or from a server JSON object through fromJson, and
 * listFromCursor walks a whole cursor into a list. removeContact asks the server to drop the
 * contact and, only once that succeeds, deletes the local contact row and its messages.
 */
package com.daltaren.dating.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.ChatDatabaseHelper;

public class Contact extends User {

    private String message, lastMessageTime;
    /**
     * Starts at -1, so a contact whose source gives no unread count keeps -1 rather than 0.
     */
    private int unreadCount = -1;
    private boolean online, request;

    /**
     * Reads the row the cursor currently points at without moving it. The user_id column is read
     * as text and parsed, so a missing or non-numeric value throws NumberFormatException to the
     * caller. The online and isRequest columns count as true only when they hold 1.
     */
    public static Contact fromCursor(Cursor cursor) {

        Contact contact = new Contact();

        contact.setUserId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("user_id"))));
        contact.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        contact.setGender(cursor.getString(cursor.getColumnIndex("gender")));
        contact.setMessage(cursor.getString(cursor.getColumnIndex("message")));
        contact.setLastMessageTime(cursor.getString(cursor.getColumnIndex("last_message_time")));
        contact.setUnreadCount(cursor.getInt(cursor.getColumnIndex("unreaded")));
        contact.setPic(cursor.getString(cursor.getColumnIndex("profil_pic")));
        contact.setOnline(cursor.getInt(cursor.getColumnIndex("online")) == 1);
        contact.setRequest(cursor.getInt(cursor.getColumnIndex("isRequest")) == 1);

        return contact;
    }

    public static Contact fromJson(JSONObject jsonObject) {

        Contact contact = new Contact();
        // The key userId is preferred over id, and with neither key the user id is left unset.
        if (jsonObject.has("userId")) {
            contact.setUserId(jsonObject.optString("userId"));
        } else if (jsonObject.has("id")) {
            contact.setUserId(jsonObject.optString("id"));
        }
        contact.setUsername(jsonObject.optString("username"));
        contact.setGender(jsonObject.optString("gender"));
        contact.setPic(jsonObject.optString("profil_pic"));
        contact.setMessage(jsonObject.optString("message"));
        // If unreaded is missing, optString gives an empty string and Integer.valueOf throws. The
        // exception is caught, so the count stays at -1.
        try {
            contact.setUnreadCount(Integer.valueOf(jsonObject.optString("unreaded")));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        contact.setLastMessageTime(jsonObject.optString("last_message_time"));
        // Each flag is set only when its key is present, and only the text "1" means true, so
        // absent keys keep false.
        if (jsonObject.has("online")) {
            contact.setOnline(jsonObject.optString("online").equals("1"));
        }
        if (jsonObject.has("isRequest")) {
            contact.setRequest(jsonObject.optString("isRequest").equals("1"));
        }
        try {
            if (jsonObject.has("unreaded")) {
                contact.setUnreadCount(Integer.valueOf(jsonObject.optString("unreaded")));
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        return contact;
    }

    /**
     * Starts from the first row and reads to the end, so a closed or empty cursor yields an empty
     * list. The cursor is left past the last row and is not closed here.
     */
    public static ArrayList<Contact> listFromCursor(Cursor cursor) {

        ArrayList<Contact> contacts = new ArrayList<>();

        if (!cursor.isClosed() && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                contacts.add(fromCursor(cursor));

                cursor.moveToNext();
            }
        }

        return contacts;
    }

    public String getMessage() {
        return message;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Does nothing when no database helper is available. The local contact row and its messages
     * are deleted only in onSuccess, so a failed or cancelled request leaves the local data as it
     * was.
     */
    public void removeContact(final Context context) {

        final ChatDatabaseHelper chatDatabaseHelper = ChatDatabaseHelper.getInstance(context);

        if (chatDatabaseHelper != null) {

            HashMap<String, String> params = new HashMap<>();
            params.put("user_id", getUserIdAsString());

            new ApiClient(context).sendRequest("removeContact", params, true, null, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    chatDatabaseHelper.deleteContact(Contact.this.getUserId());
                    chatDatabaseHelper.deleteMessages(Contact.this.getUserId());
                }

                @Override
                public void onSuccessArray(JSONArray response) {

                }

                @Override
                public void onFailure(Object request, Exception e, String errorMsg) {
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Both setOnline and isOnline are overridden to use this class's own online field, so a
     * Contact's online state lives only here. Keep the two overrides paired.
     */
    @Override
    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public void setRequest(boolean request) {
        this.request = request;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public boolean isRequest() {
        return request;
    }

    /**
     * Returns this same object, not a copy, so changes made through the returned User show in the
     * Contact.
     */
    public User asUserProfile() {
        return this;
    }
}
