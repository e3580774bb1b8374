/*
 * Tests reporting and blocking another user against a local BackendServer, logged in as alice with
 * bob as the reported user. setUp serializes a User holding bob's id and name into an intent
 * extra. Each test points that intent at ReportActivity, OffencesActivity or
 * OffencesSpecificationActivity. ReportActivity loads a list of reasons, then sends an offence and
 * optionally a block; OffencesActivity picks an offence tag and content, handing the content
 * choice to OffencesSpecificationActivity and taking its result back. The tests check what the
 * server recorded in offences and in alice's blocked list.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** Reporting and blocking a user: the reason list screen and the newer chip screen with picked pictures. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private BackendServer server;
    private String aliceId;
    private String bobId;
    /**
     * A fresh intent is built in every setUp, so the setClass calls in one test do not carry over
     * into the next.
     */
    private Intent reportBob;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        aliceId = server.createUser("alice", "secret1", "alice@example.com", "FEMALE");
        bobId = server.createUser("bob", "secret2", "bob@example.com", "MALE");
        TestBackend.login(server, "alice", "secret1");
        // Only id and username are set; toString() gives the form the screens read back from the
        // user extra.
        User bob = User.fromJson(new JSONObject().put("id", bobId).put("username", "bob"));
        reportBob = new Intent().putExtra("user", bob.toString());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * True only when alice's blocked list holds exactly one entry and that entry is bob, so a
     * duplicate or extra entry fails the check.
     */
    private boolean blocked() throws Exception {
        JSONArray blocked = server.user(aliceId).getJSONArray("blocked");
        return blocked.length() == 1 && blocked.getString(0).equals(bobId);
    }

    @Test
    public void reportWithReasonAndBlock() throws Exception {
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class,
                reportBob.setClass(TestBackend.context(), ReportActivity.class)).setup().get();
        assertEquals("bob", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        RadioGroup reasons = activity.findViewById(R.id.reasons);
        // The reasons are loaded asynchronously; the form is used only once all seven radio
        // buttons exist.
        TestBackend.idleUntil(() -> reasons.getChildCount() == 7);

        reasons.getChildAt(2).performClick();
        ((EditText) activity.findViewById(R.id.desc)).setText("sends adverts");
        ((CheckBox) activity.findViewById(R.id.checkBlock)).setChecked(true);
        activity.findViewById(R.id.submit).performClick();
        TestBackend.idleUntil(activity::isFinishing);

        JSONObject offence = server.records("offences").getJSONObject(0);
        assertEquals(bobId, offence.getString("reported_id"));
        // The third radio button (child index 2) is stored with reason_id 3.
        assertEquals("3", offence.getString("reason_id"));
        assertEquals("sends adverts", offence.getString("desc"));
        assertTrue(blocked());
    }

    @Test
    public void reportNeedsReasonAndDescription() throws Exception {
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class,
                reportBob.setClass(TestBackend.context(), ReportActivity.class)).setup().get();
        RadioGroup reasons = activity.findViewById(R.id.reasons);
        TestBackend.idleUntil(() -> reasons.getChildCount() == 7);
        ((EditText) activity.findViewById(R.id.desc)).setText("sends adverts");
        // No reason is chosen, so the submit must stop on the client with the fillAll dialog and
        // send nothing.
        activity.findViewById(R.id.submit).performClick();
        ShadowLooper.idleMainLooper();

        // The dialog is found by its message text through SettingsTest's helper.
        assertNotNull(SettingsTest.dialogWithMessage(activity.getString(R.string.fillAll)));
        assertEquals(0, server.records("offences").length());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedReportKeepsFormOpen() throws Exception {
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class,
                reportBob.setClass(TestBackend.context(), ReportActivity.class)).setup().get();
        RadioGroup reasons = activity.findViewById(R.id.reasons);
        TestBackend.idleUntil(() -> reasons.getChildCount() == 7);
        // bob is deactivated after the form has loaded, so the form opens normally and only the
        // submit call fails.
        server.set(bobId, "deactivated", "1");

        reasons.getChildAt(2).performClick();
        ((EditText) activity.findViewById(R.id.desc)).setText("sends adverts");
        activity.findViewById(R.id.submit).performClick();
        String error = activity.getString(R.string.apiCallError);
        // The wait ends on the apiCallError toast, which marks that the failed reply has been
        // handled.
        TestBackend.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(activity.isFinishing());
        assertEquals(0, server.records("offences").length());
    }

    @Test
    public void blockOnly() throws Exception {
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class,
                reportBob.setClass(TestBackend.context(), ReportActivity.class)).setup().get();
        // The block button alone blocks bob and finishes with RESULT_OK, but records no offence.
        activity.findViewById(R.id.block).performClick();
        TestBackend.idleUntil(activity::isFinishing);

        assertTrue(blocked());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, server.records("offences").length());
    }

    @Test
    public void offenceWithPickedPicture() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 4 by 4 JPEG is written, so the server holds a decodable picture for bob that the
        // picture grid can show.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String pictureId = server.addPicture(bobId, jpeg.toByteArray());

        OffencesActivity offences = Robolectric.buildActivity(OffencesActivity.class,
                reportBob.setClass(TestBackend.context(), OffencesActivity.class)).setup().get();
        View pictures = offences.findViewById(R.id.specifyContent).findViewWithTag("pictures");
        // The text option is disabled asynchronously after the screen opens; the test waits for
        // that before choosing anything.
        TestBackend.idleUntil(() -> !offences.findViewById(R.id.specifyContent).findViewWithTag("text").isEnabled());
        offences.findViewById(R.id.offenceGroup1).findViewWithTag("4").performClick();
        // Choosing tag 4 in the first group shows the second details section, which holds the
        // content options.
        assertEquals(View.VISIBLE, offences.findViewById(R.id.offenceDetails2).getVisibility());
        pictures.performClick();

        Intent pick = shadowOf(offences).getNextStartedActivityForResult().intent;
        // The picture option starts the specification screen for a result with content_type 100;
        // the same intent is used below to build that screen.
        assertEquals(100, pick.getIntExtra("content_type", 0));
        OffencesSpecificationActivity spec = Robolectric.buildActivity(OffencesSpecificationActivity.class, pick).setup().get();
        GridView grid = spec.findViewById(R.id.picturesGrid);
        TestBackend.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
        // Submit stays disabled until at least one picture is checked.
        assertFalse(spec.findViewById(R.id.submit).isEnabled());
        grid.getChildAt(0).findViewById(R.id.check).performClick();
        assertTrue(spec.findViewById(R.id.submit).isEnabled());
        spec.findViewById(R.id.submit).performClick();
        assertTrue(spec.isFinishing());

        // The specification screen's result is handed back by hand, because in the test the two
        // activities are not linked.
        shadowOf(offences).receiveResult(pick, shadowOf(spec).getResultCode(), shadowOf(spec).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, offences.findViewById(R.id.finalize).getVisibility());
        ((EditText) offences.findViewById(R.id.desc)).setText("harassing pictures");
        offences.findViewById(R.id.submit).performClick();
        TestBackend.idleUntil(offences::isFinishing);

        JSONObject offence = server.records("offences").getJSONObject(0);
        // The offence keeps the tag chosen on the first screen and the picture id picked on the
        // second, each as a string.
        assertEquals("4", offence.getString("offence_tag"));
        assertEquals("pictures", offence.getString("content_type"));
        assertEquals(pictureId, offence.getJSONArray("content_ids").getString(0));
        assertEquals("harassing pictures", offence.getString("desc"));
        // No block was chosen on this path, so alice's blocked list must not contain bob.
        assertFalse(blocked());
    }

    @Test
    public void pickChatMessageOfReportedUser() throws Exception {
        String insult = server.sendMessage(bobId, aliceId, "you are ugly");
        server.sendMessage(aliceId, bobId, "bye");
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] synced = {false};
        // The specification screen reads messages from the local chat database, so the contacts
        // are synced into it first.
        DataSync.syncContacts(TestBackend.context(), ChatDatabaseHelper.getInstance(TestBackend.context()), () -> synced[0] = true);
        TestBackend.idleUntil(() -> synced[0]);

        OffencesSpecificationActivity spec = Robolectric.buildActivity(OffencesSpecificationActivity.class,
                new Intent(reportBob).setClass(TestBackend.context(), OffencesSpecificationActivity.class)
                        .putExtra("content_type", 101)).setup().get();
        RecyclerView list = spec.findViewById(R.id.chatRecyclerView);
        // Both messages must be in the adapter and laid out as rows before the rows are touched.
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);

        // Row 1 holds alice's own message and row 0 holds bob's, as the text check on the next
        // lines confirms.
        CheckBox own = list.getChildAt(1).findViewById(R.id.check);
        CheckBox theirs = list.getChildAt(0).findViewById(R.id.check);
        assertEquals("bye", own.getText().toString());
        // The reporting user's own message cannot be checked, so only bob's message can be
        // selected.
        assertFalse(own.isEnabled());
        theirs.performClick();
        spec.findViewById(R.id.submit).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(spec).getResultCode());
        assertEquals(101, shadowOf(spec).getResultIntent().getIntExtra("content_type", 0));
        // The result holds the picked message ids as longs; the server returns the message id as a
        // string, so it is parsed to compare.
        assertEquals(Long.parseLong(insult), shadowOf(spec).getResultIntent().getLongArrayExtra("id_list")[0]);
    }
}
