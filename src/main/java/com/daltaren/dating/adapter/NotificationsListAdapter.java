/*
 * Feeds a RecyclerView with Conversation entries shown as notification rows. Each row gets an
 * HTML-formatted message and an icon chosen by the entry's type, a relative time, a profile
 * picture and a background that tells read from unread. Rows are inflated from row_notifications
 * and bound by position from the list handed in through setItems. Taps are passed to the
 * ItemClickListener given at construction, together with that row's Conversation.
 */
package com.daltaren.dating.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import butterknife.ButterKnife;

import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.Conversation;
import com.daltaren.dating.util.AppUtils;

import java.util.ArrayList;

public class NotificationsListAdapter extends RecyclerView.Adapter<NotificationsListAdapter.ViewHolder> {

    private Context context;
    private ItemClickListener listener;
    private ImageLoader imageLoader;

    /**
     * Starts empty, and setItems may replace it with another list or with null.
     */
    private ArrayList<Conversation> items = new ArrayList<>();


    public NotificationsListAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.imageLoader = ImageLoader.getInstance(context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    public void setItems(ArrayList<Conversation> items) {
        this.items = items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView infoView;
        TextView dateView;
        ImageView iconView;
        ImageView picView;
        View containerView;

        private ItemClickListener listener;
        public Conversation item;

        public ViewHolder(Context context, View itemView, ItemClickListener itemListener) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.listener = itemListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports containerView rather than the clicked itemView, along with the Conversation
            // last bound to this holder.
            listener.onItemClick(containerView, item);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_notifications, viewGroup, false);
        return new ViewHolder(context, row, listener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // The holder keeps the bound item, so both click handlers report the entry currently
            // shown even after the holder is recycled for another position.
            holder.item = items.get(position);

            String info = "";
            int iconId = R.drawable.ic_stat_notify_default;
            // The name is wrapped in bold tags before it goes into the string resource, so
            // Html.fromHtml below shows it in bold. A type outside the four cases leaves the text
            // empty and keeps the default icon.
            String userName = "<b>" + holder.item.getUserName() + "</b>";
            switch (holder.item.getType()) {
                case LIKE:
                    info = context.getString(R.string.matchPushLike, userName);
                    iconId = R.drawable.ic_favorite_border_white_24dp;
                    break;
                case MATCH:
                    info = context.getString(R.string.matchPushHit, userName);
                    iconId = R.drawable.ic_favorite_red_24dp;
                    break;
                case VISIT:
                    info = context.getString(R.string.visitedYourProfil, userName);
                    iconId = R.drawable.menu_visits;
                    break;
                case NEW_SUGGEST:
                    info = context.getString(R.string.newSuggestPush, userName);
                    iconId = R.drawable.menu_search;
                    break;
            }

            // From API 24 the fromHtml overload that takes flags is used; older versions have only
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.infoView.setText(Html.fromHtml(info , Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.infoView.setText(Html.fromHtml(info));
            }
            holder.iconView.setImageResource(iconId);
            holder.dateView.setText(AppUtils.timeAgo(context, holder.item.getDate(), R.string.before));

            // The placeholder is set first, so a recycled row does not keep the previous entry's
            // picture, and rows without a URL show the placeholder.
            holder.picView.setImageResource(R.drawable.profilepic_h);
            if (holder.item.getImageUrl() != null) {
                imageLoader.display(holder.picView, holder.item.getImageUrl(), "100x100");
            }

            // unread notifications are highlighted
            holder.containerView.setBackgroundColor(holder.item.isRead() ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.colA50));

            // Clicks on the container go through this listener, which checks for a null listener
            // and passes the clicked view.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, holder.item);
                    }
                }
            });

        } catch (Exception ex) {
            // Any failure while binding is only logged, which can leave the row partly filled.
            ex.printStackTrace();
        }
    }

    /**
     * Callback for row taps. The view argument is the row's container.
     */
    public static abstract class ItemClickListener {
        public abstract void onItemClick(View view, Conversation item);
    }
}
