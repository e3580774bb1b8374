/*
 * Feeds an AdapterView such as a ListView from a JSONArray of blocked users, one row per array
 * element. getView reuses a LinearLayout convert view or inflates row_blocked_contacts, then
 * bindBlockedContact fills in the username, the formatted block time and a gender placeholder
 * picture, and asks the shared ImageLoader for the real picture. Each row's button reports that
 * row's user id to the UnblockListener given through setListener. The adapter itself never changes
 * the array.
 */
package com.daltaren.dating.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.util.DateFormatter;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedContactsAdapter extends BaseAdapter {

    private final static String TAG = BlockedContactsAdapter.class.getSimpleName();

    /**
     * Rows in display order; position n shows the JSONObject at index n.
     */
    private JSONArray blockedContacts;

    private ImageLoader imageLoader;

    private LayoutInflater inflater;

    private Context context;

    /**
     * Null until setListener is called; button taps are ignored while it is null.
     */
    private UnblockListener listener;

    /**
     * Keeps the caller's array without copying it; contacts must not be null because its length is
     * logged here.
     */
    public BlockedContactsAdapter(Context context, JSONArray contacts) {
        this.blockedContacts = contacts;
        this.context = context;
        this.imageLoader = ImageLoader.getInstance(this.context);
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.i(TAG, contacts.length() + " Items");
    }

    /**
     * Fills one row view from a contact object. Any exception, such as a missing view, a null
     * contact or a user_id that is not an integer, is printed and stops binding, so the steps
     * after the failing one leave what the recycled view showed before.
     */
    public void bindBlockedContact(View v, JSONObject contact) {
        try {
            final TextView usernameView = v.findViewById(R.id.username);
            final TextView dateView = v.findViewById(R.id.date);
            final ImageView picView = v.findViewById(R.id.image);
            final Button button = v.findViewById(R.id.button);
            // optString gives an empty string for a missing key, and Integer.valueOf rejects that
            // with NumberFormatException, which the outer catch handles.
            final int userId = Integer.valueOf(contact.optString("user_id"));
            // Any gender other than exactly MALE, including a missing one, gets the female
            // placeholder.
            boolean male = contact.optString("gender").equals("MALE");
            final String pic = contact.optString("profil_pic");

            usernameView.setText(contact.optString("username"));
            // insert_time is parsed with the dateTime pattern and shown in the mediumDateTime
            // pattern. A parse failure leaves the date empty and binds the rest of the row.
            try {
                dateView.setText(DateFormatter.mediumDateTime.format(DateFormatter.dateTime.parse(contact.optString("insert_time"))));
            } catch (ParseException e) {
                dateView.setText(null);
            }

            // The placeholder is set on every bind, so a contact without a picture does not keep
            // the photo that a recycled row showed.
            picView.setImageResource(male ? R.drawable.pic_m_l : R.drawable.pic_f_l);
            // optString returns the text "null" for a JSON null, so comparing with "null" is what
            // filters out a null picture.
            if (pic != null && !pic.equals("null")) {
                imageLoader.display(picView, pic, "100x100");
            }

            // userId is captured on each bind, so a recycled row's button reports the contact the
            // row shows now.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onUnblock(userId);
                    }
                }
            });
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setListener(UnblockListener listener) {
        this.listener = listener;
    }

    /* BaseAdapter */

    @Override
    public int getCount() {
        return blockedContacts.length();
    }

    /**
     * Returns the JSONObject at position, or null when the array is null or getJSONObject throws
     * JSONException; getView casts this result without checking it.
     */
    @Override
    public Object getItem(int position) {
        Object contact = null;

        if(blockedContacts != null) {
            try {
                contact = blockedContacts.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return contact;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id follows the index and not the contact.
        return blockedContacts != null ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // Only a LinearLayout convert view is reused; a view of any other type gets a newly
        // inflated row.
        if(convertView != null && convertView instanceof LinearLayout) {
            view = convertView;
        } else {
            view = inflater.inflate(R.layout.row_blocked_contacts, parent, false);
        }

        bindBlockedContact(view, (JSONObject) getItem(position));

        return view;
    }

    @Override
    public boolean isEmpty() {
        // True for a null or empty array, which lets the AdapterView show its empty view.
        return blockedContacts == null || blockedContacts.length() == 0;
    }

    // Listener

    public static abstract class UnblockListener {
        /**
         * Receives the user_id of the row whose button was tapped.
         */
        public abstract void onUnblock(int userId);
    }
}
