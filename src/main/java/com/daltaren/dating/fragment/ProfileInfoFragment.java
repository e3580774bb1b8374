/*
 * Shows a profile's basic details in a fragment: a header, a looking-for line, a match percentage
 * and a list of answered profile questions. onCreateView inflates the layout and keeps its views
 * in a ViewHolder. onActivityCreated then reads the "isSelf", "preview" and "profile" arguments
 * and draws the light User preview before the full profile JSON. renderProfile calls renderPreview
 * with the user from the response, so both paths share the header logic. It then wires the city
 * tap to a map screen, sets the match percentage and appends one row per question through
 * addInfoRow. renderPreview returns early until the view holder exists, so anything it draws must
 * arrive after onCreateView.
 */
package com.daltaren.dating.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltaren.dating.MapDistanceActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfoFragment extends Fragment {

    private static final String TAG = ProfileInfoFragment.class.getSimpleName();

    /**
     * Filled in onCreateView and null before then, which renderPreview checks for.
     */
    private ViewHolder viewHolder;
    /**
     * Set in onAttach and used for labels and dialogs, so it is only valid while the fragment is
     * attached.
     */
    private Context context;
    /**
     * Kept from onCreateView so addInfoRow can inflate rows later, once profile data has been
     * parsed.
     */
    private LayoutInflater inflater;
    /**
     * Read from the "isSelf" argument; when true, the character match percentage is hidden.
     */
    private boolean isSelf = false;

    /**
     * Returns an instance with no arguments; the caller must supply an arguments Bundle, because
     * onActivityCreated reads it directly.
     */
    public static ProfileInfoFragment newInstance() {
        return new ProfileInfoFragment();
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");

        super.onAttach(context);

        this.context = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        this.inflater = inflater;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_profile_info, container, false);

        // ui elements for profile preview
        viewHolder = new ViewHolder();
        viewHolder.gender = rootView.findViewById(R.id.gender);
        viewHolder.city = rootView.findViewById(R.id.city);
        viewHolder.lookfor = rootView.findViewById(R.id.lookfor);
        viewHolder.about = rootView.findViewById(R.id.about);
        viewHolder.aboutBox = rootView.findViewById(R.id.aboutBox);
        viewHolder.profileList = rootView.findViewById(R.id.profileList);
        viewHolder.verified = rootView.findViewById(R.id.verified);
        viewHolder.online = rootView.findViewById(R.id.online);
        viewHolder.progress = rootView.findViewById(R.id.progress);
        viewHolder.bodyheight = rootView.findViewById(R.id.bodyheight);
        viewHolder.matching = rootView.findViewById(R.id.matching);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        // A missing "isSelf" key reads as false, so the profile is treated as another user's.
        isSelf = getArguments().getBoolean("isSelf");

        // render given preview first if exists
        if (getArguments().containsKey("preview")) {
            // The preview is a serialized User, so the header can be drawn without the full
            // profile JSON.
            User user = User.fromJsonString(getArguments().getString("preview"));
            renderPreview(user);
        }

        // then render profile if exists
        try {
            if (getArguments().containsKey("profile")) {
                // A malformed profile string goes to the catch below, which only logs it, so
                // whatever the preview drew stays on screen.
                JSONObject json = new JSONObject(getArguments().getString("profile"));
                renderProfile(json);
            }

        } catch (JSONException e) {
            Log.e(TAG, "can't parse response json");
        }
    }

    /**
     * Fills the header from a User: gender and age, verified badge, looking-for text, city with
     * distance, online state and action bar title, and the about box. It runs once for the preview
     * and again from renderProfile, and each later call overwrites the fields it sets.
     */
    public void renderPreview(User user) {
        Log.d(TAG, "renderPreview");

        // Calls that arrive before onCreateView has built the view holder are dropped.
        if (viewHolder == null) {
            Log.d(TAG, "viewHolder is null");
            return;
        }

        // set gender and age
        if (user.getGender() != null && user.getAge() > 0) {
            String gender = AppUtils.getGenderLabel(context, user.getGender());
            int age = user.getAge();
            viewHolder.gender.setText(gender + ", " + age);
        }

        // set verified badge
        viewHolder.verified.setVisibility(user.isVerified() ? View.VISIBLE : View.INVISIBLE);
        // The listener is attached even for unverified users, but an invisible view receives no
        // taps, so the dialog only opens from a shown badge.
        viewHolder.verified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showDialog(context, getString(R.string.verifiedProfileTitle), getString(R.string.verifiedProfileInfo));
            }
        });

        // searching for
        viewHolder.lookfor.setText(AppUtils.getLookingForText(getResources(), user.getGender(), user.getOrientation()));

        // city (with optionally distance)
        String city;
        // A distance is added only when it is non-empty and does not start with "0". For example,
        // "12" passes, while "0", "0 km" and "0.4" show the city alone.
        if (user.getDistance() != null && user.getDistance().length() > 0 && !user.getDistance().substring(0, 1).equals("0")) {
            String distance;
            // A value with a space is taken to carry its unit already, as in "12 km". A bare
            // number such as "12" is formatted by AppUtils.formatDistanceUnit.
            if (user.getDistance().contains(" ")) {
                distance = user.getDistance();
            } else {
                distance = AppUtils.formatDistanceUnit(getActivity(), Integer.valueOf(user.getDistance()));
            }
            city = user.getCity() + " \u00b7 " + distance;
        } else {
            city = user.getCity();
        }
        viewHolder.city.setText(city);

        // update last seen and activity time
        String subtitle;
        // Online users get the active-now text. Offline users get a relative time when a last
        // login time exists, and otherwise fall back to the active-now text as well.
        if (user.isOnline()) {
            subtitle = getString(R.string.activeNow);
        } else {
            if (user.getLastLoginTime() != null) {
                subtitle = AppUtils.timeAgo(getActivity(), user.getLastLoginTime(), R.string.activeBefore);
            } else {
                subtitle = getString(R.string.activeNow);
            }
        }
        // The icon follows isOnline alone, so it can show offline while the subtitle falls back to
        // the active-now text.
        viewHolder.online.setImageResource(user.isOnline() ? R.drawable.ic_online_on : R.drawable.ic_online_off);

        // update actionbar title and subtitle
        getActivity().setTitle(user.getUsername());
        // The host activity must be an AppCompatActivity for this cast; the subtitle is skipped
        // when it has no support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }

        // update about me
        if (user.getInfo() != null && !user.getInfo().trim().isEmpty()) {
            viewHolder.about.setText(user.getInfo());
            viewHolder.aboutBox.setVisibility(View.VISIBLE);
        } else {
            viewHolder.aboutBox.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the full profile response, which needs the keys "user", "profil" and "characterMatch".
     * A missing key throws JSONException, which the catch at the end only prints, so every step
     * after the failing one is skipped.
     */
    public void renderProfile(JSONObject response) {
        Log.d(TAG, "renderProfile");

        try {
            JSONObject user = response.getJSONObject("user");
            JSONArray questions = response.getJSONArray("profil");
            JSONObject match = response.getJSONObject("characterMatch");
            // Built here instead of reusing the preview's text, because a property "22" answer may
            // be appended below before it is written at the end.
            String searching = AppUtils.getLookingForText(getResources(), user.getString("gender"), user.getString("orientation"));

            // update preview in the view
            renderPreview(User.fromJson(user));
            // Hidden only after the preview is redrawn, so the spinner disappears once the header
            // holds the full user.
            viewHolder.progress.setVisibility(View.GONE);

            // Captured as final locals so the click listener below can read them after this method
            // returns.
            final String pic = user.getString("profil_pic");
            final String lat = user.getString("lat");
            final String lon = user.getString("lon");
            // A distance given with its unit, such as "12 km", is read up to the space.
            final int distance = Integer.parseInt(user.getString("distance").split(" ")[0]);
            // Tapping the city opens MapDistanceActivity with the picture, coordinates and
            // distance; when the distance is 0, the tap does nothing.
            viewHolder.city.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lat != null && lon != null && distance > 0) {
                        Intent intent = new Intent(getActivity(), MapDistanceActivity.class);
                        intent.putExtra("file", pic);
                        intent.putExtra("lat", lat);
                        intent.putExtra("lon", lon);
                        intent.putExtra("distance", distance);
                        startActivity(intent);
                    }
                }
            });

            // update character matching percentage
            if (!isSelf && match != null && match.has("percent") && !match.getString("percent").equals("0")) {
                viewHolder.matching.setVisibility(View.VISIBLE);
                viewHolder.matching.setText(getString(R.string.characterMatching, match.getString("percent")));
            } else {
                // INVISIBLE keeps the view's space, so the header does not move when there is no
                // percentage.
                viewHolder.matching.setVisibility(View.INVISIBLE);
            }

            // update additional info
            String property, option;
            if (questions != null) {

                // append main profile info to list the same way
                if (questions.length() > 0) {
                    addInfoRow(getString(R.string.bodyheight), user.getString("bodyheight_string"));
                }

                // Each entry is either a multi-answer with an "options" array or a single property
                // and option pair.
                for (int i = 0; i < questions.length(); ++i) {
                    JSONObject question = questions.getJSONObject(i);
                    if (question.has("options")) {
                        JSONArray options = question.getJSONArray("options");
                        // Reset for each question so text from the previous question does not
                        // carry over.
                        property = "";
                        option = "";
                        // The row label comes from the first option's "property", and the option
                        // texts are joined with ", ". For example, options "Hiking" and "Chess"
                        // give "Hiking, Chess".
                        for (int j = 0; j < options.length(); ++j) {
                            if (j == 0) {
                                property = options.getJSONObject(j).getString("property");
                            }
                            option += options.getJSONObject(j).getString("option");
                            if (j < options.length() - 1) {
                                option += ", ";
                            }
                        }
                        addInfoRow(property, option);

                    } else {
                        // Property id "22" gets no row of its own; its option is appended to the
                        // looking-for line as "<looking for> <forSentence> <option>".
                        if (question.getString("property_id").equals("22")) {
                            searching += " " + getString(R.string.forSentence) + " " + question.getString("option");

                        } else {
                            addInfoRow(question.getString("property"), question.getString("option"));
                        }
                    }
                }

                // show profile list if there is something in
                if (questions.length() > 0) {
                    viewHolder.profileList.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.profileList.setVisibility(View.GONE);
                }

            } else {
                viewHolder.profileList.setVisibility(View.GONE);
            }

            // update searching text
            viewHolder.lookfor.setText(searching);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates a label and value row and appends it to profileList. Only the first row, found by a
     * child count of 0 before adding, has its endLine hidden. Rows are only appended here; nothing
     * in this class clears profileList.
     */
    private void addInfoRow(String key, String value) {
        // Passing the parent with attachToRoot false gives the row its layout params, and the
        // addView below attaches it.
        View row = inflater.inflate(R.layout.row_profile_info_list, viewHolder.profileList, false);
        TextView label = row.findViewById(R.id.label);
        TextView val = row.findViewById(R.id.value);
        label.setText(key);
        val.setText(value);

        if (viewHolder.profileList.getChildCount() == 0) {
            row.findViewById(R.id.endLine).setVisibility(View.GONE);
        }

        viewHolder.profileList.addView(row);
    }

    /**
     * ViewHolder for holding reference to the view that should be updated
     */
    public class ViewHolder {

        /**
         * Private fields of an inner class are still reachable from the enclosing fragment, which
         * fills them in onCreateView.
         */
        private TextView gender, city, lookfor, bodyheight, matching, about;
        private LinearLayout aboutBox, profileList;
        private ImageView verified, online;
        private ProgressBar progress;
    }

}
