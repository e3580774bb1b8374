/*
 * Shows the interests part of a profile as two tag lists, the interests the viewer shares and the
 * ones they don't, together with a character match line. onCreateView inflates the layout, hides
 * the comparison sections on one's own profile and draws the "profile" argument at once through
 * renderInterests. renderInterests can also be called later with a new response once the view
 * exists. Only entries of type "INTEREST" whose "other_other_opt" is "1" become tags, and
 * "self_match" decides which list each one joins.
 */
package com.daltaren.dating.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltaren.dating.R;
import com.daltaren.dating.util.AppUtils;

import me.kaede.tagview.TagView;
import me.kaede.tagview.Tag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInterestsFragment extends Fragment {

    private static final String TAG = ProfileInterestsFragment.class.getSimpleName();

    /**
     * Set in onCreateView, and renderInterests does nothing while it is null.
     */
    private View rootView;
    /**
     * Taken from onAttach and used for plural strings, labels and the error toast.
     */
    private Context context;

    public static ProfileInterestsFragment newInstance() {
        return new ProfileInterestsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");

        super.onAttach(context);

        this.context = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be assigned before renderInterests runs, because that method returns early
        // while rootView is null.
        rootView = inflater.inflate(R.layout.fragment_profile_int, container, false);

        try {
            // getArguments() must be set before the view is created, because it is read without a
            // check.
            boolean isSelf = getArguments().getBoolean("isSelf");
            // On one's own profile, the common-interests line and the match box have nothing to
            // compare, so they are hidden.
            if (isSelf) {
                rootView.findViewById(R.id.commonInterests).setVisibility(View.GONE);
                rootView.findViewById(R.id.matchingBox).setVisibility(View.GONE);
            }

            if (getArguments().containsKey("profile")) {
                JSONObject json = new JSONObject(getArguments().getString("profile"));
                renderInterests(json);
            }

        } catch (JSONException e) {
            Log.e(TAG, "can't parse response json");
        }

        return rootView;
    }

    /**
     * Reads "user", "character" and "characterMatch" from the response and fills both tag lists
     * and the titles. A missing key throws JSONException, which the catch turns into an API error
     * toast, leaving anything drawn before the failure in place.
     */
    public void renderInterests(JSONObject response) {
        if (rootView == null) {
            return;
        }

        try {
            JSONObject user = response.getJSONObject("user");
            JSONArray characterArray = response.getJSONArray("character");
            JSONObject characterMatch = response.getJSONObject("characterMatch");

            Log.d(TAG, characterArray.toString());

            TagView tagMatch = rootView.findViewById(R.id.intListMatch);
            TagView tagNotMatch = rootView.findViewById(R.id.intListNotMatch);
            // Tags are for display only and do not react to taps.
            tagMatch.setClickable(false);
            tagNotMatch.setClickable(false);

            LinearLayout matchingbox = rootView.findViewById(R.id.matchingBox);
            LinearLayout commonbox = rootView.findViewById(R.id.commonInterestsBox);
            LinearLayout moreBox = rootView.findViewById(R.id.moreInterestsBox);
            TextView character = rootView.findViewById(R.id.characterMatch);
            TextView common = rootView.findViewById(R.id.commonInterests);
            TextView more = rootView.findViewById(R.id.moreInterests);

            // A percent of "0" shows the empty-character text instead of the formatted percentage.
            if (characterMatch.getString("percent").equals("0")) {
                character.setText(getText(R.string.characterEmpty));
            } else {
                character.setText(getString(R.string.characterMatch, characterMatch.getString("percent")));
            }

            boolean self;
            JSONObject question;
            // Counts the shared interests for the plural title below.
            int count = 0;

            for (int i = 0; i < characterArray.length(); ++i) {
                question = characterArray.getJSONObject(i);

                if (!question.getString("type").equals("INTEREST")) {
                    continue;
                }

                // Entries whose "other_other_opt" is not "1" are skipped and shown in neither
                // list.
                if (question.getString("other_other_opt").equals("1")) {
                    self = question.getString("self_match").equals("1");

                    Tag item = new Tag(question.getString("property"));
                    item.tagTextColor = getResources().getColor(R.color.white);
                    item.layoutColor = getResources().getColor(R.color.col);
                    // The pressed colour equals the normal colour, so tapping a tag gives no
                    // visual feedback.
                    item.layoutColorPress = getResources().getColor(R.color.col);
                    item.radius = 10f;
                    item.tagTextSize = 14f;
                    item.layoutBorderSize = 0f;

                    item.isDeletable = false;

                    // A "self_match" of "1" puts the tag in the shared list and counts it; any
                    // other value puts it in the other list.
                    if (self) {
                        ++count;
                        tagMatch.addTag(item);
                    } else {
                        tagNotMatch.addTag(item);
                    }
                }
            }

            // common and other interests titles
            common.setText(context.getResources().getQuantityString(R.plurals.commonInterestsText, count, count));
            more.setText(context.getString(R.string.otherInterestsBy, user.getString("username")));

            // With no shared interests, both the common box and the other-interests title are
            // hidden.
            if (tagMatch.getTags().size() == 0) {
                commonbox.setVisibility(View.GONE);
                more.setVisibility(View.GONE);
            } else {
                commonbox.setVisibility(View.VISIBLE);
                more.setVisibility(View.VISIBLE);
            }

            if (tagNotMatch.getTags().size() == 0) {
                moreBox.setVisibility(View.GONE);
            } else {
                moreBox.setVisibility(View.VISIBLE);
            }

            Log.d(TAG, tagMatch.getTags().size() + " " + tagNotMatch.getTags().size());

            // With no tags at all, the match box is made visible with the empty text, even on
            // one's own profile where onCreateView hid it.
            if (tagMatch.getTags().size() == 0 && tagNotMatch.getTags().size() == 0) {
                matchingbox.setVisibility(View.VISIBLE);
                character.setText(getText(R.string.characterEmpty));
            }

        } catch (JSONException e) {
            e.printStackTrace();

            // show api error to the user
            AppUtils.showToast(context, getString(R.string.apiCallError));
        }
    }
}
