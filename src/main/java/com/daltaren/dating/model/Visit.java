/*
 * Describes one profile visit, a User plus its direction (IN or OUT) and visit time, read from
 * local database cursor rows. fromCursorList walks the cursor and fromCursor maps each row. Visits
 * count as equal when their user ids match.
 */
package com.daltaren.dating.model;

import android.database.Cursor;

import java.util.ArrayList;

public class Visit extends User {

    public enum Direction {
        IN, OUT
    }

    private Direction direction;
    private String visitTime;

    public static ArrayList<Visit> fromCursorList(Cursor cursor) {
        ArrayList<Visit> list = new ArrayList<>();
        // A closed or empty cursor gives an empty list; the cursor is left past its last row and
        // is not closed here.
        if (!cursor.isClosed() && cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                list.add(fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        return list;
    }

    public static Visit fromCursor(Cursor cursor) {
        Visit visit = new Visit();
        try {
            // Fields are filled in order, so the first failing column stops the rest; an unknown
            // "type" makes Direction.valueOf throw and leaves every field unset.
            visit.setDirection(Direction.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
            visit.setUserId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("user_id"))));
            visit.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            visit.setPic(cursor.getString(cursor.getColumnIndex("profil_pic")));
            visit.setGender(cursor.getString(cursor.getColumnIndex("gender")));
            visit.setAge(cursor.getString(cursor.getColumnIndex("age")));
            visit.setCity(cursor.getString(cursor.getColumnIndex("city")));
            visit.setVisitTime(cursor.getString(cursor.getColumnIndex("visit_time")));
            String online = cursor.getString(cursor.getColumnIndex("online"));
            // Online is stored as "1"; null or anything else means offline.
            visit.setOnline(online != null && online.equals("1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return visit;
    }

    public String getVisitTime() {
        return visitTime;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Visit) {
            Visit other = (Visit)o;
            // Direction and visit time are ignored, so an IN and an OUT visit from the same user
            // are equal.
            return other.getUserId() == getUserId();
        }
        return false;
    }

}
