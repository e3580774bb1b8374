/*
 * Renders Visit entries in a RecyclerView using row_visits rows. setVisits swaps in the list, and
 * onBindViewHolder passes each position to bindVisit. bindVisit writes the name, gender and age,
 * city, relative visit time, online marker and picture, then attaches click and long-click
 * listeners to the container view. Those listeners report the bound Visit to the
 * VisitClickListener, whose methods take it as a User.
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
import com.daltaren.dating.model.User;
import com.daltaren.dating.model.Visit;
import com.daltaren.dating.util.AppUtils;

import java.util.ArrayList;

public class VisitsListAdapter extends RecyclerView.Adapter {

    private final static String TAG = VisitsListAdapter.class.getSimpleName();

    /**
     * Starts empty; setVisits replaces it by reference and does not notify the RecyclerView.
     */
    private ArrayList<Visit> visits = new ArrayList<>();

    private ImageLoader imageLoader;

    private Context context;

    private VisitClickListener listener;

    public VisitsListAdapter(Context context, VisitClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.imageLoader = ImageLoader.getInstance(context);
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_visits, parent, false);
        // The holder constructor takes a context but does not keep it.
        return new ViewHolder(context, v, listener);
    }

    /**
     * Any exception, such as a null gender, is printed and ends binding early, so the later views
     * keep the recycled row's old content.
     */
    public void bindVisit(final ViewHolder holder, int position) {
        try {
            holder.visit = visits.get(position);

            // Any value other than exactly MALE shows as female. Example: gender MALE with age 34
            // gives the male label followed by ", 34".
            String gender = holder.visit.getGender().equals("MALE") ? context.getString(R.string.male) : context.getString(R.string.female);
            holder.usernameView.setText(holder.visit.getUsername());
            holder.genderView.setText(gender + ", " + holder.visit.getAge());
            holder.cityView.setText(holder.visit.getCity());
            holder.dateView.setText(AppUtils.timeAgo(context, holder.visit.getVisitTime(), R.string.before));

            // The online marker is set as the background, not as the image source.
            holder.onlineView.setBackgroundResource(holder.visit.isOnline() ? R.drawable.ic_online_on : R.drawable.ic_online_off);

            holder.picView.setImageResource(R.drawable.profilepic_h);
            if (holder.visit.getPic() != null) {
                imageLoader.display(holder.picView, holder.visit.getPic(), "100x100");
            }

            // Reads holder.visit at click time, so a recycled row reports the visit it shows now;
            // a null listener is skipped.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, holder.visit);
                    }
                }
            });

            // Returning false leaves the long press unconsumed, so the view also treats the touch
            // as a click when it is released and onItemClick runs after onItemLongClick.
            holder.containerView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(listener != null) {
                        listener.onItemLongClick(v, holder.visit);
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setVisits(ArrayList<Visit> visits) {
        this.visits = visits;
    }

    /* RecyclerView.Adapter */

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return visits != null ? visits.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVisit((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    // ViewHolder

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Set on each bind and read by the click callbacks.
         */
        public Visit visit;

        private VisitClickListener listener;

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

        public ViewHolder(Context context, View itemView, VisitClickListener listener) {
            super(itemView);

            ButterKnife.bind(this, itemView);

            this.listener = listener;
            // Clicks on the item view go to onClick below; long presses on the container are
            // handled by the listener set in bindVisit.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports containerView rather than the view that was clicked.
            listener.onItemClick(containerView, visit);
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(containerView, visit);
            return false;
        }
    }

    /**
     * Both methods receive the view and the row's Visit typed as User.
     */
    public static abstract class VisitClickListener {
        public abstract void onItemClick(View v, User visit);
        public abstract void onItemLongClick(View v, User visit);
    }
}
