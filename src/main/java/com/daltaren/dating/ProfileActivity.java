package com.daltaren.dating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.daltaren.dating.adapter.FragmentAdapter;
import com.daltaren.dating.adapter.ImagePagerAdapter;
import com.daltaren.dating.fragment.ProfileInfoFragment;
import com.daltaren.dating.fragment.ProfileInterestsFragment;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.views.MyPagerSlidingTabStrip;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Another user's profile: pictures, an info tab and an interests tab, with like, chat and report.
 * The user travels as extra "user" (User JSON); the tabs first show it as a preview and are
 * rebuilt with the full getProfile response. The result is RESULT_OK once the like state changed.
 */
public class ProfileActivity extends FingerprintLockActivity {

    private static final String TAG = ProfileActivity.class.getSimpleName();

    private User user;
    private boolean isSelf;
    private Bundle arguments = new Bundle();
    private FragmentAdapter pagerAdapter;
    private ImagePagerAdapter pictureAdapter;
    private ImageView buttonLikeImage;

    public static void start(Context context, User user) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("user", user.toString());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showProfile(Context context, User user) {
        start(context, user);
    }

    public static void startForResult(Fragment fragment, User user, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ProfileActivity.class);
        intent.putExtra("user", user.toString());
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!AppUtils.isLoggedIn(this)) {
            finish();
            return;
        }

        user = User.fromJsonString(getIntent().getStringExtra("user"));
        isSelf = user.isCurrentUser(this);
        setTitle(user.getUsername());

        // pictures, the preview picture first until the profile brings all of them
        pictureAdapter = new ImagePagerAdapter(this, getSupportFragmentManager(),
                user.getPic() != null ? new String[]{user.getPic()} : new String[0], "profile");
        pictureAdapter.setClickListener(new ImagePagerAdapter.ImageClickListener() {
            @Override
            public void onClick(View view) {
                openGallery(((ViewPager) findViewById(R.id.picturePager)).getCurrentItem());
            }
        });
        ((ViewPager) findViewById(R.id.picturePager)).setAdapter(pictureAdapter);

        // tabs
        arguments.putBoolean("isSelf", isSelf);
        arguments.putString("preview", user.toString());
        pagerAdapter = new FragmentAdapter(this, getSupportFragmentManager(), new FragmentAdapter.FragmentProvider() {
            @Override
            public Fragment createFragment(int position) {
                return position == 0 ? ProfileInfoFragment.newInstance() : ProfileInterestsFragment.newInstance();
            }
        }, new String[]{getString(R.string.profile), getString(R.string.interests)});
        pagerAdapter.setArguments(arguments);
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        ((MyPagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(viewPager);

        // actions, not offered on one's own profile
        buttonLikeImage = findViewById(R.id.buttonLikeImage);
        findViewById(R.id.actions).setVisibility(isSelf ? View.GONE : View.VISIBLE);
        findViewById(R.id.buttonLike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like();
            }
        });
        findViewById(R.id.buttonChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.start(ProfileActivity.this, user);
            }
        });
        updateLikeButton();

        loadProfile();
    }

    /**
     * Loads the full profile; the tabs are then recreated with it as argument "profile".
     */
    public void loadProfile() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", user.getUserIdAsString());
        new ApiClient(this).sendRequest("getProfile", params, true, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject jsonUser = response.optJSONObject("user");
                if (jsonUser != null) {
                    User loaded = User.fromJson(jsonUser);
                    // keep the like state known from the list when the profile does not carry it
                    if (!jsonUser.has("i_like")) {
                        loaded.setILike(user.getILike());
                        loaded.setLikesMe(user.getLikesMe());
                    }
                    user = loaded;
                    updateLikeButton();
                }

                JSONArray pictures = response.optJSONArray("pictures");
                if (pictures != null && pictures.length() > 0) {
                    String[] files = new String[pictures.length()];
                    for (int i = 0; i < pictures.length(); i++) {
                        files[i] = pictures.optJSONObject(i).optString("file");
                    }
                    pictureAdapter.setUrls(files);
                }

                arguments.putString("profile", response.toString());
                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Object response, Exception e, String errorMessage) {
                Log.e(TAG, "getProfile failed: " + errorMessage);
                AppUtils.showToast(ProfileActivity.this, errorMessage != null ? errorMessage : getString(R.string.apiCallError));
            }
        });
    }

    public void like() {
        user.sendLike(this, user.isILike() ? "NO" : "YES", new User.UserCallback() {
            @Override
            public void onComplete(User u) {
                updateLikeButton();
                setResult(RESULT_OK);
            }
        });
    }

    private void updateLikeButton() {
        buttonLikeImage.setImageResource(user.isILike() ? R.drawable.ic_favorite_red_24dp : R.drawable.ic_favorite_border_white_24dp);
    }

    private void openGallery(int position) {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("pictures", pictureAdapter.getUrls());
        intent.putExtra("initItem", position);
        intent.putExtra("title", user.getUsername());
        intent.putExtra("user", user.toString());
        if (isSelf) {
            intent.putExtra("self", true);
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_profile, menu);
        menu.findItem(R.id.menu_report).setVisible(!isSelf);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_report:
                ReportActivity.start(this, user);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
