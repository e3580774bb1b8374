/*
 * Represents one chat message: its local row id, server message id, text, attachment, send and
 * read times, send status and request flag. The sender's id, name, gender and picture are kept in
 * an embedded User. Messages come from a local database row through fromCursor, from server JSON
 * through fromJson, or are composed and posted by send, which moves the status from SENDING to
 * SUCCEED or FAILED. listFromCursor swaps in the logged-in user's stored profile for messages that
 * user sent, and toContact turns a message into a contact list entry.
 */
package com.daltaren.dating.model;

import android.content.Context;
import android.database.Cursor;

import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class Message {
    private long rowId;
    private int messageId, contactUserId;
    private String messageText, attachment, sendTime, readTime;
    private SendStatus status;
    private boolean request;
    private String mimeType;

    /**
     * Starts as an empty User so the sender setters below can write into it before any profile is
     * attached. setProfile replaces it as a whole.
     */
    private User profile = new User();

    public enum SendStatus {
        SUCCEED,
        SENDING,
        FAILED
    }

    /**
     * Told the outcome of send: onError gets the server's failure text, or null.
     */
    public static abstract class SendCallback {
        public abstract void onSent();
        public abstract void onError(String error);
    }

    /**
     * The message_id and status columns must be valid. A non-numeric id throws
     * NumberFormatException and a status that is not a SendStatus name throws
     * IllegalArgumentException, both to the caller. Bad contact_user_id or user_id values are only
     * printed and leave those ids unset.
     */
    public static Message fromCursor(Cursor cursor) {

        Message message = new Message();
        message.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        message.setMessageId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("message_id"))));
        try {
            message.setContactUserId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("contact_user_id"))));
        } catch( NumberFormatException nfe ) {
            nfe.printStackTrace();
        }

        try {
            message.setUserId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("user_id"))));
        } catch( NumberFormatException nfe ) {
            nfe.printStackTrace();
        }

        message.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        message.setGender(cursor.getString(cursor.getColumnIndex("gender")));
        message.setProfilePic(cursor.getString(cursor.getColumnIndex("profil_pic")));
        message.setMessageText(cursor.getString(cursor.getColumnIndex("message")));
        message.setAttachment(cursor.getString(cursor.getColumnIndex("attachment")));
        message.setStatus(SendStatus.valueOf(cursor.getString(cursor.getColumnIndex("status"))));
        message.setSendTime(cursor.getString(cursor.getColumnIndex("send_time")));
        message.setReadTime(cursor.getString(cursor.getColumnIndex("read_time")));
        message.setRequest(cursor.getInt(cursor.getColumnIndex("isRequest")) == 1);

        return message;
    }

    /**
     * Once the id parses, the message is filled and marked SUCCEED. A non-numeric id stops filling
     * at that step, and the partly filled message is still returned without a status.
     */
    public static Message fromJson(JSONObject jsonObject) {

        Message message = new Message();

        try {

            // The server id is set only when mid is present, otherwise it stays 0.
            if (jsonObject.has("mid")) {
                message.setMessageId(Integer.valueOf(jsonObject.optString("mid")));
            }
            message.setUserId(Integer.valueOf(jsonObject.optString("id")));
            message.setUsername(jsonObject.optString("username"));
            message.setGender(jsonObject.optString("gender"));
            message.setProfilePic(jsonObject.optString("profil_pic"));
            message.setMessageText(jsonObject.optString("message"));
            message.setAttachment(jsonObject.optString("attachment"));
            message.setStatus(SendStatus.SUCCEED);
            message.setSendTime(jsonObject.optString("send_time_format"));
            message.setReadTime(jsonObject.optString("read_time_format"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Returns an empty list when no logged-in profile is stored, even if the cursor has rows.
     */
    public static ArrayList<Message> listFromCursor(Context context, Cursor cursor) {

        User profile = User.fromPreferences(context);
        ArrayList<Message> messages = new ArrayList<>();

        if (profile != null && !cursor.isClosed() && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                Message message = fromCursor(cursor);
                // Rows sent by the logged-in user get that user's stored profile object in place
                // of the sender fields read from the row.
                if (message.getUserId() == profile.getUserId()) {
                    message.setProfile(profile);
                }
                messages.add(message);

                cursor.moveToNext();
            }
        }

        return messages;
    }

    public long getRowId() {
        return rowId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setStatus(SendStatus status) {
        this.status = status;
    }

    /**
     * A null profile is ignored, so profile is never null.
     */
    public void setProfile(User profile) {
        if (profile != null) {
            this.profile = profile;
        }
    }

    public void setProfilePic(String pic) {
        profile.setPic(pic);
    }

    public void setRequest(boolean request) {
        this.request = request;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setContactUserId(int contactUserId) {
        this.contactUserId = contactUserId;
    }

    public void setUsername(String username) {
        profile.setUsername(username);
    }

    public int getContactUserId() {
        return contactUserId;
    }

    public void setUserId(int userId) {
        profile.setUserId(userId);
    }

    public void setGender(String gender) {
        profile.setGender(gender);
    }

    public String getProfilePic() {
        return profile.getPic();
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public int getUserId() {
        return profile.getUserId();
    }

    /**
     * Null, empty text and the literal text "null" all store null, so callers test only for null.
     * setSendTime and setReadTime follow the same rule.
     */
    public void setAttachment(String attachment) {
        this.attachment = null;
        if (attachment != null && !attachment.isEmpty() && !attachment.equals("null")) {
            this.attachment = attachment;
        }
    }

    public String getUsername() {
        return profile.getUsername();
    }

    public void setSendTime(String sendTime) {
        this.sendTime = null;
        if (sendTime != null && !sendTime.isEmpty() && !sendTime.equals("null")) {
            this.sendTime = sendTime;
        }

    }

    public String getGender() {
        return profile.getGender();
    }

    public void setReadTime(String readTime) {
        this.readTime = null;
        if (readTime != null && !readTime.isEmpty() && !readTime.equals("null")) {
            this.readTime = readTime;
        }
    }

    public String getMessageText() {
        return messageText;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getSendTime() {
        return sendTime;
    }

    public String getReadTime() {
        return readTime;
    }

    public SendStatus getStatus() {
        return status;
    }

    public boolean isRequest() {
        return request;
    }

    /**
     * Copies only the sender details, text, send time and request flag. Online state and unread
     * count keep the Contact defaults, for example -1 unread.
     */
    public Contact toContact() {
        Contact contact = new Contact();
        contact.setUserId(profile.getUserId());
        contact.setUsername(profile.getUsername());
        contact.setGender(profile.getGender());
        contact.setPic(profile.getPic());
        contact.setMessage(messageText);
        contact.setLastMessageTime(sendTime);
        contact.setRequest(request);
        return contact;
    }

    public User getProfile() {
        return profile;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Sends the text to the contact through sendMessage, as ChatActivity does, as the logged-in
     * user and without a local row. The send time is now until the server's time arrives.
     */
    public void send(Context context, int contactId, final SendCallback callback) {
        // Posts as the logged-in user. If no profile is stored, setProfile leaves the current
        // sender in place.
        setProfile(User.fromPreferences(context));
        setContactUserId(contactId);
        setSendTime(DateFormatter.dateTime.format(new Date()));
        setStatus(SendStatus.SENDING);
        HashMap<String, String> paramMap = new HashMap<>();
        // The server receives the recipient under user_id, not the sender.
        paramMap.put("user_id", String.valueOf(contactId));
        paramMap.put("message", messageText);
        new ApiClient(context).sendRequest("sendMessage", paramMap, true, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // A missing or non-numeric message_id leaves the previous id, and the status
                    // still becomes SUCCEED.
                    setMessageId(Integer.valueOf(json.optString("message_id")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The local send time is kept when the server gives no formatted time.
                if (json.has("send_time_format"))
                    setSendTime(json.optString("send_time_format"));
                setStatus(SendStatus.SUCCEED);
                callback.onSent();
            }

            @Override
            public void onFailure(Object json, Exception error, String message) {
                setStatus(SendStatus.FAILED);
                callback.onError(message);
            }
        });
    }

}
