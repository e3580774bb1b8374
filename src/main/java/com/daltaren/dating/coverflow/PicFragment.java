package com.daltaren.dating.coverflow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;

import uk.co.senab.photoview.PhotoView;

public class PicFragment extends Fragment {

    /**
     * Values go into the arguments Bundle so that they are restored when the system recreates the
     * fragment. The pager passes 1.0 or 0.7 as scale.
     */
    public static Fragment newInstance(Context context, int position, String pic, boolean isAttachment, float scale) {
        Bundle args = new Bundle();
        args.putInt("pos", position);
        args.putFloat("scale", scale);
        args.putString("pic", pic);
        args.putBoolean("isAttachment", isAttachment);

        return Fragment.instantiate(context, PicFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate a new layout from our resources
        LinearLayout view = null;
        // With no container there is nothing to attach to, so this returns null and no view is
        // created.
        if (container != null) {
            view = (LinearLayout) inflater.inflate(R.layout.item_gallery_pic,
                    container, false);

            String pic = getArguments().getString("pic");

            final PhotoView photoView = view.findViewById(R.id.pic);
            ImageLoader imageLoader = ImageLoader.getInstance(container.getContext());
            // For attachments given as an id, pic is built into a fixed "_xl.jpg" URL. Otherwise
            // pic is passed to the loader unchanged.
            if(getArguments().getBoolean("isAttachment") && !pic.startsWith("http") && !pic.startsWith("file")) {
                imageLoader.display(photoView, "https://img.example/attachment/"+pic+"_xl.jpg", "xl");
            } else {
                imageLoader.display(photoView, pic, "xl");
            }
            ((PicLinearLayout) view.findViewById(R.id.root)).setScaleBoth(getArguments().getFloat("scale"));

        }

        return view;
    }

}
