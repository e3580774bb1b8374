package com.daltaren.dating.model;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONObject;

public class Member extends User {
    private RelationType relationType;
    private String insertTime;
    public enum RelationType {
        MATCH,
        I_LIKE,
        LIKE_ME
    }
    /**
     * Missing string fields are stored as null rather than empty text, because each optString call
     * passes null as the fallback.
     */
    public static Member fromJson(JSONObject jsonObject) {
        Member member = new Member();
        if (jsonObject.has("userId")){
            member.setUserId(jsonObject.optString("userId"));
        } else if (jsonObject.has("id")){
            member.setUserId(jsonObject.optString("id"));
        }

        member.setUsername(jsonObject.optString("username",null));
        member.setGender(jsonObject.optString("gender",null));
        member.setOrientation(jsonObject.optString("orientation",null));
        // The key pic wins over profil_pic when both exist.
        if (jsonObject.has("pic")){
            member.setPic(jsonObject.optString("pic",null));
        } else if (jsonObject.has("profil_pic")){
            member.setPic(jsonObject.optString("profil_pic",null));
        }
        member.setAge(jsonObject.optString("age",null));
        member.setCity(jsonObject.optString("city",null));
        member.setInfo(jsonObject.optString("info", null));
        // Accepts both encodings: optBoolean covers true or "true", and the check that follows
        // also maps the text "1" to true. For example, "online":"1" first gives false and then
        // true. The verified flag below is handled the same way.
        member.setOnline(jsonObject.optBoolean("online"));
        if (jsonObject.has("online") && jsonObject.optString("online").equals("1")) {
            member.setOnline(true);
        }
        member.setLastLoginTime(jsonObject.optString("lastlogin_time",null));
        member.setVerified(jsonObject.optBoolean("verified"));
        if (jsonObject.has("verified") && jsonObject.optString("verified").equals("1")) {
            member.setVerified(true);
        }
        member.setDistance(jsonObject.optString("distance",null));
        member.setInsertTime(jsonObject.optString("insert_time",null));
        member.setLikesMe(jsonObject.optString("likes_me",null));

        return member;
    }

    public static ArrayList<Member> listFromCursor(Cursor cursor) {

        ArrayList<Member> members = new ArrayList<>();

        if (!cursor.isClosed() && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                members.add(fromCursor(cursor));

                cursor.moveToNext();
            }
        }

        return members;
    }

    /**
     * Any failure stops filling at that step, for example a type value that is not a RelationType
     * name. The exception is printed and the partly filled member is still returned. Because the
     * type is read first, a bad type leaves every other field unset.
     */
    public static Member fromCursor(Cursor cursor) {

        Member member = new Member();

        try {
            member.setRelationType(RelationType.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
            member.setUserId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("user_id"))));
            member.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            member.setPic(cursor.getString(cursor.getColumnIndex("profil_pic")));
            member.setGender(cursor.getString(cursor.getColumnIndex("gender")));
            member.setAge(cursor.getString(cursor.getColumnIndex("age")));
            member.setCity(cursor.getString(cursor.getColumnIndex("city")));
            member.setInsertTime(cursor.getString(cursor.getColumnIndex("insert_time")));
            String online = cursor.getString(cursor.getColumnIndex("online"));
            // A null column counts as offline.
            member.setOnline(online != null && online.equals("1"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return member;
    }

    public RelationType getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationType relationType) {
        this.relationType = relationType;
    }

    public void setInsertTime(String insertTime) {
        this.insertTime = insertTime;
    }

    public String getInsertTime() {
        return insertTime;
    }

    public User asUserProfile() {
        return this;
    }

    @Override
    public boolean equals( Object obj ) {
        // Only user ids are compared, so two members with the same id but different relation types
        // are equal.
        return obj instanceof Member && ( ( Member ) obj ).getUserId() == getUserId();
    }


}
