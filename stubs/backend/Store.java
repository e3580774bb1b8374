// Stand-in for the app's backend server: the in-memory state (users, sessions, pictures, likes, visits, messages, blocks, records).
package backend;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All state of the stand-in server. Callers hold the server's lock. */
final class Store {

    static final long ONLINE_WINDOW_MS = 5 * 60 * 1000L;

    static final class User {
        int id;
        String username, password, mail = "";
        boolean activated, verified, ghost, deactivated;
        String gender = "MALE", orientation = "HETERO", birthday = "1990-01-01";
        String city = "", cityId = "", country = "", language = "", timezone = "";
        Double lat, lon, posLat, posLon;
        String info = "";
        int bodyheight;
        /** profile answers: prop_id -> option ids */
        final Map<String, List<String>> props = new LinkedHashMap<>();
        /** character answers: prop_id -> option id */
        final Map<String, String> character = new LinkedHashMap<>();
        /** interest ids */
        final Set<String> interests = new LinkedHashSet<>();
        /** stored search filter (null until the app sends one) */
        JSONObject filter;
        boolean consentPersonalized = true, consentLocationBased = true;
        String activationCode, loginToken, verificationCode;
        boolean verificationUploaded;
        long created, lastActivity;
        Integer profilePicId;
        /** the last uploaded video clip, or null */
        byte[] video;
        /** ad-free until this day (yyyy-MM-dd), or null */
        String adfreeUntil;

        int age() {
            try {
                return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
            } catch (DateTimeParseException e) {
                return 0;
            }
        }

        boolean online(long now) {
            return lastActivity > 0 && now - lastActivity < ONLINE_WINDOW_MS;
        }

        /** Genders this user looks for. */
        boolean seeks(String otherGender) {
            String o = orientation == null ? "HETERO" : orientation;
            switch (o) {
                case "BI":
                    return true;
                case "GAY":
                case "LES":
                case "HOMO":
                    return gender.equals(otherGender);
                default:
                    return !gender.equals(otherGender);
            }
        }
    }

    static final class Picture {
        int id, userId;
        byte[] bytes;
        /** "profile", "attachment" or "verification" */
        String kind;
        int rotation, version;
        boolean verified;
        long inserted;
    }

    static final class Message {
        int id, from, to;
        String text = "";
        Integer attachmentId;
        long sent, read;
        final Set<Integer> deletedFor = new LinkedHashSet<>();
    }

    static final class Vote {
        boolean yes;
        long time;
    }

    static final class Session {
        String id;
        int userId;
        String androidId;
        long created;
        List<Integer> lastSearch = new ArrayList<>();
        int searchOffset;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Picture> pictures = new LinkedHashMap<>();
    final Map<Integer, Message> messages = new LinkedHashMap<>();
    /** key from + ">" + to */
    final Map<String, Vote> votes = new LinkedHashMap<>();
    /** key visitor + ">" + visited -> time of the latest visit */
    final Map<String, Long> visits = new LinkedHashMap<>();
    /** key blocker + ">" + blocked -> time */
    final Map<String, Long> blocks = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** facebook access token -> user id */
    final Map<String, Integer> facebook = new HashMap<>();
    /** provider + ":" + token -> user id */
    final Map<String, Integer> social = new HashMap<>();
    final List<JSONObject> devices = new ArrayList<>();
    final List<JSONObject> offences = new ArrayList<>();
    final List<JSONObject> feedback = new ArrayList<>();
    final List<JSONObject> purchases = new ArrayList<>();
    final List<JSONObject> deactivations = new ArrayList<>();
    final List<JSONObject> consents = new ArrayList<>();
    final List<JSONObject> mails = new ArrayList<>();
    /** user id -> queued push payloads */
    final Map<Integer, List<Map<String, String>>> pushes = new HashMap<>();

    /** Message ids are server-wide and start high, so none equals a new phone's local row ids. */
    int nextUserId = 1001, nextPictureId = 1, nextMessageId = 500001, nextRecordId = 1;
    final SecureRandom random = new SecureRandom();

    /**
     * Wall-clock time in ms. Taken from java.time so that, inside a Robolectric sandbox (which
     * turns System.currentTimeMillis() into the emulator's paused uptime clock), the server
     * still keeps real time, as a remote machine would.
     */
    static long now() {
        return java.time.Clock.systemUTC().millis();
    }

    static String key(int a, int b) {
        return a + ">" + b;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    User user(int id) {
        return users.get(id);
    }

    User user(String id) {
        if (id == null) return null;
        try {
            return users.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An existing, not deactivated user other than `me`. */
    User other(User me, String id) {
        User u = user(id);
        if (u == null || u.deactivated || (me != null && u.id == me.id)) return null;
        return u;
    }

    User byUsername(String name) {
        if (name == null) return null;
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(name.trim())) return u;
        }
        return null;
    }

    User byMail(String mail) {
        if (mail == null || mail.trim().isEmpty()) return null;
        for (User u : users.values()) {
            if (u.mail != null && u.mail.equalsIgnoreCase(mail.trim())) return u;
        }
        return null;
    }

    User newUser(String username, String password, String mail, String gender) {
        User u = new User();
        u.id = nextUserId++;
        u.username = username;
        u.password = password;
        u.mail = mail == null ? "" : mail;
        if (gender != null && !gender.isEmpty()) u.gender = gender.toUpperCase();
        u.created = now();
        u.activationCode = token(8);
        u.loginToken = token(12);
        users.put(u.id, u);
        return u;
    }

    Session openSession(User u, String androidId) {
        Session s = new Session();
        s.id = token(16);
        s.userId = u.id;
        s.androidId = androidId;
        s.created = now();
        sessions.put(s.id, s);
        return s;
    }

    Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    boolean blocked(int blocker, int blocked) {
        return blocks.containsKey(key(blocker, blocked));
    }

    boolean blockedEitherWay(int a, int b) {
        return blocked(a, b) || blocked(b, a);
    }

    Vote vote(int from, int to) {
        return votes.get(key(from, to));
    }

    boolean likes(int from, int to) {
        Vote v = vote(from, to);
        return v != null && v.yes;
    }

    /** Sets a vote; returns true when it turned into YES (it was not YES before). */
    boolean setVote(int from, int to, boolean yes, long now) {
        Vote v = votes.get(key(from, to));
        boolean wasYes = v != null && v.yes;
        if (v == null) {
            v = new Vote();
            votes.put(key(from, to), v);
        }
        if (v.yes != yes || v.time == 0) v.time = now;
        v.yes = yes;
        return yes && !wasYes;
    }

    /** Profile pictures of a user, oldest first. */
    List<Picture> profilePictures(int userId) {
        List<Picture> out = new ArrayList<>();
        for (Picture p : pictures.values()) {
            if (p.userId == userId && "profile".equals(p.kind)) out.add(p);
        }
        return out;
    }

    Picture addPicture(User u, byte[] bytes, String kind) {
        Picture p = new Picture();
        p.id = nextPictureId++;
        p.userId = u.id;
        p.bytes = bytes == null ? new byte[0] : bytes;
        p.kind = kind;
        p.inserted = now();
        pictures.put(p.id, p);
        if ("profile".equals(kind) && u.profilePicId == null) {
            u.profilePicId = p.id;
        }
        return p;
    }

    void removePicture(Picture p) {
        pictures.remove(p.id);
        User u = user(p.userId);
        if (u != null && u.profilePicId != null && u.profilePicId == p.id) {
            u.profilePicId = null;
            List<Picture> left = profilePictures(u.id);
            if (!left.isEmpty()) u.profilePicId = left.get(left.size() - 1).id;
        }
    }

    /** Messages between a and b that `viewer` has not removed, oldest first. */
    List<Message> conversation(int viewer, int other) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages.values()) {
            boolean between = (m.from == viewer && m.to == other) || (m.from == other && m.to == viewer);
            if (between && !m.deletedFor.contains(viewer)) out.add(m);
        }
        return out;
    }

    void push(int userId, Map<String, String> payload) {
        pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(payload);
    }

    JSONObject record(List<JSONObject> list, JSONObject o) {
        try {
            o.put("record_id", nextRecordId++);
            o.put("time", now());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        list.add(o);
        return o;
    }
}
