/*
 * Feeds a ViewPager one PicFragment per picture and uses the pager's scroll callbacks to make a
 * coverflow effect: the centered page is drawn at full size and its neighbours at 0.7. getItem
 * chooses each fragment's starting scale. onPageScrolled finds the live fragments by the tag
 * FragmentPagerAdapter gives them and blends the scales of the current and next page. Taps and
 * page selections go to an optional PageListener. The scroll callbacks only run if the adapter is
 * also added to the pager as its OnPageChangeListener.
 */
package com.daltaren.dating.coverflow;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.daltaren.dating.R;

public class PicPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private static final String TAG = PicPagerAdapter.class.getSimpleName();

    private ViewPager viewPager;
    private FragmentManager fragmentManager;
    private PicLinearLayout currentLayout = null;
    private PicLinearLayout nextLayout = null;
    private String[] pics;
    private boolean isAttachment;
    private Context context;
    private float currentScale;
    private PageListener listener;

    private int picCount = 1;
    private int initialPos = 0;


    public PicPagerAdapter(Context context, ViewPager viewPager, String[] pics, int initialPos, boolean isAttachment, FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        this.viewPager = viewPager;
        this.context = context;
        this.pics = pics;
        this.isAttachment = isAttachment;
        this.picCount = pics.length;
        this.initialPos = initialPos;
        Log.d(TAG, "pic length: " + picCount);
    }

    /**
     * Returns null when the fragment has not been created yet or has no view; the
     * NullPointerException is caught for this case. A click listener is attached again on every
     * call.
     */
    private PicLinearLayout getLayoutForPosition(final int position) {
        PicLinearLayout layout = null;
        Fragment fragment = null;
        try {
            fragment = fragmentManager.findFragmentByTag(tagFor(position));
            layout = fragment.getView().findViewById(R.id.root);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onPicClick(position);
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
            layout = null;
        }

        return layout;
    }

    // Tag under which FragmentPagerAdapter stores the fragment of a position
    private String tagFor(int position) {
        return "android:switcher:" + viewPager.getId() + ":" + position;
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks receive the pager position.
     */
    public static abstract class PageListener {

        public abstract void onPicClick(int position);

        public abstract void onPicSelected(int position);

    }


    @Override
    public int getCount() {
        return picCount;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem only runs when a fragment is first created, so only the initial page starts at
        // full size.
        if (position == initialPos) {
            currentScale = 1.0f;
        } else {
            currentScale = 0.7f;
        }
        // The pager only asks for positions below getCount, which is picCount, so index is always
        // equal to position.
        int index = position % picCount;

        return PicFragment.newInstance(context, index, pics[index], isAttachment, currentScale);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The check position < picCount - 1 makes sure a next page exists. With an offset of 0.5,
        // the current page gets 1 - 0.15 = 0.85 and the next page gets 0.7 + 0.15 = 0.85. With an
        // offset of 1, they get 0.7 and 1.0.
        if (positionOffset >= 0f && positionOffset <= 1f && position < picCount - 1) {
            currentLayout = getLayoutForPosition(position);
            nextLayout = getLayoutForPosition(position + 1);

            if (currentLayout != null) {
                currentLayout.setScaleBoth(1 - 0.3f * positionOffset);
            }
            if (nextLayout != null) {
                nextLayout.setScaleBoth(0.7f + 0.3f * positionOffset);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

        Log.d(TAG, "selected: " + position);
        if (listener != null) listener.onPicSelected(position);
    }

}
