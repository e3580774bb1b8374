package com.daltaren.dating.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.daltaren.dating.OffencesSpecificationActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.model.Picture;

import java.util.ArrayList;

/**
 * Grid of a user's pictures, each with a check box. At most maxSelected pictures can be checked;
 * every change hands the checked pictures, in grid order, to the callback.
 */
public class PicturesAdapter extends ArrayAdapter<Picture> {

    private final int layoutRes;
    private final ArrayList<Picture> pictures;
    private final ArrayList<Picture> selected = new ArrayList<>();
    private final OffencesSpecificationActivity.ResultCallback callback;
    private final int maxSelected;

    public PicturesAdapter(Context context, int layoutRes, ArrayList<Picture> pictures,
                           OffencesSpecificationActivity.ResultCallback callback, int maxSelected) {
        super(context, layoutRes, pictures);
        this.layoutRes = layoutRes;
        this.pictures = pictures;
        this.callback = callback;
        this.maxSelected = maxSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        final Picture picture = getItem(position);

        ImageView image = row.findViewById(R.id.image);
        final CheckBox check = row.findViewById(R.id.check);

        ImageLoader.getInstance(getContext()).display(image, picture.getFile(), "l");

        check.setChecked(selected.contains(picture));
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(picture, check);
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check.setChecked(!check.isChecked());
                toggle(picture, check);
            }
        });
        return row;
    }

    /**
     * A check beyond maxSelected is undone.
     */
    private void toggle(Picture picture, CheckBox check) {
        if (check.isChecked()) {
            if (selected.size() >= maxSelected) {
                check.setChecked(false);
                return;
            }
            selected.add(picture);
        } else {
            selected.remove(picture);
        }

        ArrayList<Picture> result = new ArrayList<>();
        for (Picture p : pictures) {
            if (selected.contains(p)) {
                result.add(p);
            }
        }
        callback.onResult(result);
    }
}
