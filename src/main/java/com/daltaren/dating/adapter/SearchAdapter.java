/*
 * Binds a list of User profiles to RecyclerView rows for search results. Each row shows name and
 * age, the city with an optional distance, a picture, online, verified and match markers, and chat
 * and like buttons. RecyclerView callbacks are forwarded to the typed methods createHolder,
 * bindViewHolder and releaseHolder, and the list given to setProfiles supplies both the item count
 * and the data bound at each position. Tapping a card goes to the ItemClickListener given at
 * construction, and the chat button opens ChatActivity. The like button toggles the like through
 * User.sendLike and rebinds the row when the call completes. A static helper separately rewrites
 * the like fields of matching users inside the JSON search cache kept in preferences.
 */
package com.daltaren.dating.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.Preferences;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private ArrayList<User> profiles = new ArrayList<>();
    private ItemClickListener listener;
    private ImageLoader     imageLoader;
    private DisplayMetrics  displayMetrics;

    /**
     * Receives taps on a profile card; the holder passed in carries the profile set during
     * binding, so the receiver can tell which user was tapped.
     */
    public abstract static class ItemClickListener {
        public abstract void onItemClick(View v, ProfileViewHolder holder);
    }

    public static final class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public User         profile;
        private int         viewType;
        private CardView    cardView;
        public TextView     username;
        private TextView    city;
        private TextView    distance;
        private ImageView   image;
        private ImageView   online;
        private View        verified;
        private View        match;
        private View        buttonChat;
        private View        buttonLike;
        private ImageView   buttonLikeImage;
        private boolean     liked;

        private ItemClickListener listener;
        private NativeExpressAdView adView;

        /**
         * For view type 1 only the card view is looked up and no click listener is attached, so
         * every other view field stays null; bindViewHolder therefore fills only type 0 holders.
         */
        private ProfileViewHolder(int viewType, View v, ItemClickListener listener) {
            super(v);
            this.viewType = viewType;
            cardView = v.findViewById(R.id.card_view);

            if (viewType != 1) {
                this.listener = listener;
                cardView.setOnClickListener(this);
                username = v.findViewById(R.id.username);
                city = v.findViewById(R.id.city);
                distance = v.findViewById(R.id.distance);
                image = v.findViewById(R.id.image);
                online = v.findViewById(R.id.online);
                verified = v.findViewById(R.id.verified);
                match = v.findViewById(R.id.match);
                buttonChat = v.findViewById(R.id.buttonChat);
                buttonLike = v.findViewById(R.id.buttonLike);
                buttonLikeImage = v.findViewById(R.id.buttonLikeImage);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onItemClick(v, this);
        }

    }


    // Constructor
    public SearchAdapter(Activity activity, ItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
        imageLoader = ImageLoader.getInstance(activity);
        displayMetrics = AppUtils.getDisplayMetrics(activity);
    }

    /**
     * Finds every entry in the cached "search" array whose "id" equals the user's id string,
     * overwrites its i_like and likes_me values, then writes the whole cache back under the same
     * preferences key. A null cache, a null user or a missing array leaves storage untouched, and
     * an entry that fails to parse is logged and skipped while the loop continues.
     */
    public static void updateCachedLikes(Context context, User user) {
        try {
            JSONObject searchCache = Preferences.loadJsonCache(context, "search_cache");
            if (searchCache != null && user != null) {
                JSONArray search = searchCache.optJSONArray("search");
                if (search != null) {
                    int i = 0;
                    while (i < search.length()) {
                        try {
                            JSONObject obj = search.getJSONObject(i);
                            if (obj.getString("id").equals(user.getUserIdAsString())) {
                                obj.put("i_like", user.getILike());
                                obj.put("likes_me", user.getLikesMe());
                                search.put(i, obj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                    searchCache.put("search", search);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background.
                    Preferences.getPreferences(context).edit().putString("search_cache", searchCache.toString()).apply();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is kept by reference and no change is signalled, so the caller must notify the
     * adapter after replacing it.
     */
    public void setProfiles(ArrayList<User> profiles) {
        this.profiles = profiles;
    }

    public ArrayList<User> getProfiles() {
        return profiles;
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == -1 ? 1 : 0;
    }

    /**
     * Type 0 inflates the profile row and any other type inflates the ad row; the view is not
     * attached to the parent here because RecyclerView attaches it itself.
     */
    public ProfileViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ProfileViewHolder(viewType, LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ?
                R.layout.row_search_profile : R.layout.row_search_profile_ad, parent, false), listener);
    }

    public void bindViewHolder(final ProfileViewHolder holder, final int position) {
        if (holder.viewType == 0) {
            bindProfile(holder, position);
        }
    }

    private void bindProfile(final ProfileViewHolder holder, final int position) {
        try {
            final User profile = profiles.get(position);
            holder.profile = profile;
            holder.username.setText(String.format("%s, %s", profile.getUsername(), profile.getAge()));
            String city = profile.getCity();
            // A distance of "0" means no distance is shown, so only the city name is set.
            if (!profile.getDistance().equals("0")) {
                city = city + " · " + AppUtils.formatDistanceString(activity, profile.getDistance());
                holder.city.setText(city);
                // Posted so it runs after the TextView is laid out and its Layout can report how
                // many characters were cut off.
                holder.city.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Layout layout = holder.city.getLayout();
                            if (layout != null) {
                                int ellipsisCount = layout.getEllipsisCount(0);  // 0 because there's only one line
                                // Reads from holder.profile rather than the captured profile
                                // because the holder may have been rebound to another user before
                                // this runs. Example: a 20-character city with ellipsisCount 5
                                // keeps its first 12 characters, followed by "... · " and the
                                // distance. If the trim throws, the exception is logged and the
                                // text set earlier stays.
                                if (ellipsisCount > 0 && !holder.profile.getDistance().equals("0")) {
                                    // shrink text to fit available space
                                    String city = holder.profile.getCity().substring(0, holder.profile.getCity().length() - ellipsisCount - 3) + "... · " +
                                            AppUtils.formatDistanceString(activity, holder.profile.getDistance());

                                    holder.city.setText(city);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                holder.city.setText(city);
            }
            // Resets to the placeholder so a recycled row does not keep the previous user's
            // picture while a new one loads or when getPic is null.
            holder.image.setImageResource(R.drawable.profilepic_h);
            holder.online.setImageResource(profile.isOnline() ? R.drawable.ic_online_on : R.drawable.ic_online_off);
            holder.verified.setVisibility(profile.isVerified() ? View.VISIBLE : View.INVISIBLE);
            holder.buttonChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatActivity.start(activity, profile);
                }
            });

            // Only the exact value "YES" shows the filled heart; null or any other value shows the
            // outline.
            if (profile.getILike() != null && profile.getILike().equals("YES")) {
                holder.liked = true;
                holder.buttonLikeImage.setImageResource(R.drawable.ic_favorite_red_24dp);
            } else {
                holder.liked = false;
                holder.buttonLikeImage.setImageResource(R.drawable.ic_favorite_border_white_24dp);
            }

            if (profile.isMatch()) {
                holder.match.setVisibility(View.VISIBLE);
            } else {
                holder.match.setVisibility(View.INVISIBLE);
            }


            holder.buttonLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // null or "NO" becomes "YES" and any other value becomes "NO", so "YES" turns
                    // into "NO". The icon changes at once, before sendLike reports back.
                    String like = (profile.getILike() != null && !profile.getILike().equals("NO")) ? "NO" : "YES";
                    holder.buttonLikeImage.setImageResource(like.equals("YES") ? R.drawable.ic_favorite_red_24dp : R.drawable.ic_favorite_border_white_24dp);
                    profile.sendLike(activity, like, new User.UserCallback() {
                        @Override
                        public void onComplete(User profile) {
                            try {

                                if (profile.isMatch()) {
                                    holder.match.setVisibility(View.VISIBLE);
                                } else {
                                    holder.match.setVisibility(View.INVISIBLE);
                                }

                                // Stores the returned user at the position captured when the row
                                // was bound, then rebinds that row so the heart, match marker and
                                // click handlers use the new values.
                                profiles.set(position, profile);
                                notifyItemChanged(position);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

            if (profile.getPic() != null) {
                // Screens below xhigh density (320 dpi) request the "l" size and all others "xl";
                // a 240 dpi screen gets "l".
                imageLoader.display(holder.image, profile.getPic(), displayMetrics.densityDpi < DisplayMetrics.DENSITY_XHIGH ? "l" : "xl");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also destroys the holder's ad view when one is set, so it is released when the row is
     * recycled.
     */
    public void releaseHolder(ProfileViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.adView != null) holder.adView.destroy();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts hold because onCreateViewHolder only ever returns ProfileViewHolder instances.
        bindViewHolder((ProfileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        releaseHolder((ProfileViewHolder) holder);
    }
}
