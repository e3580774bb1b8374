package com.daltaren.dating;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.e.a.a.a.b.c_2;
import com.e.a.b.d_2;
import com.e.a.b.e_2;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application class. It holds the analytics instances and sets up the image loader once per
 * process.
 */
public class ColApp extends MultiDexApplication {

    private com.google.firebase.analytics.FirebaseAnalytics firebaseAnalytics;
    private Tracker tracker;

    /** get firebase analytics that supports analytics reports */
    public synchronized com.google.firebase.analytics.FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            // Created lazily. The method is synchronized, so concurrent first callers share one
            // instance.
            firebaseAnalytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }

    /** get google analytics tracker that supports analytics reports */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
        }
        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex needs the base context, so it is installed only after super has attached it.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Loading AsyncTask here makes its static setup run on the main thread before any
        // background code uses it. Any failure is ignored.
        try {
            // load the AsyncTask class early
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }

        // Firebase is set up before the analytics instance is first requested.
        com.google.firebase.FirebaseApp.initializeApp(this);
        firebaseAnalytics = getFirebaseAnalytics();
        tracker = getTracker();
        initImageLoader(getApplicationContext());
        super.onCreate();
    }

    /** init image loader */
    public static void initImageLoader(Context context) {
        e_2.a_2 builder = new e_2.a_2(context);
        builder.a(3);
        builder.a();
        builder.a(new c_2());
        // 30 * 1024 * 1024 = 31,457,280 bytes.
        builder.b(30 * 1024 * 1024); // 30 MiB
        builder.a(com.e.a.b.a.g.LIFO);
        d_2.a().a(builder.b());
    }
}
