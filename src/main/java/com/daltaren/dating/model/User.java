/*
 * Holds one dating-app user's profile and turns it to and from its stored forms. It is built from
 * a server JSON object (fromJson, or fromJsonString for raw text) or from the logged-in state kept
 * in default SharedPreferences (fromPreferences), and toString writes it back as JSON using keys
 * fromJson reads. Setters clean up input: numeric strings are parsed and bad values are logged and
 * skipped, empty or literal "null" pictures and login times become null, and the own-like choice
 * is limited to "YES", "NO" or null. sendLike posts that choice through ApiClient, then updates
 * iLike, the local chat database, a match dialog or toast and the search cache before calling
 * back.
 */
package com.daltaren.dating.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.adapter.SearchAdapter;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DateFormatter;

import java.sql.Date;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Abstract with an empty onComplete so callers override only what they use; sendLike calls it
     * after each successful server response.
     */
    public abstract static class UserCallback {
        public void onComplete(User u) {}
    }

    /**
     * -1 marks an unset id; it stays -1 when fromJson finds neither id key or the id string does
     * not parse, because setUserId(String) keeps the old value on NumberFormatException.
     */
    private int userId = -1;
    /**
     * likesMe and iLike hold "YES", "NO" or null; setILike forces iLike into that set, while
     * likesMe is stored as given.
     */
    private String username, gender, pic, city, orientation, info, lastLoginTime, distance, likesMe, iLike, mail;
    private int age, bodyHeight;
    private boolean verified, online, ghost;
    private String percent, zodiac;
    /** Sign-up data (CoreSimpleSignUp): birthday, chosen place and its country. */
    private Calendar birthday;
    /**
     * Boxed so null can mean no location; getLatitude and getLongitude unbox, so callers check
     * hasLocation first or get a NullPointerException.
     */
    private Double latitude, longitude;
    private String countryCode;

    /**
     * Builds a user from a JSON object; the id may be given as "userId" or "id",
     * the picture as "pic" or "profil_pic".
     */
    public static User fromJson(JSONObject details) {
        User user = new User();

        if (details.has("userId")) {
            // optString gives the text form of a numeric id too, so both 42 and "42" end up as 42.
            user.setUserId(details.optString("userId"));
        } else if (details.has("id")) {
            user.setUserId(details.optString("id"));
        }

        // The null fallback leaves username untouched, since setUsername ignores null and empty
        // values.
        user.setUsername(details.optString("username", null));
        user.setGender(details.optString("gender", null));
        user.setOrientation(details.optString("orientation", null));
        if (details.has("pic")) {
            user.setPic(details.optString("pic", null));
        } else if (details.has("profil_pic")) {
            user.setPic(details.optString("profil_pic", null));
        }
        user.setAge(details.optString("age", null));
        user.setCity(details.optString("city", null));
        user.setInfo(details.optString("info", null));
        // The flag may arrive as true, "true", 1 or "1"; optBoolean handles the first two only, so
        // the next check adds the numeric forms, e.g. 1 gives optString "1" and sets online.
        user.setOnline(details.optBoolean("online"));
        if (details.has("online") && details.optString("online").equals("1")) {
            user.setOnline(true);
        }
        user.setLastLoginTime(details.optString("lastlogin_time", null));
        user.setVerified(details.optBoolean("verified"));
        if (details.has("verified") && details.optString("verified").equals("1")) {
            user.setVerified(true);
        }
        user.setBodyHeight(details.optString("bodyheight", null));
        user.setDistance(details.optString("distance", null));
        user.setLikesMe(details.optString("likes_me", null));
        user.setILike(details.optString("i_like", null));
        user.setPercent(details.optString("percent", null));
        user.setZodiac(details.optString("zodiac", null));
        // A birthday that DateFormatter.isoDate cannot parse is printed and skipped, leaving
        // birthday null.
        if (details.has("birthday")) {
            try {
                Calendar birthday = Calendar.getInstance();
                birthday.setTime(DateFormatter.isoDate.parse(details.optString("birthday")));
                user.setBirthday(birthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (details.has("lat") && details.has("lon")) {
            // optDouble returns NaN for an unparseable value such as "abc", so the location is set
            // only when both numbers are valid.
            double lat = details.optDouble("lat"), lon = details.optDouble("lon");
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                user.setLocation(lat, lon);
            }
        }
        user.setCountryCode(details.optString("country_code", null));

        return user;
    }

    @Nullable
    public static User fromPreferences(Context context) {
        User user = null;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("login", false)) {
            user = new User();
            // Missing preferences fall back to id 0 and gender "MALE"; the "" fallbacks leave
            // username null and turn mail into null through their setters.
            user.setUserId(prefs.getInt("user_id", 0));
            user.setUsername(prefs.getString("username", ""));
            user.setGender(prefs.getString("gender", "MALE"));
            user.setPic(prefs.getString("profil_pic", null));
            user.setOrientation(prefs.getString("orientation", null));
            user.setCity(prefs.getString("city", ""));
            // Date.valueOf needs a yyyy-mm-dd string and throws IllegalArgumentException
            // otherwise; with no stored birthday, "1970-01-01" is used.
            user.setAge(String.valueOf(AppUtils.getAge(Date.valueOf(prefs.getString("birthday", "1970-01-01")))));
            // Always marked online here, since this user is the one logged in.
            user.setOnline(true);
            user.setMail(prefs.getString("mail", ""));
            // Ghost mode is set only on this path; JSON-built users always report false.
            user.ghost = prefs.getBoolean("ghost", false);
        }
        return user;
    }

    /**
     * On any parse error this returns the blank User created first (id -1, all fields unset),
     * never null.
     */
    public static User fromJsonString(String content) {
        User user = new User();
        try {
            user = fromJson(new JSONObject(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Uses "addLike" when no choice is known yet and "changeLike" otherwise. The callback runs
     * only from onSuccess, so it is not called on failure or cancel.
     */
    public void sendLike(final Context context, final String like, final UserCallback callback) {
        final ChatDatabaseHelper chatDb = ChatDatabaseHelper.getInstance(context);

        // A null iLike means no choice yet, e.g. a first swipe sends "addLike", and a later change
        // sends "changeLike".
        String action = (getILike() == null ? "addLike" : "changeLike");
        final ApiClient apiClient = new ApiClient(context);
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", getUserIdAsString());
        params.put("like", like);
        apiClient.sendRequest(action, params, true, context.getResources().getString(R.string.pleaseWait), new ApiClient.ResponseCallback() {

            @Override
            public void onSuccessArray(JSONArray respArray) {}

            @Override
            public void onSuccess(JSONObject jsonObj) {
                try {
                    // The server confirms with "added" or "changed"; only then is the choice
                    // stored locally and written to the chat database.
                    if (jsonObj.optBoolean("added") || jsonObj.optBoolean("changed")) {
                        setILike(like);
                        Member member = toInteraction();
                        member.setRelationType(Member.RelationType.I_LIKE);
                        member.setInsertTime(DateFormatter.dateTime.format(new java.util.Date()));
                        // "YES" records an I_LIKE row; any other value removes every like and
                        // match stored for this user id.
                        if (like.equals("YES")) {
                            chatDb.insertLike(member);
                        } else {
                            chatDb.deleteLikesAndMatches(getUserId());
                        }
                        // A match needs both this "YES" and the server's isMatch; likesMe is then
                        // set so isMatch() turns true, and the same Member is stored again as
                        // MATCH.
                        if (like.equals("YES") && jsonObj.optBoolean("isMatch")) {
                            setLikesMe("YES");
                            member.setRelationType(Member.RelationType.MATCH);
                            chatDb.insertLike(member);

                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            // Not cancelable, so the dialog closes only through its chat or cancel
                            // button.
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle(R.string.matchHitLabel);
                            alertDialog.setMessage(context.getString(R.string.matchHitText, getUsername()));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.title_activity_chat), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The chat button casts context to Activity, so this match
                                    // path needs an Activity context.
                                    ChatActivity.start((Activity)context, User.this);
                                }
                            });
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();

                            // Vibrates for 300 ms along with the match dialog.
                            AppUtils.vibrate(context, 300L);

                        } else if (like.equals("YES")) {
                            AppUtils.showShortToast(context, context.getResources().getString(R.string.matchYouLike, getUsername()));
                        }
                    } else {
                        // request rejected: keep the opposite of the requested value, or no
                        // choice when none was made before
                        if (getILike() != null) setILike(like.equals("YES") ? "NO" : "YES");
                    }
                    // Runs in both branches, so the search cache also picks up the reverted value
                    // after a rejection.
                    SearchAdapter.updateCachedLikes(context, User.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Called without a null check, so callers must pass a callback.
                callback.onComplete(User.this);
            }

            @Override
            public void onFailure(Object response, Exception e, String errorMsg) {}

            @Override
            public void onCancel() {}

            @Override
            public void onFinish() {}
        });
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getLocalizedGender(Context context) {
        return AppUtils.getGenderLabel(context, gender);
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /**
     * Integer.valueOf throws NumberFormatException for null as well as for text like "abc"; both
     * keep the previous id.
     */
    public void setUserId(String userId) {
        try {
            this.userId = Integer.valueOf(userId);
        } catch (NumberFormatException e) {
            Log.i("User", "UserId is invalid");
        }
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Compares with the stored "username" preference; "EMPTY" is the fallback when none is stored,
     * and a null username always gives false.
     */
    public boolean isCurrentUser(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return (username != null && username.equals(prefs.getString("username", "EMPTY")));
    }

    public void setUsername(String username) {
        // Null or empty input is ignored, keeping any earlier name.
        if (username != null && !username.isEmpty()) {
            this.username = username;
        }
    }

    public boolean isOnline() {
        return online;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public int getUserId() {
        return userId;
    }

    public void setPic(String pic) {
        // Reset first so that bad input clears an old picture; Android's optString turns a JSON
        // null into the text "null", which is rejected here.
        this.pic = null;
        if (pic != null && !pic.isEmpty() && !pic.equals("null")) {
            this.pic = pic;
        }
    }

    public String getUserIdAsString() {
        return String.valueOf(userId);
    }

    public void setAge(String age) {
        // Null is skipped; text like "abc" is logged and leaves age at its earlier value (0 by
        // default).
        if (age != null) {
            try {
                this.age = Integer.valueOf(age);
            } catch (NumberFormatException e) {
                Log.i("User", "age is invalid");
            }
        }
    }

    public String getUsername() {
        return username;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getGender() {
        return gender;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setLastLoginTime(String lastLoginTime) {
        // Same cleanup as setPic: empty or "null" values become null.
        this.lastLoginTime = null;
        if (lastLoginTime != null && !lastLoginTime.isEmpty() && !lastLoginTime.equals("null")) {
            this.lastLoginTime = lastLoginTime;
        }
    }

    public String getPic() {
        return pic;
    }

    public void setBodyHeight(String bodyheight) {
        // Parsed like setAge; bad text leaves the earlier height (0 by default).
        if (bodyheight != null) {
            try {
                this.bodyHeight = Integer.valueOf(bodyheight);
            } catch (NumberFormatException e) {
                Log.i("User", "bodyheight is invalid");
            }
        }
    }

    public int getAge() {
        return age;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getCity() {
        return city;
    }

    public void setLikesMe(String likesMe) {
        this.likesMe = likesMe;
    }

    public String getInfo() {
        return info;
    }

    public void setILike(String iLike) {
        // The match is case-sensitive, so "yes" or any other value clears the choice to null.
        if (iLike == null || iLike.equals("YES") || iLike.equals("NO")) {
            this.iLike = iLike;
        } else {
            this.iLike = null;
        }
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public boolean isVerified() {
        return verified;
    }

    /** Ghost mode as stored in the "ghost" preference (set from fromPreferences only). */
    public boolean isGhost() {
        return ghost;
    }

    public void setZodiac(String zodiac) {
        this.zodiac = zodiac;
    }

    public String getDistance() {
        return distance;
    }

    public Calendar getBirthday() {
        return birthday;
    }

    public void setBirthday(Calendar birthday) {
        this.birthday = birthday;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean hasLocation() {
        return latitude != null && longitude != null;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setMail(String mail) {
        // Empty strings are stored as null, so getMail returns either null or a non-empty address.
        if (mail != null && !mail.isEmpty()) {
            this.mail = mail;
        } else {
            this.mail = null;
        }
    }

    public String getLikesMe() {
        return likesMe;
    }

    public boolean isLikesMe() {
        // Only the exact text "YES" counts.
        return likesMe != null && likesMe.equals("YES");
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("userId", userId);
            object.put("username", username);
            object.put("gender", gender);
            object.put("orientation", orientation);
            object.put("pic", pic);
            object.put("age", age);
            object.put("city", city);
            object.put("distance", distance);
            object.put("info", info);
            object.put("lastlogin_time", lastLoginTime);
            object.put("online", online);
            object.put("verified", verified);
            object.put("bodyheight", bodyHeight);
            object.put("distance", distance);
            object.put("likes_me", likesMe);
            object.put("i_like", iLike);
            object.put("percent", percent);
            object.put("zodiac", zodiac);
            // The birthday is written only when set, in the same isoDate form fromJson parses.
            if (birthday != null) {
                object.put("birthday", DateFormatter.isoDate.format(birthday.getTime()));
            }
            object.put("lat", latitude);
            object.put("lon", longitude);
            object.put("country_code", countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public String getILike() {
        return iLike;
    }

    public boolean isILike() {
        return iLike != null && iLike.equals("YES");
    }

    public boolean isMatch() {
        // True only when both sides hold "YES", e.g. after sendLike sees isMatch.
        return isILike() && isLikesMe();
    }

    public String getMail() {
        return mail;
    }

    /**
     * Copies the same ten list fields as toInteraction, into a Contact.
     */
    public Contact toUserSummary() {
        Contact user = new Contact();
        user.setUserId(userId);
        user.setUsername(username);
        user.setGender(gender);
        user.setPic(pic);
        user.setCity(city);
        user.setAge(age);
        user.setDistance(distance);
        user.setPercent(percent);
        user.setVerified(verified);
        user.setOnline(online);
        return user;
    }

    /**
     * Builds the Member row that sendLike stores in the chat database.
     */
    public Member toInteraction() {
        Member interaction = new Member();
        interaction.setUserId(userId);
        interaction.setUsername(username);
        interaction.setGender(gender);
        interaction.setPic(pic);
        interaction.setCity(city);
        interaction.setAge(age);
        interaction.setDistance(distance);
        interaction.setPercent(percent);
        interaction.setVerified(verified);
        interaction.setOnline(online);
        return interaction;
    }

}
