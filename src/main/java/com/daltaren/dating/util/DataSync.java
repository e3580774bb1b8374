/*
 * Pulls contacts, messages, visits, pictures and likes from the API into the local chat database
 * and records a sync time per type in the default shared preferences. Each sync sends a request,
 * then on a new thread replaces or adds the rows, stores the sync time and, except for pictures,
 * notifies the matching loader URI so lists reload. On success the caller's callback is posted
 * through a Handler created on the thread that delivered the response. syncAll clears every table
 * and resets the stored times, and getSyncTime reads the times back, with 0 meaning never synced
 * or reset.
 */
package com.daltaren.dating.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.daltaren.dating.R;
import com.daltaren.dating.loaders.ContactLoader;
import com.daltaren.dating.loaders.LikesLoader;
import com.daltaren.dating.loaders.MessagesLoader;
import com.daltaren.dating.loaders.VisitsLoader;
import com.daltaren.dating.model.Contact;
import com.daltaren.dating.model.Member;
import com.daltaren.dating.model.Message;
import com.daltaren.dating.model.User;
import com.daltaren.dating.model.Visit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync functionality for contacts, messages and so on
 */
public class DataSync {
    // log tag
    private static final String LOG_TAG = DataSync.class.getSimpleName();

    // sync data types
    public enum SyncType{CONTACTS, MESSAGES, VISITS, LIKES, PICTURES, STATUS, LOGININFO, GCM}

    // callback functionality
    public static abstract class MessagesCallback{
        /**
         * Receives the messages parsed from one getMessages response, in the order of the API
         * array, on the thread that delivered the response.
         */
        public abstract void onLoaded(ArrayList<Message> messages);
    }

    /**
     * load messages by API and add them to the database
     * @param contactId id of the contact
     * @param elapsedTimeBeforeUnix load messages before this timestamp
     * @param elapsedTimeAfterUnix load messages after this timestamp
     * @param context
     * @param dbHelper database helper object
     */
    public static void loadMessages(final int contactId, final long elapsedTimeBeforeUnix, final long elapsedTimeAfterUnix, final Context context, final ChatDatabaseHelper dbHelper, final MessagesCallback callback){
        // send API request to load messages
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", String.valueOf(contactId));

        // after wins when both bounds are set; with neither, the request has no bound and the
        // response replaces the contact's stored messages. substring keeps the first ten digits,
        // so a 13-digit millisecond value such as 1700000000123 becomes 1700000000; a value with
        // fewer than ten digits makes substring throw StringIndexOutOfBoundsException.
        if(elapsedTimeAfterUnix > 0) {
            params.put("after", String.valueOf(elapsedTimeAfterUnix).substring(0, 10));
        }else if(elapsedTimeBeforeUnix > 0){
            // the API expects the timestamp in seconds, so convert milliseconds to seconds
            params.put("before", String.valueOf(elapsedTimeBeforeUnix).substring(0, 10));
        }

        ApiClient client = new ApiClient(context);
        client.sendRequest("getMessages", params, true, null, new ApiClient.ResponseCallback() {

            @Override
            public void onSuccess(final JSONObject response) {
                // Created on the thread running this callback, so callback.onLoaded is posted back
                // to that thread instead of running on the worker; new Handler() needs a Looper on
                // that thread.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Filled right after each insert, so after an SQLException it still holds
                        // the messages inserted before the failure even though endTransaction then
                        // rolls that transaction back.
                        final ArrayList<Message> loadedMessages = new ArrayList<>();
                        // optJSONArray gives null when messages is absent or not an array; then
                        // nothing is cleared or inserted, but the sync time is still saved and the
                        // callback gets an empty list.
                        JSONArray messages = response.optJSONArray("messages");
                        // database access must not run on the UI thread
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        // Only setTransactionSuccessful makes endTransaction commit, so an
                        // SQLException skips it and the inserts of this batch are undone together.
                        db.beginTransaction();
                        try {
                            // without time bounds, clear the stored messages of this contact first
                            if (messages != null && elapsedTimeAfterUnix == 0 && elapsedTimeBeforeUnix == 0) {
                                // clear DB
                                dbHelper.clearMessagesOfContact(contactId);
                            }
                            // add messages to db
                            if (messages != null) {
                                for (int i = 0; i < messages.length(); i++) {
                                    Message m = Message.fromJson(messages.optJSONObject(i));
                                    // The contact id comes from the request, not from the JSON, so
                                    // every stored message is filed under the contact that was
                                    // asked for.
                                    m.setContactUserId(contactId);
                                    dbHelper.insertMessage(db, m);
                                    loadedMessages.add(m);
                                }
                            }
                            // commit the transaction
                            db.setTransactionSuccessful();
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        } finally {
                            // These steps run after success and after an SQLException alike, so
                            // the sync time is stored and the callback fires even for a
                            // rolled-back batch; any other exception also passes through here
                            // before it ends the thread.
                            db.endTransaction();

                            // save current time to pref
                            saveSyncTime(context, SyncType.MESSAGES, contactId);

                            // trigger a reload of the list
                            context.getContentResolver().notifyChange
                                    (MessagesLoader.messagesUri(contactId), null);

                            if (callback != null) {
                               handler.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       callback.onLoaded(loadedMessages);
                                   }
                               });
                            }
                        }
                    }
                }).start();
            }

            // A failed, cancelled or array response stores nothing, saves no sync time and never
            // calls the callback, so the callback cannot be relied on to signal completion.
            @Override
            public void onFailure(Object response, Exception ex, String message) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccessArray(JSONArray response) {

            }

            @Override
            public void onFinish() {

            }

        });

    }

    /**
     * clears all locally stored data and resets the sync times
     * @param context
     */
    public static void syncAll(final Context context){
        // The tables are cleared one after another without a transaction, so an exception part way
        // leaves the later tables and all sync times as they were.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChatDatabaseHelper dbHelper = ChatDatabaseHelper.getInstance(context);
                dbHelper.clearContacts();
                dbHelper.clearMessages();
                dbHelper.clearVisits();
                dbHelper.clearPictures();
                dbHelper.clearLikes();
                dbHelper.clearNotifications();
                dbHelper.close();

                // reset sync times, so the next sync fetches everything
                resetSyncTimes(context);
            }
        }).start();
    }

    /**
     * syncs contacts
     * @param context
     * @param dbHelper
     * @param callback
     */
    public static void syncContacts(final Context context, final ChatDatabaseHelper dbHelper, final Runnable callback){
        ApiClient client = new ApiClient(context);
        client.sendRequest("getContacts", null , true, null, new ApiClient.ResponseCallback() {
            // Only an array response is handled; an object response changes nothing and runs no
            // callback.
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onSuccessArray(final JSONArray response) {
                // As in loadMessages, the Handler belongs to the thread delivering the response,
                // so the callback is posted back there after the worker finishes.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // database access must not run on the UI thread
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.beginTransaction();

                        // The old contacts are removed before any new one is inserted, so the
                        // table mirrors the latest response, and an empty array leaves no
                        // contacts.
                        dbHelper.clearContacts();
                        try {
                            // add contacts to db
                            for(int i = 0; i < response.length(); i++){
                                Contact c = Contact.fromJson(response.optJSONObject(i));
                                dbHelper.insertContact(db, c);
                            }
                            // commit the transaction
                            db.setTransactionSuccessful();

                        }catch(SQLException ex){
                            ex.printStackTrace();
                        }finally{
                            // The notify, the sync time and the callback follow even a rolled-back
                            // transaction, as in loadMessages.
                            db.endTransaction();
                            // trigger a reload of the list
                            context.getContentResolver().notifyChange
                                    (ContactLoader.CONTACTS_URI, null);
                            // save current time to pref
                            saveSyncTime(context, SyncType.CONTACTS, null);

                            if (callback != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.run();
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(Object response, Exception ex, String message) {
                // On failure the callback runs directly on the thread delivering the failure, not
                // through a Handler; since success and failure both end in this callback, it
                // signals completion, not success.
                if(callback != null){
                    callback.run();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {

            }

        });

    }

    /**
     * syncs visits of user token
     * @param context
     * @param dbHelper
     * @param callback
     * @param onFailure run (when not null) on the caller's thread when the request did not succeed
     */
    public static ApiRequest syncVisits(final Context context, final ChatDatabaseHelper dbHelper, final Runnable callback, final Runnable onFailure){
        // The request is returned so the caller can cancel it. execute gets no onFailure, so its
        // Runnable also runs on failure; the "success" flag below tells the two apart, and only
        // the failure branch runs this method's onFailure.
        final ApiRequest request = new ApiRequest();
        request.execute(context, "getInAndOutVisits", null, true, null, null, new Runnable() {
            @Override
            public void run() {
                // Captures the thread running this Runnable so the toasts and callbacks below are
                // posted back to it from the worker.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the response that execute stored before running this Runnable; a
                        // missing or non-boolean success field takes the failure branch.
                        if(request.getBoolean("success")){
                            try{
                                JSONObject visits = request.getJsonObject("response");
                                // Both arrays are read before clearVisits, so a response lacking
                                // IN or OUT throws into the catch and the stored visits stay
                                // untouched; a missing response field yields an empty object and
                                // ends the same way.
                                JSONArray inVisits = visits.getJSONArray("IN");
                                JSONArray outVisits = visits.getJSONArray("OUT");

                                // clear database table
                                dbHelper.clearVisits();

                                // insert incoming visits
                                for(int i = 0; i < inVisits.length(); i++){
                                    JSONObject v = inVisits.getJSONObject(i);
                                    dbHelper.insertVisit(User.fromJson(v), Visit
                                            .Direction.IN, AppUtils.formatTimestamp(v.getString
                                            ("visit_time_unix")));
                                }

                                // insert outgoing visits
                                for(int i = 0; i < outVisits.length(); i++){
                                    JSONObject v = outVisits.getJSONObject(i);
                                    dbHelper.insertVisit(User.fromJson(v), Visit
                                            .Direction.OUT, AppUtils.formatTimestamp(v.getString
                                            ("visit_time_unix")));
                                }

                                // save current time to pref
                                saveSyncTime(context, SyncType.VISITS, null);

                                // trigger a reload of the lists
                                context.getContentResolver().notifyChange
                                        (VisitsLoader.visitsUri(Visit.Direction.IN), null);
                                context.getContentResolver().notifyChange
                                        (VisitsLoader.visitsUri(Visit.Direction.OUT), null);

                            }catch (Exception ex){
                                // A parse or insert error shows a toast but still falls through to
                                // callback, so callback marks completion while onFailure is kept
                                // for responses whose success flag is false.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                                AppUtils.showToast(context, context.getString(R.string.apiCallError));
                                    }
                                });
                                ex.printStackTrace();
                            }
                            // callback is run without a null check, so callers must pass one.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.run();
                                }
                            });
                        }else{
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showToast(context, context.getString(R.string.apiCallError));
                                }
                            });
                            if (onFailure != null) {
                                // Posted after the toast, so onFailure runs on the handler's
                                // thread once the toast has been shown.
                                handler.post(onFailure);
                            }
                        }
                    }
                }).start();

            }
        });
        return request;
    }

    /**
     * syncs pictures of user token
     * @param context
     * @param dbHelper
     * @param callback
     * @return
     */
    public static ApiRequest syncPictures(final Context context, final ChatDatabaseHelper dbHelper, final Runnable callback){
        // No onFailure is passed to execute, so its Runnable also runs after a failed request, and
        // the success flag decides between the two branches.
        final ApiRequest request = new ApiRequest();
        request.execute(context, "getPictures", null, true, null, null, new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(request.getBoolean("success")){
                            JSONObject response = request.getJsonObject("response");
                            JSONArray pictures = null;
                            JSONObject selfData = null;
                            // pictures is read first; if it is missing, self is not read either
                            // and nothing changes, with neither a toast nor the callback. If only
                            // self is missing, the pictures are still replaced.
                            try{
                                pictures = response.getJSONArray("pictures");
                                selfData = response.getJSONObject("self");
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                            if(pictures != null) {
                                // clearPictures runs before the transaction begins, so the old
                                // pictures are gone even if no new insert succeeds.
                                dbHelper.clearPictures();
                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                db.beginTransaction();

                                // Each picture has its own try, so a bad entry shows a toast and
                                // is skipped while the rest are still inserted.
                                for (int i = 0; i < pictures.length(); i++) {
                                    try{
                                        JSONObject picture = pictures.getJSONObject(i);
                                        // profil and verified are true only when their string form
                                        // is exactly "1", so "0" or "true" both mean false; a
                                        // non-numeric id makes Integer.valueOf throw
                                        // NumberFormatException into the catch.
                                        dbHelper.insertPicture(db, Integer.valueOf(picture.getString
                                                ("id")), picture.getString("file"), picture
                                                .getString("profil").equals("1"), picture
                                                .getString("verified").equals("1"), picture
                                                .getString("insert_time"));
                                    }catch (Exception e){
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppUtils.showToast(context, context.getString(R.string.apiCallError));
                                            }
                                        });
                                        e.printStackTrace();
                                    }
                                }

                                // Reached whatever the per-picture outcome, so all inserts that
                                // did succeed are committed together.
                                db.setTransactionSuccessful();
                                db.endTransaction();

                                // save self data
                                if (selfData != null) {
                                    try{
                                        // The self data goes to the default shared preferences,
                                        // the same file that holds the sync times; a missing
                                        // verified value throws before apply, so neither key is
                                        // saved then.
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                        editor.putString("profil_pic", AppUtils.getJsonString(selfData, "profil_pic"));
                                        editor.putBoolean("verified", selfData.getString("verified").equals("1"));
                                        editor.apply();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // save current time to pref
                                saveSyncTime(context, SyncType.PICTURES, null);

                                // callback runs only when the pictures array was parsed, and
                                // without a null check.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.run();
                                    }
                                });
                            }
                        }else{
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showToast(context, context.getString(R.string.apiCallError));
                                }
                            });
                        }
                    }
                }).start();

            }
        });
        return request;
    }


    /**
     * syncs likes of user token
     * @param context
     * @param dbHelper
     * @param callback
     */
    public static void syncLikes(final Context context, final ChatDatabaseHelper dbHelper, final Runnable callback){
        // Returns nothing, so unlike syncVisits and syncPictures the caller gets no request to
        // cancel.
        final ApiRequest request = new ApiRequest();
        request.execute(context, "getLikes", null, true, null, null, new Runnable() {
            @Override
            public void run() {
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(request.getBoolean("success")){
                            try{
                                JSONObject likes = request.getJsonObject("response");
                                // All three arrays are read before clearLikes, so a response
                                // missing any of them throws into the catch and the stored likes
                                // stay as they were.
                                JSONArray myLikes = likes.getJSONArray("myLikes");
                                JSONArray likesMe = likes.getJSONArray("likesMe");
                                JSONArray matches = likes.getJSONArray("matches");

                                // clear database table
                                dbHelper.clearLikes();

                                // insert my likes
                                for(int i = 0; i < myLikes.length(); i++){

                                    // The relation type comes from the array the member sits in,
                                    // not from the JSON, and insertLike is called once for each
                                    // array a member appears in.
                                    Member m = Member.fromJson(myLikes.getJSONObject(i));
                                    m.setRelationType(Member.RelationType.I_LIKE);
                                    dbHelper.insertLike(m);
                                }

                                // insert likes of other users
                                for(int i = 0; i < likesMe.length(); i++){
                                    Member m = Member.fromJson(likesMe.getJSONObject(i));
                                    m.setRelationType(Member.RelationType.LIKE_ME);
                                    dbHelper.insertLike(m);
                                }

                                // insert matches
                                for(int i = 0; i < matches.length(); i++){
                                    Member m = Member.fromJson(matches.getJSONObject(i));
                                    m.setRelationType(Member.RelationType.MATCH);
                                    dbHelper.insertLike(m);
                                }

                                // save current time to pref
                                saveSyncTime(context, SyncType.LIKES, null);

                                // trigger a reload of the lists
                                context.getContentResolver().notifyChange
                                        (LikesLoader.likesUri(Member.RelationType.I_LIKE), null);
                                context.getContentResolver().notifyChange
                                        (LikesLoader.likesUri(Member.RelationType.LIKE_ME), null);
                                context.getContentResolver().notifyChange
                                        (LikesLoader.likesUri(Member.RelationType.MATCH), null);

                            }catch (Exception ex){
                                // As in syncVisits, an error shows a toast and still reaches
                                // callback, which has no null check either.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.showToast(context, context.getString(R.string.apiCallError));
                                    }
                                });
                                ex.printStackTrace();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.run();
                                }
                            });
                        }else{
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showToast(context, context.getString(R.string.apiCallError));
                                }
                            });
                        }
                    }
                }).start();

            }
        });
    }

    /**
     * saves sync time to shared preferences
     * @param context
     * @param type type to sync
     * @param partnerId partner id from messages, see example 'sync_time_MESSAGES1231231'
     */
    public static void saveSyncTime(Context context, SyncType type, Integer partnerId){
        // For MESSAGES with partnerId 42 the key is sync_time_MESSAGES42; a null or 0 partnerId
        // gives plain sync_time_MESSAGES, the form used for every other type.
        String prefName = "sync_time_" + type.name();
        if(partnerId != null && partnerId != 0){
            prefName += partnerId;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Stored in milliseconds from System.currentTimeMillis, overwriting any earlier time under
        // the same key.
        editor.putLong(prefName, System.currentTimeMillis());
        editor.apply();
        // check if preference was saved
        Log.d(LOG_TAG, prefName + " -> set");
        // apply updates the in-memory preferences at once, so this read returns the new time even
        // before the disk write finishes.
        Log.d(LOG_TAG, "get -> " + getSyncTime(context, type, partnerId));
    }

    /**
     * gets sync time from shared preferences
     * @param context
     * @param type type to sync
     * @param partnerId partner id from messages, see example 'sync_time_MESSAGES1231231'
     * @return timestamp in ms
     */
    public static long getSyncTime(Context context, SyncType type, Integer partnerId){
        // Builds the key exactly as saveSyncTime does; the two must change together, or stored
        // times can no longer be found.
        String prefName = "sync_time_" + type.name();
        if(partnerId != null && partnerId != 0){
            prefName += partnerId;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means the key was never saved or was zeroed by resetSyncTimes.
        return prefs.getLong(prefName, 0);
    }

    /**
     * resets all sync times to 0
     */
    public static void resetSyncTimes(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // The key is matched with contains, not startsWith, so any preference name holding
        // sync_time_ anywhere is zeroed; entries are set to 0 rather than removed, which
        // getSyncTime reads the same as an absent key.
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if(entry.getKey().contains("sync_time_")){
                editor.putLong(entry.getKey(), 0);
                Log.d("reset pref", entry.getKey() + ": " + entry.getValue().toString());
            }
        }
        // A single apply writes all zeroed keys together.
        editor.apply();
    }

}
