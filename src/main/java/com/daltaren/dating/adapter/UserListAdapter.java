/*
 * Lists members showing avatar, username, localized gender with age, city with an optional
 * distance, an online icon and a verified badge. Each Member is read as a User, and recycled rows
 * reuse a holder kept in the view's tag. Change notifications bypass ArrayAdapter's observer
 * handling and go only to a private observer list.
 */
package com.daltaren.dating.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.Member;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.AppUtils;

import java.util.ArrayList;

public class UserListAdapter extends ArrayAdapter<Member> {

    private static final String TAG = UserListAdapter.class.getSimpleName();

    private Context context;
    private int layoutResource;
    private ImageLoader imageLoader;

    /**
     * Registering an observer twice makes it receive onChanged twice per change, and unregister
     * removes one matching entry at a time.
     */
    private ArrayList<DataSetObserver> observers = new ArrayList<>();

    public UserListAdapter(Context context, int layoutResource, ArrayList<Member> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
        this.context = context;
        this.imageLoader = ImageLoader.getInstance(context);
    }

    private static final class UserViewHolder {
        public ImageView avatar;
        public TextView usernameText;
        public TextView genderText;
        public TextView cityText;
        public ImageView onlineIcon;
        public ImageView verifiedIcon;

        UserViewHolder(Context context, View row) {
            avatar = row.findViewById(R.id.imageView);
            usernameText = row.findViewById(R.id.username);
            genderText = row.findViewById(R.id.gender);
            cityText = row.findViewById(R.id.city);
            onlineIcon = row.findViewById(R.id.isOnline);
            verifiedIcon = row.findViewById(R.id.isVerified);
        }
    }

    @Override
    @NonNull
    public View getView(final int position, View row, @NonNull ViewGroup parent) {
        UserViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(layoutResource, parent, false);
            holder = new UserViewHolder(context, row);
            row.setTag(holder);
        } else {
            holder = (UserViewHolder) row.getTag();
        }

        // A null entry skips every update, so the row keeps what it last showed.
        User user = getItem(position);

        if (user != null) {
            imageLoader.display(holder.avatar, user.getPic(), "l");
            holder.usernameText.setText(user.getUsername());
            holder.genderText.setText(user.getLocalizedGender(context) + ", " + user.getAge());

            String location = user.getCity();
            // A distance of "0" shows the city alone; any other value is parsed and appended in
            // parentheses, so "1500" gives the city followed by the formatted 1500. A value that
            // fails to parse is logged and formatted as 0, and getDistance must not be null.
            if (!user.getDistance().equals("0")) {
                int distance = 0;
                try {
                    distance = Integer.parseInt(user.getDistance());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                location += " (" + AppUtils.formatDistance(context, distance) + ")";
            }
            holder.cityText.setText(location);
            holder.onlineIcon.setImageResource(user.isOnline() ? R.drawable.ic_online_on : R.drawable.ic_online_off);
            holder.verifiedIcon.setVisibility(user.isVerified() ? View.VISIBLE : View.INVISIBLE);
        }

        return row;
    }

    /**
     * Observers live only in this list, and the overrides bypass the base class, so only
     * observers added through registerDataSetObserver, and not removed since, get onChanged.
     */
    @Override
    public void notifyDataSetChanged() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

}
