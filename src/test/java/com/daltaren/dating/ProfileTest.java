/*
 * Tests the screen that shows another user's profile, run against a local BackendServer. Before
 * each test, setUp creates max and anna, gives them cities and anna an about text, and logs in as
 * max; tearDown stops the server. open() starts ProfileActivity knowing only anna's id and
 * username, then waits until the full profile has loaded, so every test starts from a filled
 * screen. The tests press the like button, the city, the chat button and the report menu entry,
 * then check what reached the server or which screen was started next.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.daltaren.dating.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** ProfileActivity: another user's profile from getProfile, like/unlike, chat, report, map. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private BackendServer server;
    private String maxId, annaId;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        maxId = server.createUser("max", "secret1", "max@example.com", "MALE");
        annaId = server.createUser("anna", "secret1", "anna@example.com", "FEMALE");
        // Both users get coordinates so that the profile can put a distance after the city and the
        // map screen has two points to measure between.
        server.setLocation(maxId, "Berlin", 52.52, 13.405);
        server.setLocation(annaId, "Hamburg", 53.5511, 9.9937);
        server.set(annaId, "info", "I like sailing.");
        TestBackend.login(server, "max", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ProfileActivity open() throws Exception {
        // The extra holds only the id and username, so the about text asserted later can only come
        // from the server's reply.
        Intent intent = new Intent(TestBackend.context(), ProfileActivity.class)
                .putExtra("user", "{\"id\":\"" + annaId + "\",\"username\":\"anna\"}");
        // setup() runs create, start and resume, so the profile request is already under way when
        // the wait below begins.
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // the info tab is rebuilt with the full profile: its progress goes away
        TestBackend.idleUntil(() -> {
            View progress = activity.findViewById(R.id.progress);
            return progress != null && progress.getVisibility() == View.GONE;
        });
        return activity;
    }

    @Test
    public void profileShowsAndLikeIsStored() throws Exception {
        final ProfileActivity activity = open();
        assertEquals("anna", activity.getTitle().toString());
        // Only the city and the separator are fixed; the rest of the text is the formatted
        // distance, which depends on units and locale.
        assertTrue(((TextView) activity.findViewById(R.id.city)).getText().toString().startsWith("Hamburg \u00b7 "));
        assertEquals("I like sailing.", ((TextView) activity.findViewById(R.id.about)).getText().toString());

        // The first tap likes anna: her id must reach max's likes on the server, and the activity
        // must set RESULT_OK so the screen that opened it can reload.
        activity.findViewById(R.id.buttonLike).performClick();
        // the stand-in stores the like before the app has handled its reply: wait for both
        TestBackend.idleUntil(() -> server.user(maxId).getJSONArray("likes").toString().contains("\"" + annaId + "\"")
                && shadowOf(activity).getResultCode() == Activity.RESULT_OK);

        // a second tap takes the like back
        activity.findViewById(R.id.buttonLike).performClick();
        // The second tap sends a dislike rather than removing the entry from likes, so the check
        // looks at the dislikes array.
        TestBackend.idleUntil(() -> server.user(maxId).getJSONArray("dislikes").toString().contains("\"" + annaId + "\""));
    }

    @Test
    public void cityChatAndReportOpenTheirScreens() throws Exception {
        final ProfileActivity activity = open();

        activity.findViewById(R.id.city).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapDistanceActivity.class.getName(), map.getComponent().getClassName());
        // Building the map screen from the captured intent checks that this intent alone carries
        // what the screen needs to show the distance.
        MapDistanceActivity mapActivity = Robolectric.buildActivity(MapDistanceActivity.class, map).setup().get();
        assertTrue(((TextView) mapActivity.findViewById(R.id.distance)).getText().toString()
                .contains(AppUtils.formatDistance(mapActivity, 255)));

        // Each getNextStartedActivity call takes one intent off the queue, so every check sees
        // only the screen started by the tap just before it.
        activity.findViewById(R.id.buttonChat).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The report entry is an options menu item with no view to tap, so it is clicked through
        // the activity's shadow.
        shadowOf(activity).clickMenuItem(R.id.menu_report);
        assertEquals(ReportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
