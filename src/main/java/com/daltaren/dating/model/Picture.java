/*
 * Describes one user picture: its id, file, whether it is the profile picture or verified, and
 * when it was added. Pictures come from a local database row via fromCursor, or from JSON via
 * fromJson and fromJsonString. toString writes the same keys that fromJson reads, so
 * fromJsonString can read back what toString produces.
 */
package com.daltaren.dating.model;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Picture {
    private int pictureId;
    private String file;
    private boolean profile, verified;
    private String insertTime;

    /**
     * The profil and verified columns must not be null, because their text is compared to "1" and
     * a null value throws NullPointerException.
     */
    public static Picture fromCursor(Cursor cursor) {

        Picture picture = new Picture();

        picture.setPictureId(cursor.getInt(cursor.getColumnIndex("picture_id")));
        picture.setFile(cursor.getString(cursor.getColumnIndex("file")));
        picture.setProfile(cursor.getString(cursor.getColumnIndex("profil")).equals("1"));
        picture.setVerified(cursor.getString(cursor.getColumnIndex("verified")).equals("1"));
        picture.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));

        return picture;
    }

    /**
     * A missing picId gives -1 and a missing file gives null, while a missing insertTime gives an
     * empty string. The flags are true only for JSON true or the text "true".
     */
    public static Picture fromJson(JSONObject jsonObject) {
        Picture picture = new Picture();
        picture.setPictureId(jsonObject.optInt("picId", -1));
        picture.setFile(jsonObject.optString("file", null));
        picture.setProfile(jsonObject.optBoolean("isProfile"));
        picture.setVerified(jsonObject.optBoolean("isVerified"));
        picture.setInsertTime(jsonObject.optString("insertTime"));
        return picture;
    }

    /**
     * Starts from the first row and reads to the end, so a closed or empty cursor gives an empty
     * list.
     */
    public static ArrayList<Picture> listFromCursor(Cursor cursor) {

        ArrayList<Picture> pictures = new ArrayList<>();

        if (!cursor.isClosed() && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                pictures.add(fromCursor(cursor));

                cursor.moveToNext();
            }
        }

        return pictures;
    }

    /**
     * Text that is not valid JSON is printed and yields a blank Picture with id 0 and no file.
     */
    public static Picture fromJsonString(String jsonString) {
        Picture picture = new Picture();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            picture = fromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return picture;
    }

    public int getPictureId() {
        return pictureId;
    }

    public void setPictureId(int pictureId) {
        this.pictureId = pictureId;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setProfile(boolean profile) {
        this.profile = profile;
    }

    public String getFile() {
        return file;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = insertTime;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isProfile() {
        return profile;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getInsertTime() {
        return insertTime;
    }

    @Override
    public String toString() {
        // Null file or insertTime values are left out of the output, so reading the output back
        // gives null for the file and an empty string for the time.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("picId", pictureId);
            jsonObject.put("file", file);
            jsonObject.put("isProfile", profile);
            jsonObject.put("isVerified", verified);
            jsonObject.put("insertTime", insertTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
