package com.daltaren.dating;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;
import butterknife.internal.DebouncingOnClickListener;

/** Test helper: the backend stand-in on a free loopback port, with the app's `endpoint` setting pointed at it. */
public final class TestBackend {

    private TestBackend() {
    }

    public static BackendServer start() {
        awaitLeftoverWork();
        // ButterKnife's debounced clicks are enabled again by a runnable on the main looper; a
        // test that ended before it ran would leave every click of the later tests ignored.
        try {
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
            // The chat database is a process-wide singleton: each test starts with a new one, made
            // at once under the class's lock, so that work left over from an earlier test cannot
            // make it on that test's (deleted) files.
            Field database = ChatDatabaseHelper.class.getDeclaredField("instance");
            database.setAccessible(true);
            synchronized (ChatDatabaseHelper.class) {
                database.set(null, null);
                ChatDatabaseHelper.getInstance(context());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BackendServer server = BackendServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("endpoint", server.baseUrl()).commit();
        return server;
    }

    /**
     * Waits (10 s at most) until no other thread runs the app's code: work an earlier test left
     * running, such as the logout's database clean-up thread, would otherwise reach this test's
     * database.
     */
    private static void awaitLeftoverWork() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && appCodeRunsElsewhere()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean appCodeRunsElsewhere() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.daltaren.dating.")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in over HTTP like the launcher does and stores the session as AppUtils.saveLogin does. */
    public static JSONObject login(BackendServer server, String username, String password) throws Exception {
        JSONObject reply = post(server, "login", "username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        JSONObject response = reply.getJSONObject("response");
        JSONObject self = response.getJSONObject("self");
        AppUtils.saveLogin(context(), Integer.parseInt(self.getString("id")), self.getString("username"),
                response.getString("session_id"));
        return response;
    }

    public static JSONObject post(BackendServer server, String endpoint, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Runs the main looper until the condition holds: the HTTP reply is handled there. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the reply");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The latest alert dialog, or null while the latest one is a progress dialog. */
    public static AlertDialog latestAlert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d instanceof ProgressDialog ? null : d;
    }
}
