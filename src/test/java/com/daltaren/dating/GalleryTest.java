/*
 * Covers two image screens against a BackendServer with dora logged in. GalleryActivity gets two
 * picture URLs, a start index, a title and the owner as a User JSON string. The test checks the
 * subtitle that follows the page, the PhotoView pages, and that the report menu passes the owner
 * to ReportActivity. ImagePickActivity is started on its camera path once a camera activity is
 * registered, and must return the capture's output URI as its result.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.daltaren.dating.images.ImagePickActivity;
import com.daltaren.dating.model.User;
import com.daltaren.dating.views.MyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.senab.photoview.PhotoView;

import backend.BackendServer;

/** GalleryActivity's coverflow pager and report menu; ImagePickActivity's camera path. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        server.createUser("dora", "secret1", "dora@example.org", "FEMALE");
        TestBackend.login(server, "dora", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void galleryPagesThroughPicturesAndReportsTheirOwner() throws Exception {
        String ownerId = server.createUser("carl", "secret2", "carl@example.org", "MALE");
        // The owner is built from JSON holding only an id and a name, and passed on as a string in
        // the user extra.
        User owner = User.fromJsonString("{\"userId\":" + ownerId + ",\"username\":\"carl\"}");
        Intent intent = new Intent(TestBackend.context(), GalleryActivity.class)
                .putExtra("pictures", new String[]{server.baseUrl() + "files/1.jpg", server.baseUrl() + "files/2.jpg"})
                .putExtra("initItem", 1)
                .putExtra("title", "carl")
                .putExtra("user", owner.toString());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();

        assertEquals("carl", gallery.getTitle().toString());
        // initItem 1 is the second picture, and the subtitle counts from 1, so it reads Picture 2
        // of 2.
        assertEquals("Picture 2 of 2", String.valueOf(gallery.getSupportActionBar().getSubtitle()));
        MyViewPager pager = gallery.findViewById(R.id.galleryViewPager);
        assertEquals(1, pager.getCurrentItem());
        // Counts fragments whose view holds a PhotoView under the id pic. Both pages must exist at
        // once for the count to be 2.
        int photos = 0;
        for (Fragment f : gallery.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(R.id.pic) instanceof PhotoView) photos++;
        }
        assertEquals(2, photos);
        // Moving to page 0 updates the subtitle at once, with no idling.
        pager.setCurrentItem(0);
        assertEquals("Picture 1 of 2", String.valueOf(gallery.getSupportActionBar().getSubtitle()));

        assertTrue(shadowOf(gallery).getOptionsMenu().findItem(R.id.menu_report).isVisible());
        shadowOf(gallery).clickMenuItem(R.id.menu_report);
        Intent report = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // Only the user id is compared, after parsing the report intent's user extra back into a
        // User.
        assertEquals(owner.getUserId(), User.fromJsonString(report.getStringExtra("user")).getUserId());
    }

    private static IntentFilter captureFilter() {
        // Matches the capture action with the default category, which implicit startActivity
        // intents carry.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void imagePickReturnsTheCameraPictureAsImagePath() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registering an activity with a capture filter makes the camera intent resolvable, so
        // ImagePickActivity can start it.
        shadowOf(TestBackend.context().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(TestBackend.context().getPackageManager()).addIntentFilterForActivity(camera, captureFilter());
        Intent start = new Intent(TestBackend.context(), ImagePickActivity.class).putExtra("action", "action-camera");
        ImagePickActivity pick = Robolectric.buildActivity(ImagePickActivity.class, start).setup().get();

        Intent capture = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output target is a content URI under the app's provider authority, not a file path.
        assertEquals("com.daltaren.dating.provider", target.getAuthority());
        // The camera reports RESULT_OK with no data intent, so the picture is expected at the
        // EXTRA_OUTPUT URI.
        shadowOf(pick).receiveResult(capture, Activity.RESULT_OK, null);

        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The image-path extra returned is that same URI.
        assertEquals(target, shadowOf(pick).getResultIntent().getParcelableExtra("image-path"));
    }
}
