package com.daltaren.dating;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.util.AppUtils;

/**
 * Shows how far away another user is: the user's picture, the distance, and the place on a map.
 * Extras: "file" (picture), "lat" and "lon" (strings), "distance" (km).
 */
public class MapDistanceActivity extends FingerprintLockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_distance);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final String lat = getIntent().getStringExtra("lat");
        final String lon = getIntent().getStringExtra("lon");
        final int distance = getIntent().getIntExtra("distance", 0);

        ImageView picture = findViewById(R.id.image);
        picture.setImageResource(R.drawable.profilepic_h);
        if (getIntent().getStringExtra("file") != null) {
            ImageLoader.getInstance(this).display(picture, getIntent().getStringExtra("file"), "100x100");
        }

        ((TextView) findViewById(R.id.distance)).setText(getString(R.string.distanceAway, AppUtils.formatDistance(this, distance)));

        findViewById(R.id.showMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon)));
                } catch (ActivityNotFoundException e) {
                    AppUtils.showToast(MapDistanceActivity.this, getString(R.string.noMapApp));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
