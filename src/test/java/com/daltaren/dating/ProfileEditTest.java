/*
 * Tests MyProfileActivity, opened with a "tab" extra that selects the info (0), character (1) or
 * interests (2) page. Each page is a fragment whose rows are built from the server's reply into
 * its R.id.content container. The helpers find a page's view, look up a row by its label, pick
 * spinner entries, tick items in a section's picker dialog and press accept, which must finish the
 * activity with RESULT_OK once the save is done. Tests then check the user record on the server
 * and often reopen the tab to see that the saved values show again. The last test hosts
 * MyProfileInfoFragment in a plain AppCompatActivity and saves through its listener.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.daltaren.dating.fragment.CharacterFragment;
import com.daltaren.dating.fragment.MyInterestsFragment;
import com.daltaren.dating.fragment.MyProfileFragment;
import com.daltaren.dating.fragment.MyProfileInfoFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import me.kaede.tagview.TagView;

import backend.BackendServer;

/** MyProfileActivity's three tabs (info, character, interests) and the hosted MyProfileInfoFragment. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    private BackendServer server;
    private String userId;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        userId = server.createUser("anna", "secret1", "anna@example.org", "FEMALE");
        TestBackend.login(server, "anna", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens MyProfileActivity on a tab and waits until that tab's fields have arrived. */
    private MyProfileActivity open(int tab) throws Exception {
        Intent intent = new Intent(TestBackend.context(), MyProfileActivity.class).putExtra("tab", tab);
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class, intent).setup().get();
        // Index 0 maps to the info fragment, 1 to the character fragment and any other value to
        // the interests fragment.
        Class<?> type = tab == 0 ? MyProfileFragment.class : tab == 1 ? CharacterFragment.class : MyInterestsFragment.class;
        View page = page(activity, type);
        // the rows are built when the reply is handled (for the interests the finish callback may come first)
        TestBackend.idleUntil(() -> page.findViewById(R.id.progress).getVisibility() == View.GONE
                && ((ViewGroup) page.findViewById(R.id.content)).getChildCount() > 0);
        // One more idle so anything posted while the rows were built has run before the test
        // touches them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View page(MyProfileActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Returns the view of the first fragment of that class; getView is null if the
            // fragment has no view yet.
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The option row (label + content) whose label reads text. */
    private static LinearLayout row(View page, String text) {
        ViewGroup rows = page.findViewById(R.id.content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView label = row.findViewById(R.id.label);
            // Rows without a label view are skipped; the returned view is the row's own content
            // container, whose children are its spinner or checkboxes.
            if (label != null && text.contentEquals(label.getText())) return row.findViewById(R.id.content);
        }
        throw new AssertionError("no row " + text);
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Spinner reports a selection change through the message queue, so idling lets the
        // fragment's listener see it before saving.
        ShadowLooper.idleMainLooper();
    }

    /** Accept saves the shown tab; the screen closes with RESULT_OK once the stand-in has it. */
    private static void accept(MyProfileActivity activity) throws Exception {
        activity.findViewById(R.id.action_accept).performClick();
        // The save runs asynchronously, and the activity finishes only after it completes, so
        // finishing marks a completed save.
        TestBackend.idleUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void infoTabSavesAboutHeightAndOptionsAndShowsThemAgain() throws Exception {
        MyProfileActivity activity = open(0);
        View page = page(activity, MyProfileFragment.class);
        ((EditText) page.findViewById(R.id.about)).setText("I like long walks.");
        ((RangeBar) page.findViewById(R.id.bodyheight)).setSeekPinByValue(176);
        // The Figure row holds a spinner as its first child; position 2 is chosen, and the second
        // Languages checkbox is ticked.
        select((Spinner) row(page, "Figure").getChildAt(0), 2);
        row(page, "Languages").getChildAt(1).performClick();
        accept(activity);

        JSONObject user = server.user(userId);
        assertEquals("I like long walks.", user.getString("info"));
        assertEquals(176, user.getInt("bodyheight"));
        // Options are stored as string ids under numbered keys; these two assertions fix what the
        // two choices above become on the server.
        assertEquals("[\"2\"]", user.getJSONObject("props").getJSONArray("1").toString());
        assertEquals("[\"31\"]", user.getJSONObject("props").getJSONArray("6").toString());

        View again = page(open(0), MyProfileFragment.class);
        assertEquals("I like long walks.", ((EditText) again.findViewById(R.id.about)).getText().toString());
        assertEquals("176", ((RangeBar) again.findViewById(R.id.bodyheight)).getRightPinValue());
        assertTrue(((TextView) again.findViewById(R.id.bodyheightValue)).getText().toString().contains("176"));
        assertEquals(2, ((Spinner) row(again, "Figure").getChildAt(0)).getSelectedItemPosition());
        assertTrue(((CheckBox) row(again, "Languages").getChildAt(1)).isChecked());
        // Only the clicked language is checked when the tab is reopened.
        assertFalse(((CheckBox) row(again, "Languages").getChildAt(0)).isChecked());
    }

    @Test
    public void invalidAboutTextIsMarkedAndLeftOutOfTheSave() throws Exception {
        server.set(userId, "info", "Hello");
        MyProfileActivity activity = open(0);
        View page = page(activity, MyProfileFragment.class);
        EditText about = page.findViewById(R.id.about);
        // The text is rejected as soon as it is set, shown as the field's error; accept still
        // saves the height but keeps the old info "Hello".
        about.setText("Call me: 0171 234-5678");
        assertEquals(activity.getString(R.string.infoTextInvalid), String.valueOf(about.getError()));
        ((RangeBar) page.findViewById(R.id.bodyheight)).setSeekPinByValue(160);
        accept(activity);

        JSONObject user = server.user(userId);
        assertEquals("Hello", user.getString("info"));
        assertEquals(160, user.getInt("bodyheight"));
    }

    @Test
    public void characterTabSavesTheChosenOptionAndShowsItAgain() throws Exception {
        MyProfileActivity activity = open(1);
        View page = page(activity, CharacterFragment.class);
        select((Spinner) row(page, "I love travelling").getChildAt(0), 1);
        accept(activity);

        // Character answers are stored as string ids in a "character" object; reopening must
        // select position 1 again and leave the other row at 0.
        assertEquals("207", server.user(userId).getJSONObject("character").getString("103"));
        View again = page(open(1), CharacterFragment.class);
        assertEquals(1, ((Spinner) row(again, "I love travelling").getChildAt(0)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) row(again, "I like going out").getChildAt(0)).getSelectedItemPosition());
    }

    /** Ticks the items at the given positions in the picker of the section row and presses OK. */
    private static void pick(View sectionRow, int... positions) {
        // Opens the section's picker dialog; ticks are then made as item clicks on its ListView.
        sectionRow.findViewById(R.id.add).performClick();
        ShadowLooper.idleMainLooper();   // laid out: the items already chosen show ticked
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int p : positions) {
            shadowOf(dialog.getListView()).performItemClick(p);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View section(View page, int index) {
        return ((ViewGroup) page.findViewById(R.id.content)).getChildAt(index);
    }

    @Test
    public void interestsTabAddsAndRemovesTagsAndShowsThemAgain() throws Exception {
        MyProfileActivity activity = open(2);
        View page = page(activity, MyInterestsFragment.class);
        pick(section(page, 0), 0, 2, 4);   // Running, Swimming, Yoga
        TagView sports = section(page, 0).findViewById(R.id.tagview);
        // Three items ticked in the first section give three tags.
        assertEquals(3, sports.getTags().size());
        ((ViewGroup) sports.getChildAt(1)).getChildAt(1).performClick();   // the "x" of Swimming
        pick(section(page, 2), 1);         // Reading
        // Two sports plus Reading make 3 of 10 chosen, so 10 - 3 = 7 remain.
        assertEquals("You can add 7 more interests.", ((TextView) page.findViewById(R.id.counter)).getText().toString());
        accept(activity);

        // The saved list holds the ids of the three remaining interests, in order.
        assertEquals("[\"1\",\"5\",\"14\"]", server.user(userId).getJSONArray("interests").toString());
        View again = page(open(2), MyInterestsFragment.class);
        assertEquals(2, ((TagView) section(again, 0).findViewById(R.id.tagview)).getTags().size());
        assertEquals("Reading", ((TagView) section(again, 2).findViewById(R.id.tagview)).getTags().get(0).text);
    }

    @Test
    public void interestsStopAtTheMaximum() throws Exception {
        MyProfileActivity activity = open(2);
        View page = page(activity, MyInterestsFragment.class);
        // The first section takes six, so the second can add only four before the total of ten;
        // its remaining ticks produce the limit toast.
        pick(section(page, 0), 0, 1, 2, 3, 4, 5);
        pick(section(page, 1), 0, 1, 2, 3, 4, 5);

        assertEquals("You can choose at most 10 interests.", ShadowToast.getTextOfLatestToast());
        // 6 + 4 = 10, the maximum.
        assertEquals(4, ((TagView) section(page, 1).findViewById(R.id.tagview)).getTags().size());
        assertEquals(activity.getString(R.string.interestsCountZero), ((TextView) page.findViewById(R.id.counter)).getText().toString());
        // At the maximum, add buttons of other sections turn INVISIBLE and the counter shows its
        // zero text.
        assertEquals(View.INVISIBLE, section(page, 2).findViewById(R.id.add).getVisibility());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void interestSectionsScaleTheirGapOnAnHdpiScreen() throws Exception {
        View page = page(open(2), MyInterestsFragment.class);
        // The gap is given in dp and scaled by density: hdpi is 1.5, so 10 dp becomes 15 px.
        assertEquals(15, ((ViewGroup.MarginLayoutParams) section(page, 0).getLayoutParams()).topMargin);
    }

    @Test
    public void aPickerThatReachesTheMaximumCountsItsUntickedItemsFirst() throws Exception {
        View page = page(open(2), MyInterestsFragment.class);
        pick(section(page, 0), 0, 1, 2, 3, 4, 5);
        pick(section(page, 2), 0, 1);
        // 6 + 2 + 1 = 9 interests chosen, one below the maximum.
        pick(section(page, 1), 3);            // 9 of 10
        // Unticking 3 and ticking 0 and 1 ends at exactly 10; the untick is counted before the
        // ticks, so both are added and no toast is shown.
        pick(section(page, 1), 3, 0, 1);      // Classical out, Rock and Pop in

        TagView music = section(page, 1).findViewById(R.id.tagview);
        assertEquals(2, music.getTags().size());
        assertEquals("Pop", music.getTags().get(1).text);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    @Config(qualifiers = "land")   // the picker shows some rows only when scrolled to
    public void interestsBelowTheFoldOfThePickerAreKept() throws Exception {
        View page = page(open(2), MyInterestsFragment.class);
        // In landscape the picker list is shorter, so positions 6 and 7 lie below the visible
        // rows.
        pick(section(page, 2), 0, 6, 7);   // Cinema, Dancing, Gardening
        pick(section(page, 2), 1);         // and Reading
        // Reopening the picker must keep the three earlier choices ticked, including those not
        // laid out, so adding Reading gives four tags.
        assertEquals(4, ((TagView) section(page, 2).findViewById(R.id.tagview)).getTags().size());
    }

    @Test
    public void infoFragmentHostedElsewhereSavesWithPutProfileData() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MyProfileInfoFragment fragment = new MyProfileInfoFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        // The fragment loads its data on its own even when its host is not MyProfileActivity.
        TestBackend.idleUntil(() -> view.findViewById(R.id.progress).getVisibility() == View.GONE);
        // anna was created without her ghost flag set, so the status reads inactive.
        assertEquals(host.getString(R.string.ghostModeInactive), ((TextView) view.findViewById(R.id.ghostModeStatus)).getText().toString());

        ((EditText) view.findViewById(R.id.about)).setText("Hosted elsewhere.");
        // A one-element array lets the anonymous listener store a value that the polling lambda
        // below can read.
        final int[] saved = {-1};
        fragment.saveProfile(new MyProfileActivity.OnFinishListener() {
            @Override
            public void onTabSaved(int position) {
                saved[0] = position;
            }
        });
        // The listener reports position 0 when the info tab's save is done.
        TestBackend.idleUntil(() -> saved[0] == 0);
        assertEquals("Hosted elsewhere.", server.user(userId).getString("info"));
    }
}
