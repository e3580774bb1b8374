/*
 * Pages full-screen through the picture strings passed in the "pictures" extra, starting at
 * "initItem". The subtitle shows a 1-based "picture n of total". The "self" and "attachment"
 * extras act as flags by their presence alone, and together with login state they decide whether
 * the report menu item appears. The "user" extra, parsed from JSON, is the person passed to
 * ReportActivity.
 */
package com.daltaren.dating;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.daltaren.dating.ads.AdHelper;
import com.daltaren.dating.coverflow.PicPagerAdapter;
import com.daltaren.dating.coverflow.PicPagerAdapter.PageListener;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.views.MyViewPager;

public class GalleryActivity extends FingerprintLockActivity implements ViewSwitcher.ViewFactory {


    private static final String TAG = GalleryActivity.class.getSimpleName();
    private Context context;
    private String title;
    private User user;
    private boolean isSelf;
    private boolean isAttachment;
    private String[] pictures;


    /**
     * Supplies each view for a ViewSwitcher: a black-backed ImageView scaled to fit inside the
     * full frame.
     */
    @Override
    public View makeView() {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return imageView;
    }

    /**
     * Takes a 1-based position. Example: 0-based item 2 of 5 pictures is passed as 3 and reads
     * "picture 3 of 5".
     */
    public void updateSubtitle(int position) {
        getSupportActionBar().setSubtitle(getString(R.string.picture) + " " + position + " " + getString(R.string.of) + " " + pictures.length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_gallery);

        context = this;

        // Only the presence of these extras is checked, not their values.
        isSelf = getIntent().hasExtra("self");
        isAttachment = getIntent().hasExtra("attachment");
        if (getIntent().hasExtra("user")) {
            user = User.fromJsonString(getIntent().getStringExtra("user"));
        }
        title = getIntent().getStringExtra("title");
        pictures = getIntent().getStringArrayExtra("pictures");

        int initItem = 0;
        if (getIntent().hasExtra("initItem")) {
            initItem = getIntent().getIntExtra("initItem", 0);
        }

        if (title != null) {
            setTitle(title);
        }

        // Without pictures, or with an empty array, no pager is set up, but the title and banner
        // still are.
        if (pictures != null && pictures.length > 0) {
            Log.i(TAG, "get " + pictures.length + " pictures");

            MyViewPager galleryViewPager = findViewById(R.id.galleryViewPager);


            // The adapter also listens for page changes on the pager it is given.
            PicPagerAdapter pagerAdapter = new PicPagerAdapter(context, galleryViewPager, pictures, initItem, isAttachment, getSupportFragmentManager());
            galleryViewPager.setAdapter(pagerAdapter);
            galleryViewPager.addOnPageChangeListener(pagerAdapter);
            galleryViewPager.setOffscreenPageLimit(2);
            galleryViewPager.setPageMargin(0);
            galleryViewPager.setCurrentItem(initItem);
            // Converts the 0-based start item to the 1-based count shown in the subtitle.
            updateSubtitle(initItem + 1);


            //listen page switches
            pagerAdapter.setListener(new PageListener() {

                @Override
                public void onPicSelected(int position) {
                    updateSubtitle(position + 1);
                }

                @Override
                public void onPicClick(int position) {
                }
            });

        }


        AdHelper.createBanner(this, findViewById(R.id.adContent), "YOUR_GALLERY_BANNER_AD_UNIT_ID");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_gallery, menu);

        // The report item is hidden for one's own pictures, for chat attachments and for
        // logged-out users.
        if (isSelf || isAttachment || !AppUtils.isLoggedIn(context)) {
            menu.findItem(R.id.menu_report).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_report:
                // Without a "user" extra there is no one to report, so the item does nothing.
                if (user != null) {
                    ReportActivity.start(this, user);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {


        super.onDestroy();
    }
}
