/*
 * Renders a list of Member entries in a RecyclerView using row_likes rows. setLikes swaps in the
 * list, onCreateViewHolder builds a ViewHolder whose fields are bound from the row, and
 * onBindViewHolder passes each position to bindLike. bindLike writes the name, gender and age,
 * city, relative time, online marker and picture. Clicks on the row's container view report the
 * bound Member to the LikeClickListener.
 */
package com.daltaren.dating.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.Member;
import com.daltaren.dating.util.AppUtils;

import java.util.ArrayList;

public class LikesListAdapter extends RecyclerView.Adapter {

    private final static String TAG = LikesListAdapter.class.getSimpleName();

    /**
     * Starts empty; setLikes replaces it by reference and does not notify the RecyclerView.
     */
    private ArrayList<Member> likes = new ArrayList<>();

    private ImageLoader imageLoader;

    private Context context;

    private LikeClickListener listener;

    public LikesListAdapter(Context context, LikeClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.imageLoader = ImageLoader.getInstance(context);
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_likes, parent, false);
        // The holder constructor takes a context but does not keep it.
        return new ViewHolder(context, v, listener);
    }

    /**
     * Any exception, for example a null gender, is printed and ends binding early, so the
     * remaining views keep what the recycled row showed.
     */
    public void bindLike(final ViewHolder holder, int position) {
        try {
            holder.like = likes.get(position);

            // Any value other than exactly MALE shows as female. Example: gender FEMALE with age
            // 29 gives the female label followed by ", 29".
            String gender = holder.like.getGender().equals("MALE") ? context.getString(R.string.male) : context.getString(R.string.female);
            holder.usernameView.setText(holder.like.getUsername());
            holder.genderView.setText(gender + ", " + holder.like.getAge());
            holder.cityView.setText(holder.like.getCity());
            holder.dateView.setText(AppUtils.timeAgo(context, holder.like.getInsertTime(), R.string.before));

            // The online marker is set as the background, not as the image source.
            holder.onlineView.setBackgroundResource(holder.like.isOnline() ? R.drawable.ic_online_on : R.drawable.ic_online_off);

            holder.picView.setImageResource(R.drawable.profilepic_h);
            if (holder.like.getPic() != null) {
                imageLoader.display(holder.picView, holder.like.getPic(), "100x100");
            }

            // A new listener on each bind reads holder.like when clicked, so it reports the member
            // the row shows now, and it skips the call when the listener is null.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, holder.like);
                    }
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setLikes(ArrayList<Member> likes) {
        this.likes = likes;
    }

    /* RecyclerView.Adapter */

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return likes != null ? likes.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLike((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    // ViewHolder

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Member like;

        private LikeClickListener listener;

        @BindView(R.id.username)
        TextView usernameView;

        @BindView(R.id.gender)
        TextView genderView;

        @BindView(R.id.city)
        TextView cityView;

        @BindView(R.id.date)
        TextView dateView;

        @BindView(R.id.image)
        ImageView picView;

        @BindView(R.id.online)
        ImageView onlineView;

        @BindView(R.id.container)
        View containerView;

        public ViewHolder(Context context, View itemView, LikeClickListener listener) {
            super(itemView);

            ButterKnife.bind(this, itemView);

            this.listener = listener;
            // Clicks on the item view go to onClick below, which reports containerView rather than
            // the view that was clicked.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(containerView, like);
        }
    }

    public static abstract class LikeClickListener {
        /**
         * Receives the clicked view and the row's Member.
         */
        public abstract void onItemClick(View v, Member like);
    }
}
