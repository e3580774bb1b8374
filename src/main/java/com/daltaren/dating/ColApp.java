/*
 * Application class that turns on multidex, starts Firebase, creates both analytics objects at
 * startup and configures the shared image loader before the rest of the app runs. The two
 * analytics getters create their object on first call while holding the application's lock, and
 * return the same instance on every later call; onCreate calls both of them straight away.
 */
package com.daltaren.dating;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ColApp extends MultiDexApplication {

    private FirebaseAnalytics firebaseAnalytics;
    private Tracker tracker;

    /** get firebase analytics that supports analytics reports */
    public synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }

    /** get google analytics tracker that supports analytics reports */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            // The tracker's settings come from the R.xml.app_tracker resource.
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
        }
        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        try {
            // load the AsyncTask class early
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }

        // Firebase is initialised before FirebaseAnalytics.getInstance is called through the
        // getter below.
        FirebaseApp.initializeApp(this);
        firebaseAnalytics = getFirebaseAnalytics();
        tracker = getTracker();
        initImageLoader(getApplicationContext());
        super.onCreate();
    }

    /** init image loader */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.threadPriority(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY);
        // Keeps one decoded size per image in memory instead of several sizes of the same image.
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 30 × 1024 × 1024 = 31,457,280 bytes of disk cache, with files named by the MD5 of their
        // key.
        builder.diskCacheSize(30 * 1024 * 1024); // 30 MiB
        // LIFO loads the most recently requested images first, for example rows that have just
        // scrolled into view.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(builder.build());
    }
}
