// Stand-in for the app's backend server: a small HTTP server on loopback with in-memory state; the app posts to <base>/<endpoint>.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in backend. The app posts form, multipart or JSON bodies to
 * {@code http://127.0.0.1:<port>/v1/<endpoint>} and reads the envelope
 * {@code {"success": bool, "response": ..., "failture": ...}}. Uploaded pictures are served back
 * under {@code http://127.0.0.1:<port>/files/<id>.jpg}.
 */
public class BackendServer {

    /** Set by main: log sent mails and requests to stdout. */
    static volatile boolean verbose;

    private static final Pattern FILE_NAME = Pattern.compile("^(\\d+)(?:_[A-Za-z0-9]+)?\\.jpe?g$");

    private final Store store = new Store();
    private HttpServer http;
    private ExecutorService pool;
    private String root;
    private Api api;

    private BackendServer() {}

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) {
        BackendServer server = new BackendServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
        server.root = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
        server.api = new Api(server.store, server.root);
        server.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.pool);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:<port>/v1/" */
    public String baseUrl() {
        return root + "v1/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** args[0] = port (default 8080); further args "username:password:mail:gender" create users. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        verbose = true;
        BackendServer server = start(port);
        for (int i = 1; i < args.length; i++) {
            String[] f = args[i].split(":", -1);
            String id = server.createUser(f[0], f.length > 1 ? f[1] : "secret", f.length > 2 ? f[2] : "",
                    f.length > 3 ? f[3] : "MALE");
            System.out.println("user " + f[0] + " id " + id);
        }
        System.out.println(server.baseUrl());
    }

    // ------------------------------------------------------------------ seeding and inspection

    /** Creates an activated user; returns its id. */
    public synchronized String createUser(String username, String password, String mail, String gender) {
        if (username == null || username.isEmpty()) throw new IllegalArgumentException("username missing");
        if (store.byUsername(username) != null) throw new IllegalArgumentException("username taken: " + username);
        Store.User u = store.newUser(username, password, mail, gender);
        u.activated = true;
        return String.valueOf(u.id);
    }

    /**
     * Sets one field of a user. Fields: username, password, mail, gender, orientation (HETERO, GAY,
     * LES, BI), birthday (yyyy-MM-dd), city, country, lat, lon, info, bodyheight, activated,
     * verified, ghost, deactivated ("1"/"0" or true/false).
     */
    public synchronized void set(String userId, String field, String value) {
        Store.User u = need(userId);
        if (value == null) value = "";
        boolean flag = "1".equals(value) || "true".equalsIgnoreCase(value);
        switch (field) {
            case "username": u.username = value; break;
            case "password": u.password = value; break;
            case "mail": u.mail = value; break;
            case "gender": u.gender = value.toUpperCase(); break;
            case "orientation": u.orientation = value.toUpperCase(); break;
            case "birthday": u.birthday = value; break;
            case "city": u.city = value; break;
            case "country": u.country = value.toUpperCase(); break;
            case "lat": u.lat = Api.parseDouble(value); break;
            case "lon": u.lon = Api.parseDouble(value); break;
            case "info": u.info = value; break;
            case "bodyheight": u.bodyheight = Integer.parseInt(value); break;
            case "activated": u.activated = flag; break;
            case "verified": u.verified = flag; break;
            case "ghost": u.ghost = flag; break;
            case "deactivated": u.deactivated = flag; break;
            default: throw new IllegalArgumentException("unknown field " + field);
        }
    }

    /** Links a Facebook access token to a user, as an earlier Facebook sign-up would. */
    public synchronized void linkFacebook(String userId, String accessToken) {
        store.facebook.put(accessToken, need(userId).id);
    }

    /** Sets a user's city and its coordinates. */
    public synchronized void setLocation(String userId, String city, double lat, double lon) {
        Store.User u = need(userId);
        u.city = city;
        u.lat = lat;
        u.lon = lon;
        for (Catalog.City c : Catalog.CITIES) {
            if (c.name.equalsIgnoreCase(city)) u.country = c.countryCode;
        }
    }

    /** Adds a profile picture (the first one becomes the profile picture); returns its id. */
    public synchronized String addPicture(String userId, byte[] jpeg) {
        return String.valueOf(store.addPicture(need(userId), jpeg, "profile").id);
    }

    /** Records a like (yes) or dislike from one user for another. */
    public synchronized void like(String fromId, String toId, boolean yes) {
        store.setVote(need(fromId).id, need(toId).id, yes, Store.now());
    }

    /** Records a visit of one user's profile by another. */
    public synchronized void visit(String visitorId, String visitedId) {
        store.visits.put(Store.key(need(visitorId).id, need(visitedId).id), Store.now());
    }

    /** Sends a chat message from one user to another; returns the message id. */
    public synchronized String sendMessage(String fromId, String toId, String text) {
        return String.valueOf(api.deliver(need(fromId), need(toId), text, null, new Http.Req()).id);
    }

    /** Opens a session for a user (as a login would); returns the session_id. */
    public synchronized String session(String userId) {
        return store.openSession(need(userId), null).id;
    }

    /** A snapshot of a user's state (null when unknown), including activation_code and login_token. */
    public synchronized JSONObject user(String id) {
        Store.User u = store.user(id);
        if (u == null) return null;
        JSONObject o = api.selfJson(u);
        Api.put(o, "password", u.password);
        Api.put(o, "deactivated", u.deactivated);
        Api.put(o, "country", u.country);
        Api.put(o, "city_id", u.cityId);
        Api.put(o, "info", u.info);
        Api.put(o, "bodyheight", u.bodyheight);
        Api.put(o, "pos_lat", Api.num(u.posLat));
        Api.put(o, "pos_lon", Api.num(u.posLon));
        Api.put(o, "activation_code", u.activationCode);
        Api.put(o, "login_token", u.loginToken);
        Api.put(o, "verification_code", u.verificationCode == null ? "" : u.verificationCode);
        Api.put(o, "privacy_personalized", u.consentPersonalized);
        Api.put(o, "privacy_location_based", u.consentLocationBased);
        Api.put(o, "adfree_until", u.adfreeUntil == null ? "" : u.adfreeUntil);
        Api.put(o, "last_activity", u.lastActivity);
        Api.put(o, "video", u.video == null ? "" : new String(u.video, StandardCharsets.ISO_8859_1));
        JSONObject props = new JSONObject();
        for (Map.Entry<String, List<String>> e : u.props.entrySet()) Api.put(props, e.getKey(), new JSONArray(e.getValue()));
        Api.put(o, "props", props);
        Api.put(o, "character", new JSONObject(u.character));
        Api.put(o, "interests", new JSONArray(u.interests));
        Api.put(o, "filter", u.filter == null ? JSONObject.NULL : u.filter);
        JSONArray pics = new JSONArray();
        for (Store.Picture p : store.profilePictures(u.id)) {
            pics.put(Api.o("id", String.valueOf(p.id), "rotation", p.rotation, "verified", p.verified,
                    "profile", u.profilePicId != null && u.profilePicId == p.id, "size", p.bytes.length));
        }
        Api.put(o, "pictures", pics);
        JSONArray sessions = new JSONArray();
        for (Store.Session s : store.sessions.values()) if (s.userId == u.id) sessions.put(s.id);
        Api.put(o, "sessions", sessions);
        JSONArray blocked = new JSONArray(), likes = new JSONArray(), dislikes = new JSONArray(), visited = new JSONArray();
        for (String k : store.blocks.keySet()) if (k.startsWith(u.id + ">")) blocked.put(k.substring(k.indexOf('>') + 1));
        for (Map.Entry<String, Store.Vote> e : store.votes.entrySet()) {
            if (e.getKey().startsWith(u.id + ">")) (e.getValue().yes ? likes : dislikes).put(e.getKey().substring(e.getKey().indexOf('>') + 1));
        }
        for (String k : store.visits.keySet()) if (k.startsWith(u.id + ">")) visited.put(k.substring(k.indexOf('>') + 1));
        Api.put(o, "blocked", blocked);
        Api.put(o, "likes", likes);
        Api.put(o, "dislikes", dislikes);
        Api.put(o, "visited", visited);
        return o;
    }

    /**
     * Recorded items of one kind: "messages", "devices", "offences", "feedback", "purchases",
     * "deactivations", "consents", "mails" (activation mails with their code).
     */
    public synchronized JSONArray records(String kind) {
        List<JSONObject> list;
        switch (kind) {
            case "devices": list = store.devices; break;
            case "offences": list = store.offences; break;
            case "feedback": list = store.feedback; break;
            case "purchases": list = store.purchases; break;
            case "deactivations": list = store.deactivations; break;
            case "consents": list = store.consents; break;
            case "mails": list = store.mails; break;
            case "messages": {
                JSONArray a = new JSONArray();
                for (Store.Message m : store.messages.values()) {
                    a.put(Api.o("id", String.valueOf(m.id), "from", String.valueOf(m.from), "to", String.valueOf(m.to),
                            "message", m.text, "attachment", m.attachmentId == null ? "" : String.valueOf(m.attachmentId),
                            "sent", m.sent, "read", m.read));
                }
                return a;
            }
            default: throw new IllegalArgumentException("unknown kind " + kind);
        }
        JSONArray a = new JSONArray();
        for (JSONObject o : list) a.put(o);
        return a;
    }

    /**
     * Takes (and clears) the push payloads queued for a user, oldest first: flat string maps with
     * "type" (MESSAGE, READ, TYPING, VISIT, LIKE, MATCH, ACTIVATE_PROFILE) and the extras the app's
     * push handler reads.
     */
    public synchronized List<Map<String, String>> takePushes(String userId) {
        List<Map<String, String>> list = store.pushes.remove(need(userId).id);
        return list == null ? new ArrayList<>() : Collections.unmodifiableList(list);
    }

    private Store.User need(String id) {
        Store.User u = store.user(id);
        if (u == null) throw new IllegalArgumentException("no user " + id);
        return u;
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/v1/")) {
                String endpoint = path.substring(4);
                while (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
                Http.Req r = Http.parse(ex);
                JSONObject reply;
                synchronized (this) {
                    reply = api.handle(endpoint, r);
                }
                if (verbose) {
                    String text = String.valueOf(reply);
                    System.out.println("[backend] " + endpoint + " " + r.params.keySet() + " -> "
                            + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
                }
                if (reply == null) {
                    Http.sendJson(ex, 404, Api.fail("Unknown endpoint " + endpoint));
                } else {
                    Http.sendJson(ex, 200, reply);
                }
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            Matcher m = FILE_NAME.matcher(name);
            if (m.matches()) {
                byte[] bytes = null;
                synchronized (this) {
                    Store.Picture p = store.pictures.get(Integer.parseInt(m.group(1)));
                    if (p != null) bytes = p.bytes;
                }
                if (bytes != null) {
                    Http.send(ex, 200, "image/jpeg", bytes);
                    return;
                }
            }
            Http.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                Http.sendJson(ex, 500, Api.fail("Server error: " + t));
            } catch (Throwable ignored) {
                ex.close();
            }
        }
    }
}
