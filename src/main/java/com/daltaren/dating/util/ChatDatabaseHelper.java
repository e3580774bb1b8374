/*
 * Local SQLite store for chat contacts, messages, visits, pictures, likes and stored
 * notifications, reached through one lazily created shared instance from getInstance. Version 20
 * of the schema is built in onCreate, and any version change drops every table and rebuilds it
 * empty. Three insert methods (insertPicture, insertContact, insertMessage) write through a
 * SQLiteDatabase handle passed in by the caller. The remaining methods open the database through
 * the helper themselves. Many writes end by notifying a loader URI on the ContentResolver, often
 * from a finally block, so observing lists reload even when the statement failed. close() is a
 * no-op, so the one connection stays open for the whole process.
 */
package com.daltaren.dating.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daltaren.dating.loader.UnreadLoader;
import com.daltaren.dating.loaders.ContactLoader;
import com.daltaren.dating.loaders.MessagesLoader;
import com.daltaren.dating.model.Contact;
import com.daltaren.dating.model.Conversation;
import com.daltaren.dating.model.Member;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.model.User;
import com.daltaren.dating.model.Visit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ChatDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = ChatDatabaseHelper.class.getSimpleName();

    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls still build only one helper.
     */
    private static ChatDatabaseHelper instance = null;

    /**
     * Used to reach the ContentResolver for change notifications and passed to
     * DataSync.resetSyncTimes during an upgrade.
     */
    private Context context;

    public ChatDatabaseHelper(Context context) {
        // Database file name and schema version; raising the version makes onUpgrade run, which
        // drops every table and all stored data.
        super(context, "col.db", null, 20);
        this.context = context;
    }

    public static synchronized ChatDatabaseHelper getInstance(Context context) {
        if (ChatDatabaseHelper.instance == null) {
            // The application context is stored instead of the caller's context, so the long-lived
            // singleton does not keep an Activity alive.
            ChatDatabaseHelper.instance = new ChatDatabaseHelper(context.getApplicationContext());
        }
        return ChatDatabaseHelper.instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            Log.d(TAG, "onCreate()");
            // SQLite uses declared types such as VARCHAR(45) or INT(3) only for type affinity and
            // does not enforce those lengths. Contacts are sorted by last_message_time in
            // getContacts, and unreaded holds the per-contact counter that insertContact raises
            // and setContactRead clears.
            sqLiteDatabase.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INT(11), username VARCHAR(45), gender VARCHAR(6), profil_pic VARCHAR(45), message text, unreaded INT(3), last_message_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP, online INT(1), isRequest INT(1));");
            // The unique index on user_id is what makes insertContact fall back to an UPDATE for
            // known users.
            sqLiteDatabase.execSQL("CREATE UNIQUE INDEX c_uid_idx ON contacts(user_id);");
            sqLiteDatabase.execSQL("CREATE INDEX c_unreaded_idx ON contacts(unreaded);");
            sqLiteDatabase.execSQL("CREATE INDEX c_lastmsg_idx ON contacts(last_message_time);");
            // Each message row belongs to a conversation through contact_user_id, while user_id is
            // the sender and is joined to contacts in getMessages. A NULL read_time marks a
            // message that markMessagesRead may still update.
            sqLiteDatabase.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_user_id INT(11), message_id INT(11), user_id INT(11), message text, attachment VARCHAR(255), status VARCHAR(10), send_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP, read_time timestamp DEFAULT NULL);");
            sqLiteDatabase.execSQL("CREATE INDEX m_uid_idx ON messages(user_id);");
            // Because message_id is unique, insertMessage's CONFLICT_IGNORE turns a second insert
            // of the same id into a skipped row with result -1 instead of a duplicate.
            sqLiteDatabase.execSQL("CREATE UNIQUE INDEX m_mid_idx ON messages(message_id);");
            sqLiteDatabase.execSQL("CREATE INDEX m_send_time_idx ON messages(send_time);");
            // Visits carry a copy of the visitor's profile data, and type holds a Visit.Direction
            // name.
            sqLiteDatabase.execSQL("CREATE TABLE visits (_id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(45), user_id INT(11), username VARCHAR(45), gender VARCHAR(6), profil_pic VARCHAR(45), age VARCHAR(2), city VARCHAR(45), visit_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP );");
            // The unique key is (type, visit_time) and does not include user_id, so a second visit
            // of the same direction with an identical visit_time is ignored by insertVisit even
            // for another user.
            sqLiteDatabase.execSQL("CREATE UNIQUE INDEX v_visit_idx ON visits(type, visit_time);");
            // The profil flag sorts the profile picture first in getPictures.
            sqLiteDatabase.execSQL("CREATE TABLE pictures (_id INTEGER PRIMARY KEY AUTOINCREMENT, picture_id INT(11), file VARCHAR(45), profil INT(1), verified INT(1), insert_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP);");
            sqLiteDatabase.execSQL("CREATE INDEX v_pic_idx ON pictures(insert_time);");
            sqLiteDatabase.execSQL("CREATE TABLE likes (_id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(45), user_id INT(11), username VARCHAR(45), gender VARCHAR(6), profil_pic VARCHAR(45), age VARCHAR(2), city VARCHAR(45), insert_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP );");
            // This index is not unique, so CONFLICT_IGNORE in insertLike never rejects a row.
            sqLiteDatabase.execSQL("CREATE INDEX v_likes_idx ON likes(type, insert_time);");
            // Stored push notifications (likes, matches, visits, new suggestions) for the
            // notifications list; is_read is set by a tap, is_seen when the list is left.
            sqLiteDatabase.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR(45), user_id INT(11), username VARCHAR(45), gender VARCHAR(6), profil_pic VARCHAR(45), age VARCHAR(2), city VARCHAR(45), date timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP, is_read INT(1) DEFAULT 0, is_seen INT(1) DEFAULT 0);");
        } catch (SQLiteException e) {
            // Errors are only logged; execution stops at the failing statement, so tables after it
            // are not created.
            Log.e(TAG, "onCreate()", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // Each DROP is followed by removing that table's row from sqlite_sequence, the
            // AUTOINCREMENT counter table, so recreated tables number _id from 1 again.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS contacts");
            sqLiteDatabase.execSQL("DELETE FROM sqlite_sequence WHERE NAME = 'contacts'");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS messages");
            sqLiteDatabase.execSQL("DELETE FROM sqlite_sequence WHERE NAME = 'messages'");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS visits");
            sqLiteDatabase.execSQL("DELETE FROM sqlite_sequence WHERE NAME = 'visits'");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS pictures");
            sqLiteDatabase.execSQL("DELETE FROM sqlite_sequence WHERE NAME = 'pictures'");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS likes");
            sqLiteDatabase.execSQL("DELETE FROM sqlite_sequence WHERE NAME = 'likes'");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS notifications");
            sqLiteDatabase.execSQL("DELETE FROM sqlite_sequence WHERE NAME = 'notifications'");
            // Rebuilds the empty schema, then calls DataSync.resetSyncTimes with the stored
            // context now that all local rows are gone.
            onCreate(sqLiteDatabase);
            DataSync.resetSyncTimes(context);
        } catch (SQLiteException e) {
            Log.e(TAG, "onUpgrade()", e);
        } finally {
            // Runs in finally, so the warning is logged whether or not the drop and create
            // statements succeeded.
            Log.w(TAG, "Upgrade der Datenbank von Version " + oldVersion + " zu " + newVersion + "; alle Daten werden gelöscht");
        }
    }

    @Override
    public synchronized void close() {
        // die gemeinsam genutzte Verbindung bleibt offen
    }

    /**
     * Sets read_time only on rows of this conversation that are unread and whose status is the
     * text SUCCEED, so pending or failed messages stay unread. It returns the number of changed
     * rows, or 0 when the update threw. The message loader for this contact is notified in finally
     * even after an error.
     */
    public int markMessagesRead(int contactUserId, String readTime) {
        int result = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("read_time", readTime);
            result = this.getWritableDatabase().update(
                    "messages",
                    values,
                    "contact_user_id = ? AND read_time IS NULL AND status = ?",
                    new String[]{String.valueOf(contactUserId), Message.SendStatus.SUCCEED.name()});
            Log.d(TAG, "messagesSetRead(): id=" + contactUserId + " -> " + result);
        } catch (SQLiteException e) {
            Log.e(TAG, "messagesSetRead()", e);
        } finally {
            context.getContentResolver().notifyChange(MessagesLoader.messagesUri(contactUserId), null);
        }
        return result;
    }

    /**
     * Writes through the handle the caller passes in. Booleans are bound as 1 or 0. It returns the
     * new row id, or -1 when the insert failed. pictures has no unique index on picture_id, so
     * calling this twice for one picture stores two rows.
     */
    public long insertPicture(SQLiteDatabase db, int pictureId, String filename, boolean profil, boolean verified, String insertTime) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("picture_id", pictureId);
            values.put("file", filename);
            values.put("profil", profil);
            values.put("verified", verified);
            values.put("insert_time", insertTime);
            result = db.insert("pictures", null, values);
            Log.d(TAG, "insertPicture(): rowId=" + result + " " + values.toString());
        } catch (SQLiteException e) {
            Log.e(TAG, "insertPicture()", e);
        }
        return result;
    }

    /**
     * Inserts a contact or, when its user_id already exists, updates that row in place. It returns
     * the new row id, or -1 both for an invalid user id and whenever the update path ran, so -1
     * does not tell the two cases apart.
     */
    public long insertContact(SQLiteDatabase db, Contact contact) {
        long result;

        // Ids of 0 or less are rejected before any database access.
        if (contact.getUserId() <= 0) {
            Log.e(TAG, "insertContact() -> userId invalid");
            return -1;
        }

        ContentValues values = new ContentValues();
        String message = contact.getMessage();
        values.put("user_id", contact.getUserId());
        values.put("username", contact.getUsername());
        values.put("gender", contact.getGender());
        values.put("profil_pic", contact.getPic());
        values.put("message", message);
        // An unread count of -1 means one more unread message. A new row starts at 1, and the
        // update below writes unreaded+1 instead. Example: a stored count of 3 becomes 4 for -1, 5
        // for 5, and 0 for 0.
        values.put("unreaded", contact.getUnreadCount() == -1 ? 1 : contact.getUnreadCount());
        values.put("last_message_time", contact.getLastMessageTime());
        values.put("online", contact.isOnline());
        values.put("isRequest", contact.isRequest());

        // When c_uid_idx already holds this user_id, CONFLICT_IGNORE skips the row and returns -1,
        // which selects the update branch below.
        result = db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        // wenn schon ein Datensatz existierte, diesen stattdessen updaten
        if (result == -1) {
            // The SQL text and its argument list are built in step and must stay in the same
            // order: username, optional gender, optional profil_pic, message, last_message_time,
            // then user_id for the WHERE clause.
            List<String> params = new ArrayList<>();
            String sql = "UPDATE contacts SET username = ?,";
            params.add(contact.getUsername());
            // gender und profil_pic nur überschreiben, wenn vorhanden
            if (contact.getGender() != null) {
                sql = sql + "gender = ?,";
                params.add(contact.getGender());
            }
            if (contact.getPic() != null) {
                sql = sql + "profil_pic = ?,";
                params.add(contact.getPic());
            }
            // The unread value is written into the SQL text and not bound, because it is either
            // the expression unreaded+1 or an int. Example: for a count of -1 the clause reads
            // unreaded = unreaded+1, and for 2 it reads unreaded = 2.
            sql = sql + "message = ?,unreaded = " +
                    (contact.getUnreadCount() == -1 ? "unreaded+1" : String.valueOf(contact.getUnreadCount())) + "," +
                    "last_message_time = ? WHERE user_id = ?";
            params.add(message);
            params.add(contact.getLastMessageTime());
            params.add(String.valueOf(contact.getUserId()));
            String[] args = new String[params.size()];
            for (int i = 0; i < params.size(); i++) {
                args[i] = params.get(i);
            }
            // The update leaves online and isRequest of an existing contact unchanged; only the
            // insert path sets them.
            db.execSQL(sql, args);
        }
        Log.d(TAG, "insertContact() -> " + result);
        return result;
    }

    /**
     * Rows are written through the caller's handle. A message_id already stored makes
     * CONFLICT_IGNORE return -1 without throwing. Null attachment and read_time are stored as SQL
     * NULL, which is what markMessagesRead's read_time IS NULL test matches.
     */
    public long insertMessage(SQLiteDatabase db, Message message) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("contact_user_id", message.getContactUserId());
        values.put("message_id", message.getMessageId());
        values.put("user_id", message.getUserId());
        values.put("message", message.getMessageText());
        if (message.getAttachment() == null) {
            values.putNull("attachment");
        } else {
            values.put("attachment", message.getAttachment());
        }
        // The status is stored as the enum name, for example SUCCEED, and markMessagesRead
        // compares against that text.
        values.put("status", message.getStatus().name());
        values.put("send_time", message.getSendTime());
        if (message.getReadTime() == null) {
            values.putNull("read_time");
        } else {
            values.put("read_time", message.getReadTime());
        }
        long rowId = db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        Log.d(TAG, "insertMessage(): rowId=" + rowId + "; " + values.toString());
        return rowId;
    }

    /**
     * Stores one member under its relation type name; getLikes later filters by that name. It
     * returns the row id, or -1 if the insert threw.
     */
    public long insertLike(Member member) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", member.getUserId());
            values.put("type", member.getRelationType().name());
            values.put("username", member.getUsername());
            values.put("gender", member.getGender());
            values.put("profil_pic", member.getPic());
            values.put("age", member.getAge());
            values.put("city", member.getCity());
            values.put("insert_time", member.getInsertTime());
            result = this.getWritableDatabase().insertWithOnConflict("likes", null, values, SQLiteDatabase.CONFLICT_IGNORE);

            Log.d(TAG, "insertLike(): rowId=" + result + " " + values.toString());
        } catch (SQLiteException e) {
            Log.e(TAG, "insertLike()", e);
        }
        return result;
    }

    /**
     * Stores one visit for the given direction and time. It returns -1 when the insert fails,
     * including when the unique (type, visit_time) key already holds a visit of the same direction
     * at the same time. hasRecentVisit can be used to check first.
     */
    public long insertVisit(User user, Visit.Direction visitOfType, String visitTime) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("user_id", user.getUserId());
            values.put("type", visitOfType.name());
            values.put("username", user.getUsername());
            values.put("gender", user.getGender());
            values.put("profil_pic", user.getPic());
            values.put("age", user.getAge());
            values.put("city", user.getCity());
            values.put("visit_time", visitTime);
            result = this.getWritableDatabase().insertWithOnConflict("visits", null, values, SQLiteDatabase.CONFLICT_IGNORE);

            Log.d(TAG, "insertVisit(): rowId=" + result + " " + values.toString());
        } catch (SQLiteException e) {
            Log.e(TAG, "insertVisit()", e);
        }
        return result;
    }

    /**
     * Returns the whole contacts table, newest last_message_time first; the caller owns the cursor
     * and must close it.
     */
    public Cursor getContacts() {
        Log.d(TAG, "getContacts()");
        return this.getReadableDatabase().query(
                "contacts",
                null,
                null,
                null,
                null,
                null,
                "last_message_time DESC");
    }

    /**
     * Returns one conversation, oldest send_time first, with the sender's contact columns
     * attached. The LEFT JOIN is on the sender's user_id, so a message whose user_id has no
     * contact row is still returned, with null username, gender, profil_pic, last_message_time and
     * isRequest.
     */
    public Cursor getMessages(int contactId) {
        return this.getReadableDatabase().rawQuery(
                "SELECT " +
                        "m._id," +
                        "m.message_id," +
                        "m.contact_user_id," +
                        "m.user_id," +
                        "m.message," +
                        "m.attachment," +
                        "m.status," +
                        "m.send_time," +
                        "m.read_time," +
                        "c.username," +
                        "c.gender," +
                        "c.profil_pic," +
                        "c.last_message_time," +
                        "c.isRequest" +
                        " FROM messages AS m" +
                        " LEFT JOIN contacts AS c" +
                        " ON c.user_id = m.user_id" +
                        " WHERE m.contact_user_id = ?" +
                        " ORDER BY m.send_time ASC",
                new String[]{String.valueOf(contactId)});
    }

    /**
     * Returns likes of one relation type, newest first, plus the online flag of a matching
     * contact. online is null when the user has no contact row.
     */
    public Cursor getLikes(Member.RelationType relationType) {
        Log.d(TAG, "getLikes(" + relationType + ")");
        return this.getReadableDatabase().rawQuery(
                "SELECT v.*, u.online FROM likes " +
                        "AS v LEFT JOIN contacts AS u " +
                        "ON u.user_id = v.user_id " +
                        "WHERE v.type = ? " +
                        "ORDER BY v.insert_time DESC",
                new String[]{relationType.name()});
    }

    /**
     * Same join as getLikes but over visits, filtered by direction name and ordered by visit_time,
     * newest first.
     */
    public Cursor getVisits(Visit.Direction direction) {
        Log.d(TAG, "getVisits(" + direction + ")");
        return this.getReadableDatabase().rawQuery(
                "SELECT v.*, u.online FROM visits " +
                        "AS v LEFT JOIN contacts AS u " +
                        "ON u.user_id = v.user_id " +
                        "WHERE v.type = ? " +
                        "ORDER BY v.visit_time DESC",
                new String[]{direction.name()});
    }

    /**
     * Update a stored message by its row id.
     * @param message Message
     */
    public void updateMessage(Message message) {
        // Only status, attachment, send_time and message_id are written; the text, sender and
        // read_time stay as stored. Every exception is caught and logged, and the conversation's
        // loader is notified in finally either way.
        try {
            ContentValues values = new ContentValues();
            values.put("status", message.getStatus().name());
            values.put("attachment", message.getAttachment());
            values.put("send_time", message.getSendTime());
            values.put("message_id", message.getMessageId());
            int result = this.getWritableDatabase().update(
                    "messages",
                    values,
                    "_id = ?",
                    new String[]{String.valueOf(message.getRowId())});
            Log.d(TAG, "updateMessage(): id=" + message.getRowId() + " -> " + result);
        } catch (Exception e) {
            Log.e(TAG, "updateMessage()", e);
        } finally {
            context.getContentResolver().notifyChange(MessagesLoader.messagesUri(message.getContactUserId()), null);
        }
    }

    /**
     * Rewrites the online flags of every contact from one list of user ids. Example: for ["5","9"]
     * all contacts are set to 0 first, then user_id IN (?,?) sets 5 and 9 to 1. The contacts URI
     * is notified in finally.
     */
    public void updateContactsOnline(JSONArray contactUids) {
        try {
            ContentValues values = new ContentValues();
            // Clearing all flags first is what takes contacts that are missing from the list
            // offline; with an empty array every contact ends up offline.
            values.put("online", 0);
            this.getWritableDatabase().update(
                    "contacts",
                    values,
                    null,
                    null);
            // With no ids there is nothing to set online, so the second update is skipped.
            if (contactUids.length() > 0) {
                values = new ContentValues();
                values.put("online", 1);
                StringBuilder placeholders = new StringBuilder();
                String[] args = new String[contactUids.length()];
                for (int i = 0; i < contactUids.length(); i++) {
                    if (i > 0) {
                        placeholders.append(",");
                    }
                    placeholders.append("?");
                    // optString gives the element as text, so numeric ids from the JSON are bound
                    // as strings.
                    args[i] = contactUids.optString(i);
                }
                int result = this.getWritableDatabase().update(
                        "contacts",
                        values,
                        "user_id IN (" + placeholders + ")",
                        args);
                Log.d(TAG, "updateContactOnline(): id=" + contactUids + " -> " + result);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateContactOnline()", e);
        } finally {
            context.getContentResolver().notifyChange(ContactLoader.CONTACTS_URI, null);
        }
    }

    /**
     * True if a visit of this direction with this user has a visit_time in the last 24 hours. The
     * comparison is textual, so visit_time must be local time as yyyy-MM-dd HH:mm:ss, as datetime()
     * output is.
     */
    public boolean hasRecentVisit(int userId, Visit.Direction direction) {
        // auslesen, ob schon ein Besuch gemacht wurde
        Cursor cursor = this.getReadableDatabase().query(
                "visits",
                null,
                "user_id = ? AND type = ? AND visit_time > datetime('now','-24 hour','localtime')",
                new String[]{String.valueOf(userId), direction.name()},
                null,
                null,
                null);
        // Any matching row counts. Example: a visit 23 hours ago returns true and one 25 hours ago
        // returns false. The cursor is closed here because only the count is needed.
        boolean hasRecentVisit = cursor.getCount() > 0;
        cursor.close();
        return hasRecentVisit;
    }

    /**
     * Rows with profil = 1 come first, then newer inserts before older ones.
     */
    public Cursor getPictures() {
        Log.d(TAG, "getPictures()");
        return this.getReadableDatabase().query(
                "pictures",
                null,
                null,
                null,
                null,
                null,
                "profil DESC, insert_time DESC");
    }

    /**
     * Only whether a row exists is checked, and the cursor is closed before returning.
     */
    public boolean hasContact(int userId) {
        Cursor cursor = this.getReadableDatabase().query(
                "contacts",
                null,
                "user_id = ?",
                new String[]{String.valueOf(userId)},
                null,
                null,
                null);
        boolean hasContact = cursor.getCount() > 0;
        cursor.close();
        return hasContact;
    }

    /**
     * Removes every contact without notifying the contacts URI, unlike deleteContact.
     */
    public void clearContacts() {
        try {
            this.getWritableDatabase().execSQL("DELETE FROM contacts");
            Log.d(TAG, "clearContacts()");
        } catch (SQLException e) {
            Log.e(TAG, "clearContacts()", e);
        }
    }

    /**
     * Resets the unread counter.
     */
    public void setContactRead(int contactId) {
        // Only the contact's unreaded counter changes; read_time of its messages is handled by
        // markMessagesRead. The contacts URI is notified even if the update failed.
        try {
            ContentValues values = new ContentValues();
            values.put("unreaded", 0);
            int result = this.getWritableDatabase().update(
                    "contacts",
                    values,
                    "user_id = ?",
                    new String[]{String.valueOf(contactId)});
            Log.d(TAG, "contactSetRead(): id=" + contactId + " -> " + result);
        } catch (SQLiteException e) {
            Log.e(TAG, "contactSetRead()", e);
        } finally {
            context.getContentResolver().notifyChange(ContactLoader.CONTACTS_URI, null);
        }
    }

    /**
     * Removes the messages of every conversation at once, with no loader notification.
     */
    public void clearMessages() {
        try {
            this.getWritableDatabase().execSQL("DELETE FROM messages");
            Log.d(TAG, "clearMessages()");
        } catch (SQLException e) {
            Log.e(TAG, "clearMessages()", e);
        }
    }

    /**
     * Clearing isRequest to 0 turns a pending request into a normal contact; observers of the
     * contacts URI are notified in finally.
     */
    public void setContactRequestAccepted(int contactId) {
        try {
            ContentValues values = new ContentValues();
            values.put("isRequest", 0);
            int result = this.getWritableDatabase().update(
                    "contacts",
                    values,
                    "user_id = ?",
                    new String[]{String.valueOf(contactId)});
            Log.d(TAG, "contactSetRequestAccepted(): id=" + contactId + " -> " + result);
        } catch (SQLiteException e) {
            Log.e(TAG, "contactSetRequestAccepted()", e);
        } finally {
            context.getContentResolver().notifyChange(ContactLoader.CONTACTS_URI, null);
        }
    }

    /**
     * Removes every visit of both directions, with no notification.
     */
    public void clearVisits() {
        try {
            this.getWritableDatabase().execSQL("DELETE FROM visits");
            Log.d(TAG, "clearVisits()");
        } catch (SQLException e) {
            Log.e(TAG, "clearVisits()", e);
        }
    }

    /**
     * Only the contact row is removed; messages, visits and likes of that user stay until their
     * own delete methods run.
     */
    public void deleteContact(int userId) {
        try {
            int result = this.getWritableDatabase().delete(
                    "contacts",
                    "user_id = ?",
                    new String[]{String.valueOf(userId)});
            Log.d(TAG, "deleteContact(): _cid = " + userId + " -> " + result);
        } catch (SQLiteException e) {
            Log.e(TAG, "deleteContact()", e);
        } finally {
            context.getContentResolver().notifyChange(ContactLoader.CONTACTS_URI, null);
        }
    }

    /**
     * Removes all picture rows, with no notification.
     */
    public void clearPictures() {
        try {
            this.getWritableDatabase().execSQL("DELETE FROM pictures");
            Log.d(TAG, "clearPictures()");
        } catch (SQLException e) {
            Log.e(TAG, "clearPictures()", e);
        }
    }

    /**
     * Removes one conversation's messages and notifies that conversation's loader in finally.
     */
    public void deleteMessages(int contactUserId) {
        try {
            int result = this.getWritableDatabase().delete(
                    "messages",
                    "contact_user_id = ?",
                    new String[]{String.valueOf(contactUserId)});
            Log.d(TAG, "deleteMessages(): _cid = " + contactUserId + " -> " + result);
        } catch (SQLException e) {
            Log.e(TAG, "deleteMessages()", e);
        } finally {
            context.getContentResolver().notifyChange(MessagesLoader.messagesUri(contactUserId), null);
        }
    }

    /**
     * Removes likes of every relation type, with no notification.
     */
    public void clearLikes() {
        try {
            this.getWritableDatabase().execSQL("DELETE FROM likes");
            Log.d(TAG, "clearLikes()");
        } catch (SQLException e) {
            Log.e(TAG, "clearLikes()", e);
        }
    }

    /**
     * Removes all visits of this user in both directions, with no notification.
     */
    public void deleteVisits(int userId) {
        try {
            int result = this.getWritableDatabase().delete(
                    "visits",
                    "user_id = ?",
                    new String[]{String.valueOf(userId)});
            Log.d(TAG, "deleteVisits(): _cid = " + userId + " -> " + result);
        } catch (SQLiteException e) {
            Log.e(TAG, "deleteVisits()", e);
        }
    }

    /**
     * Removes every like row of this user whatever its relation type; deleteLikesAndMatches limits
     * this to two types.
     */
    public void deleteLikes(int userId) {
        try {
            int result = this.getWritableDatabase().delete(
                    "likes",
                    "user_id = ?",
                    new String[]{String.valueOf(userId)});
            Log.d(TAG, "deleteLikes(): _cid = " + userId + " -> " + result);
        } catch (SQLiteException e) {
            Log.e(TAG, "deleteLikes()", e);
        }
    }

    /**
     * Runs the same delete as deleteMessages but sends no loader notification.
     */
    public void clearMessagesOfContact(int contactUserId) {
        try {
            int result = this.getWritableDatabase().delete(
                    "messages",
                    "contact_user_id = ?",
                    new String[]{String.valueOf(contactUserId)});
            Log.d(TAG, "clearMessages(): contanct_user_id = " + contactUserId + " -> " + result);
        } catch (SQLException e) {
            Log.e(TAG, "clearMessages()", e);
        }
    }

    /**
     * Sets the online flag of one contact, e.g. when a recent message arrives from it.
     */
    public void setContactActive(int userId, boolean active) {
        try {
            ContentValues values = new ContentValues();
            // The boolean is bound as 1 or 0, the same values updateContactsOnline writes. No URI
            // is notified, so open contact lists do not reload because of this change alone.
            values.put("online", active);
            int result = this.getWritableDatabase().update(
                    "contacts",
                    values,
                    "user_id = ?",
                    new String[]{String.valueOf(userId)});
            Log.d(TAG, "setContactActive(): id=" + userId + " -> " + result);
        } catch (SQLiteException e) {
            Log.e(TAG, "setContactActive()", e);
        }
    }

    /**
     * Stores one push notification for the notifications list. Throws like insertMessage, so the
     * caller decides how to handle a failed insert.
     */
    public long saveStoredNotification(Conversation notification) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("type", notification.getType().name());
        values.put("user_id", notification.getUserId());
        values.put("username", notification.getUsername());
        values.put("gender", notification.getGender());
        values.put("profil_pic", notification.getPic());
        values.put("age", notification.getAge());
        values.put("city", notification.getCity());
        values.put("date", notification.getDate());
        // insertOrThrow raises an SQLException on failure instead of returning -1. is_read and
        // is_seen take their column default 0, and no URI is notified.
        long rowId = this.getWritableDatabase().insertOrThrow("notifications", null, values);
        Log.d(TAG, "saveStoredNotification(): rowId=" + rowId + " " + values.toString());
        return rowId;
    }

    /**
     * Newest notification first.
     */
    public Cursor getNotifications() {
        // _id DESC breaks ties between equal dates, so of two rows with the same date the one
        // inserted later comes first.
        return this.getReadableDatabase().query(
                "notifications",
                null,
                null,
                null,
                null,
                null,
                "date DESC, _id DESC");
    }

    /**
     * Sets is_read on the single row with this _id and notifies the notifications URI in finally,
     * even after an error.
     */
    public void markNotificationRead(long id) {
        try {
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            this.getWritableDatabase().update("notifications", values, "_id = ?", new String[]{String.valueOf(id)});
        } catch (SQLiteException e) {
            Log.e(TAG, "markNotificationRead()", e);
        } finally {
            context.getContentResolver().notifyChange(UnreadLoader.NOTIFICATIONS_URI, null);
        }
    }

    /**
     * Only rows still at is_seen = 0 are touched. Nothing is notified, so observers pick up the
     * change on their next reload.
     */
    public void markNotificationsSeen() {
        try {
            ContentValues values = new ContentValues();
            values.put("is_seen", 1);
            this.getWritableDatabase().update("notifications", values, "is_seen = 0", null);
        } catch (SQLiteException e) {
            Log.e(TAG, "markNotificationsSeen()", e);
        }
    }

    /**
     * Empties the notifications table and notifies the notifications URI in finally.
     */
    public void clearNotifications() {
        try {
            this.getWritableDatabase().execSQL("DELETE FROM notifications");
        } catch (SQLException e) {
            Log.e(TAG, "clearNotifications()", e);
        } finally {
            context.getContentResolver().notifyChange(UnreadLoader.NOTIFICATIONS_URI, null);
        }
    }

    /**
     * Removes every stored notification about this user, of any type, then notifies the
     * notifications URI.
     */
    public void deleteStoredNotifications(int userId) {
        try {
            this.getWritableDatabase().delete("notifications", "user_id = ?", new String[]{String.valueOf(userId)});
        } catch (SQLiteException e) {
            Log.e(TAG, "deleteStoredNotifications()", e);
        } finally {
            context.getContentResolver().notifyChange(UnreadLoader.NOTIFICATIONS_URI, null);
        }
    }

    /**
     * Removes only this user's I_LIKE and MATCH rows; like rows of any other relation type stay.
     */
    public void deleteLikesAndMatches(int userId) {
        try {
            int result = this.getWritableDatabase().delete(
                    "likes",
                    "user_id = ? AND " +
                            "(" +
                            "type = ? OR " +
                            "type = ?" +
                            ")",
                    new String[]{String.valueOf(userId), Member.RelationType.I_LIKE.name(), Member.RelationType.MATCH.name()});
            Log.d(TAG, "deleteILike(): uid = " + userId + " -> " + result);
        } catch (SQLiteException e) {
            Log.e(TAG, "deleteILike()", e);
        }
    }
}
