/*
 * Shows each Picture as a card whose image loads at "l" size, with a coloured background and a
 * badge for the profile picture and a badge for verified pictures. Rows are recycled through a
 * holder kept in the view's tag.
 */
package com.daltaren.dating.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.Picture;

import java.util.ArrayList;

public class ProfileCardAdapter extends ArrayAdapter<Picture> {

    private Context context;
    private int layoutResource;
    private ImageLoader imageLoader;

    /**
     * Set to the same list given to the base class, so items.get and getItem read the same
     * entries.
     */
    private ArrayList<Picture> items = new ArrayList<>();

    public ProfileCardAdapter(Context context, int layoutResource, ArrayList<Picture> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
        this.context = context;
        this.items = items;
        this.imageLoader = ImageLoader.getInstance(context);
    }

    private static final class CardViewHolder {
        CardView card;
        ImageView image;
        ImageView verifiedBadge;
        ImageView profileBadge;

        CardViewHolder(Context context, View row) {
            // The cast needs the layout's root view to be a CardView.
            card = (CardView) row;
            image = row.findViewById(R.id.image);
            profileBadge = row.findViewById(R.id.isProfilePic);
            verifiedBadge = row.findViewById(R.id.isVerified);
        }
    }

    @Override
    @NonNull
    public View getView(int position, View row, @NonNull ViewGroup parent) {
        CardViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(layoutResource, parent, false);
            holder = new CardViewHolder(context, row);
            row.setTag(holder);
        } else {
            holder = (CardViewHolder) row.getTag();
        }

        Picture picture = items.get(position);

        // Clears the recycled card's image before the new one loads, so the previous picture is
        // not shown meanwhile.
        holder.image.setImageBitmap(null);
        imageLoader.display(holder.image, picture.getFile(), "l");
        holder.card.setCardBackgroundColor(picture.isProfile() ? context.getResources().getColor(R.color.col) : context.getResources().getColor(R.color.white));
        // INVISIBLE keeps each badge's space in the layout whether or not it shows.
        holder.profileBadge.setVisibility(picture.isProfile() ? View.VISIBLE : View.INVISIBLE);
        holder.verifiedBadge.setVisibility(picture.isVerified() ? View.VISIBLE : View.INVISIBLE);

        return row;
    }

}
