package com.daltaren.dating;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import co.mobiwise.materialintro.animation.MaterialIntroListener;

import com.daltaren.dating.adapter.IconLabelAdapter;
import com.daltaren.dating.fragment.InitializeFragment;
import com.daltaren.dating.fragment.PermissionFragment;
import com.daltaren.dating.fragment.PrivacyConsentFragment;
import com.daltaren.dating.fragment.SearchFragment;
import com.daltaren.dating.fragment.WarningFragment;
import com.daltaren.dating.gcm.GcmRegistrar;
import com.daltaren.dating.intro.IntroHelper;
import com.daltaren.dating.intro.IntroManager;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DataSync;
import com.daltaren.dating.util.Preferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The dashboard every login lands on. It first syncs the contacts behind a progress screen (or
 * shows a warning with retry when offline), then asks for the ad consent and the notification
 * permission where still open, and finally shows the search results. The left drawer opens the
 * program's other screens.
 */
public class MainActivity extends CoreMainActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    public static final int RESULT_CLOSE_APP = RESULT_EXIT;

    private static final int REQUEST_GLOBAL_SEARCH = 300;

    /**
     * Screens of the left drawer, in the order of its rows.
     */
    private static final Class<?>[] MENU_SCREENS = {
            FacesActivity.class,
            LikesActivity.class,
            VisitsActivity.class,
            NotificationsActivity.class,
            MyProfileActivity.class,
            PicturesActivity.class,
            CreateVideoActivity.class,
            VerificationActivity.class,
            GlobalSearchSettingsActivity.class,
            PreferencesActivity.class,
            FeedbackActivity.class
    };

    private static final int[] MENU_ICONS = {
            R.drawable.ic_thumb_up_white_24dp,
            R.drawable.ic_favorite_border_white_24dp,
            R.drawable.menu_visits,
            R.drawable.ic_mail_open_b3ffffff_24dp,
            R.drawable.ic_person_white_24dp,
            R.drawable.ic_menu_white_24dp,
            R.drawable.ic_action_playback_play,
            R.drawable.ic_verified,
            R.drawable.menu_search,
            R.drawable.ic_menu_white_24dp,
            R.drawable.ic_chat_white_24dp
    };

    private ListView leftDrawerList;
    private IntroManager introManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AppUtils.isLoggedIn(this)) {
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        introManager = IntroManager.getInstance(this);

        setupDrawers();

        // left drawer menu
        leftDrawerList = findViewById(R.id.left_drawer_menu);
        leftDrawerList.setAdapter(new IconLabelAdapter(this, R.layout.row_drawer_item,
                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.mainMenu))), MENU_ICONS));
        leftDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMenuItem(position);
            }
        });

        // push messages: registers the device's push token with the server (once per app version)
        GcmRegistrar.create(this).register();

        if (savedInstanceState == null) {
            initialize();
        }
    }

    public ViewGroup getLeftDrawerList() {
        return leftDrawerList;
    }

    /**
     * Opens the screen of the left drawer's row at index.
     */
    public void openMenuItem(int index) {
        drawerLayout.closeDrawers();
        Intent intent = new Intent(this, MENU_SCREENS[index]);
        if (MENU_SCREENS[index] == GlobalSearchSettingsActivity.class) {
            startActivityForResult(intent, REQUEST_GLOBAL_SEARCH);
        } else {
            startActivity(intent);
        }
    }

    @Override
    protected void onDrawerShown(View drawerView) {
        if (drawerView.getId() == R.id.left_drawer) {
            introManager.showIntroIfNeeded(0, "menu_faces", "menu_faces", R.string.intro_menu_faces, R.drawable.ic_thumb_up_white_24dp, true);
        }
    }

    /**
     * Syncs the contacts behind the progress screen, then goes on with refreshContent. Offline,
     * a warning offers to try again.
     */
    private void initialize() {
        if (!AppUtils.isNetworkAvailable(this)) {
            WarningFragment warningFragment = new WarningFragment();
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.offline));
            warningFragment.setArguments(args);
            warningFragment.setOnRetryListener(new WarningFragment.OnRetryListener() {
                @Override
                public void onRetry() {
                    initialize();
                }
            });
            showContent(warningFragment, WarningFragment.TAG);
            return;
        }

        final InitializeFragment initializeFragment = new InitializeFragment();
        initializeFragment.setProgress(10, getString(R.string.initializing), getString(R.string.initializingContacts));
        showContent(initializeFragment, InitializeFragment.TAG);

        DataSync.syncContacts(this, ChatDatabaseHelper.getInstance(this), new Runnable() {
            @Override
            public void run() {
                initializeFragment.setProgress(100, getString(R.string.initializing), "");
                refreshContent();
            }
        });
    }

    /**
     * Shows what comes next: the ad consent while not given, the notification permission while it
     * can be asked for, otherwise the search.
     */
    public void refreshContent() {
        if (isFinishing()) {
            return;
        }
        if (!Preferences.getPreferences(this).contains("ads_personalized_disabled")) {
            showContent(new PrivacyConsentFragment(), PrivacyConsentFragment.class.getSimpleName());
        } else if (PermissionFragment.canRequestNotificationPermission(this)) {
            showContent(new PermissionFragment(), PermissionFragment.class.getSimpleName());
        } else {
            continueAfterPermission();
        }
    }

    /**
     * The notification permission was answered (or put off): show the search.
     */
    public void continueAfterPermission() {
        if (isFinishing()) {
            return;
        }
        if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchFragment)) {
            showContent(new SearchFragment(), SearchFragment.TAG);
        }

        // first start: point at the menu once the action bar is laid out
        if (IntroHelper.shouldShow(this, "main_menu")) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup actionBar = IntroManager.findActionBar(MainActivity.this);
                    if (actionBar != null) {
                        introManager.showMainMenu(actionBar, new MaterialIntroListener() {
                            @Override
                            public void onUserClicked(String materialIntroViewId) {
                                drawerLayout.openDrawer(GravityCompat.START);
                            }
                        });
                    }
                }
            });
        }
    }

    private void showContent(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GLOBAL_SEARCH && resultCode == RESULT_OK) {
            // the search reloads from the server with the new global settings when it resumes
            SearchFragment.clearCache(this);
        }
    }
}
