/*
 * Reuses a recycled row when given one, finding its icon and label views once and keeping them in
 * the view's tag; the row at a position shows icons[position] beside labels.get(position).
 */
package com.daltaren.dating.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltaren.dating.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an icon and a label per row.
 * <p/>
 * The layout must define an image view (R.id.image) and a text view (R.id.label).
 */
public class IconLabelAdapter extends ArrayAdapter<String> {

    private List<String> labels;
    private int[] icons;
    private int layoutResource;
    private LayoutInflater inflater;

    public IconLabelAdapter(Context context, int layoutResource, ArrayList<String> labels, int[] icons) {
        super(context, layoutResource, labels);
        this.layoutResource = layoutResource;
        this.icons = icons;
        this.labels = labels;
        this.inflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconLabelViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied.
            convertView = inflater.inflate(layoutResource, null);
            holder = new IconLabelViewHolder();
            holder.icon = convertView.findViewById(R.id.image);
            holder.label = convertView.findViewById(R.id.label);
            convertView.setTag(holder);
        } else {
            holder = (IconLabelViewHolder) convertView.getTag();
        }

        // icons needs an entry for every label position, or this throws
        // ArrayIndexOutOfBoundsException.
        holder.icon.setImageResource(icons[position]);
        holder.label.setText(labels.get(position));
        return convertView;
    }

    /**
     * Kept in the row's tag so a recycled row skips the findViewById lookups.
     */
    static class IconLabelViewHolder {
        ImageView icon;
        TextView label;
    }

}
