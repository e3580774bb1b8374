/*
 * Shows conversation contacts in a RecyclerView and supports a delayed, undoable removal.
 * startUndo marks a contact as pending, redraws its row as a red undo bar and posts a task to the
 * Handler that removes the row after 6 seconds and calls Contact.removeContact. The undo button
 * cancels that task and restores the normal row. contacts, pendingUndo and pendingRunnables are
 * shared by these steps and by bindContact, which picks the row's look from pendingUndo. None of
 * them is locked, so calls belong on the thread whose Looper the Handler uses.
 */
package com.daltaren.dating.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.Contact;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactListAdapter extends RecyclerView.Adapter {

    private final static String TAG = ContactListAdapter.class.getSimpleName();

    private ArrayList<Contact> contacts = new ArrayList<>();

    /**
     * Contacts that currently show the undo bar. contains and remove go through Contact.equals,
     * and pendingRunnables goes through equals and hashCode.
     */
    private ArrayList<Contact> pendingUndo = new ArrayList<>();

    private boolean enabled = true;

    /**
     * Bound to the Looper of the thread that constructs the adapter; it runs the delayed removals.
     */
    private Handler handler = new Handler();

    /**
     * Maps each pending contact to its scheduled removal task so that undo can cancel it.
     */
    private HashMap<Contact, Runnable> pendingRunnables = new HashMap<>();

    private ImageLoader imageLoader;

    private Context context;

    private OnContactClickListener listener;

    public ContactListAdapter(Context context, OnContactClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.imageLoader = ImageLoader.getInstance(context);
    }

    /**
     * Every row uses row_contact_undo, which holds both the normal contact view and the undo bar;
     * viewType is not used.
     */
    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_undo, parent, false);
        return new ViewHolder(v, listener);
    }

    @Nullable
    public Contact getContact(int position) {
        // Returns null for an index at or past the end; position must not be negative.
        return position < contacts.size() ? contacts.get(position) : null;
    }

    /**
     * Resets every part of the row because a recycled holder keeps the previous contact's state.
     * An exception, such as a null value from the contact, is printed and leaves the rest of the
     * row unbound.
     */
    public void bindContact(final ViewHolder holder, int position) {
        try {
            holder.contact = contacts.get(position);

            holder.usernameView.setText(holder.contact.getUsername());
            if (holder.contact.getMessage() != null && !holder.contact.getMessage().isEmpty()) {
                holder.messageView.setText(holder.contact.getMessage());
            } else {
                holder.messageView.setText(context.getString(R.string.picture));
            }

            // Unread rows get a count badge and a bold name and text. Read rows reset both
            // typefaces so that a recycled row does not stay bold.
            if (holder.contact.getUnreadCount() > 0) {
                holder.unreadView.setText(String.valueOf(holder.contact.getUnreadCount()));
                holder.unreadView.setVisibility(View.VISIBLE);

                holder.usernameView.setTypeface(null, Typeface.BOLD);
                holder.messageView.setTypeface(null, Typeface.BOLD);
            } else {
                holder.unreadView.setVisibility(View.INVISIBLE);

                holder.usernameView.setTypeface(null, Typeface.NORMAL);
                holder.messageView.setTypeface(null, Typeface.NORMAL);
            }

            holder.dateView.setText(AppUtils.timeAgo(context, holder.contact.getLastMessageTime(), R.string.before));

            holder.onlineView.setImageResource(holder.contact.isOnline() ? R.drawable.ic_online_on : R.drawable.ic_online_off);

            // The placeholder comes first, and the loader replaces it only when the contact has a
            // picture.
            holder.picView.setImageResource(R.drawable.profilepic_h);

            // isRequest chooses both this border colour and the undo bar text set just below
            // (declined for a request, deleted otherwise).
            holder.picView.setBorderColor(holder.contact.isRequest() ? context.getResources().getColor(R.color.colPink) : context.getResources().getColor(R.color.white));

            if (holder.contact.getPic() != null) {
                imageLoader.display(holder.picView, holder.contact.getPic(), "100x100");
            }

            // undo
            holder.actionText.setText(holder.contact.isRequest() ? R.string.declined : R.string.deleted);

            // Pending rows hide the contact content and show the undo bar on red. The else branch
            // reverses all three changes and removes the button listener, so a recycled holder
            // never keeps an old undo action.
            if (pendingUndo.contains(holder.contact)) {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.colRed));
                holder.contactView.setVisibility(View.INVISIBLE);
                holder.undoView.setVisibility(View.VISIBLE);
                holder.undoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The task is looked up by holder.contact when the button is clicked,
                        // which is the contact this holder shows at that moment. Removing the
                        // callback before it runs is what keeps the contact.
                        Runnable pendingRemovalRunnable = pendingRunnables.get(holder.contact);
                        pendingRunnables.remove(holder.contact);
                        if (pendingRemovalRunnable != null)
                            handler.removeCallbacks(pendingRemovalRunnable);
                        pendingUndo.remove(holder.contact);
                        // Redraws the row at the contact's current index, which may have shifted
                        // since the row was bound.
                        notifyItemChanged(contacts.indexOf(holder.contact));
                    }
                });
            } else {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.col));
                holder.contactView.setVisibility(View.VISIBLE);
                holder.undoView.setVisibility(View.INVISIBLE);
                holder.undoButton.setOnClickListener(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the list reference without copying it and without notifying the RecyclerView; the
     * caller triggers the redraw.
     */
    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Does nothing for a contact that is already pending, so repeated calls never schedule two
     * removals. Example: startUndo(2) at t=0 shows the undo bar on row 2, and if undo is not
     * tapped, at t=6 s the task removes the contact at whatever index it has by then.
     */
    public void startUndo(int position) {
        try {
            final Contact contact = contacts.get(position);

            if (!pendingUndo.contains(contact)) {
                pendingUndo.add(contact);
                notifyItemChanged(position);

                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The index is looked up when the task runs because earlier rows may have
                        // been removed during the 6 s wait. A reload in that time replaces the
                        // list, so the contact is then removed without its row.
                        int index = contacts.indexOf(contact);
                        if (index < 0) {
                            pendingUndo.remove(contact);
                            contact.removeContact(context);
                        } else {
                            removeContact(index);
                        }
                    }
                };
                handler.postDelayed(pendingRemovalRunnable, 6000);
                // Posting and registering both happen on the Handler's thread, so the task cannot
                // run before it is in the map.
                pendingRunnables.put(contact, pendingRemovalRunnable);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the row at position, clears its pending mark and then passes the contact to
     * Contact.removeContact. An index at or past the end is ignored.
     */
    public void removeContact(int position) {
        try {
            if(position < contacts.size()) {
                Contact contact = contacts.get(position);
                if (pendingUndo.contains(contact)) {
                    pendingUndo.remove(contact);
                }
                if (contacts.contains(contact)) {
                    contacts.remove(position);
                    notifyItemRemoved(position);

                    contact.removeContact(context);
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports whether the row at position shows the undo bar; an index at or past the end gives
     * false.
     */
    public boolean isPendingRemoval(int position) {
        try {
            if (position < contacts.size()) {
                Contact contact = contacts.get(position);
                return pendingUndo.contains(contact);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /* RecyclerView.Adapter */

    @Override
    public int getItemCount() {
        // A null list, which setContacts(null) allows, counts as empty.
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates this adapter's ViewHolder.
        bindContact((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    // ViewHolder

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set on every bind; the undo button and the click listener read it to find the row's
         * contact.
         */
        public Contact contact;

        private OnContactClickListener listener;

        @BindView(R.id.contact_view)
        View contactView;

        @BindView(R.id.username)
        TextView usernameView;

        @BindView(R.id.unread)
        TextView unreadView;

        @BindView(R.id.text)
        TextView messageView;

        @BindView(R.id.date)
        TextView dateView;

        @BindView(R.id.image)
        RoundedImageView picView;

        @BindView(R.id.online)
        ImageView onlineView;

        @BindView(R.id.undoView)
        View undoView;

        @BindView(R.id.undo_button)
        Button undoButton;

        @BindView(R.id.action)
        TextView actionText;

        public ViewHolder(View itemView, OnContactClickListener listener) {
            super(itemView);

            // Fills the @BindView fields from itemView; they are null before this call.
            ButterKnife.bind(this, itemView);

            this.listener = listener;
            // The whole row is clickable and passes the holder, not just its position, to the
            // listener.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onContactClick(v, this);
        }
    }

    /**
     * Receives the clicked row view and its holder, whose contact field gives the contact.
     */
    public static abstract class OnContactClickListener {
        public abstract void onContactClick(View v, ViewHolder holder);
    }
}
