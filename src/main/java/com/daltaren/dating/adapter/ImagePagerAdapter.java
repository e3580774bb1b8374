/*
 * Pages one image per URL in a ViewPager, using each page's root view itself as the page key. In
 * "gallery" mode a page is inflated from item_gallery_pic; any other mode builds a bare ImageView
 * with a placeholder that forwards taps to the ImageClickListener. Images load at "l" size below
 * extra-high density and "xl" otherwise. showPermissionDialog is a static helper apart from the
 * paging.
 */
package com.daltaren.dating.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daltaren.dating.R;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.util.AppUtils;

public class ImagePagerAdapter extends PagerAdapter {

    private static final String TAG = ImagePagerAdapter.class.getSimpleName();

    private ImageLoader imageLoader;
    private Context context;
    private String[] urls;
    private LayoutInflater inflater;
    private ImageClickListener clickListener;
    private String mode;
    /**
     * Read once in the constructor, so the size chosen per page follows the density at
     * construction time.
     */
    private DisplayMetrics displayMetrics;

    public static abstract class ImageClickListener {
        public abstract void onClick(View view);
    }

    public ImagePagerAdapter(Context context, FragmentManager manager, String[] urls, String mode) {
        this.context = context;
        this.urls = urls;
        this.imageLoader = ImageLoader.getInstance(context);
        this.mode = mode;
        this.inflater = LayoutInflater.from(context);
        displayMetrics = AppUtils.getDisplayMetrics(context);
    }

    /**
     * Outside taps do not dismiss this dialog; the positive button runs the caller's listener and
     * the negative one only dismisses.
     */
    public static void showPermissionDialog(Context context, int messageResId, DialogInterface.OnClickListener positiveListener, int positiveResId, int negativeResId) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.permissionDenied);
        dialog.setMessage(context.getString(messageResId));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(positiveResId), positiveListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(negativeResId), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void setClickListener(ImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Notifies so getCount reflects the new array length.
     */
    public void setUrls(String[] urls) {
        this.urls = urls;
        notifyDataSetChanged();
    }

    public String[] getUrls() {
        return urls;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return urls.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d(TAG, "instantiateItem " + position);
        View view;
        ImageView imageView;
        String url = urls[position];
        // mode must be non-null, since equals is called on it.
        if (mode.equals("gallery")) {
            view = inflater.inflate(R.layout.item_gallery_pic, container, false);
            imageView = view.findViewById(R.id.pic);
        } else {
            imageView = new ImageView(context);
            view = imageView;
            // Layout parameters are in pixels, so the page is 300 by 300 px at any density.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
            imageView.setImageResource(R.drawable.profilepic_h);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Read at tap time, so setClickListener may be called after pages exist.
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
        }

        // At densityDpi 240, below DENSITY_XHIGH (320), "l" loads; at 320 or above, "xl" does.
        imageLoader.display(imageView, url, displayMetrics.densityDpi < DisplayMetrics.DENSITY_XHIGH ? "l" : "xl");
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity matches it here, and
        // destroyItem removes that same view.
        return view == object;
    }

}
