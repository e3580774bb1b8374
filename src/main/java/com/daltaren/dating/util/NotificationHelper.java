/*
 * Builds and posts a social-category notification that opens the given intent when tapped,
 * optionally with a rounded large image downloaded first. showNotificationWithImage either loads
 * the image through ImageLoader and then calls showNotification, or calls it directly.
 * showNotification gets its builder from createBuilder, which applies the user's push_vibrate and
 * push_sound settings.
 */
package com.daltaren.dating.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.daltaren.dating.R;
import com.daltaren.dating.images.BitmapRounder;
import com.daltaren.dating.images.ImageLoader;

/**
 * Base functionality to show notifications
 */

public class NotificationHelper {
    /**
     * Posting again with the same tag and id replaces the earlier notification; any exception,
     * such as a missing system service, is printed and the notification is dropped.
     */
    public static void showNotification(Context context, String tag, int id, String title, String
        content, String tickerText, Bitmap image, boolean lockPatternEnabled, Class<?> activityClass, Intent intent) {
        try {
            Log.d(AppUtils.LOG_TAG, "" + id + " " + title + " " + content);
            NotificationCompat.Builder builder = createBuilder(context, tag, id, title, content,
                    tickerText);
            // With a null image the notification shows only the small icon.
            if(image != null){
                builder.setLargeIcon(image);
            }
            // The notification id as request code keeps one PendingIntent per id, so intents that
            // differ only in extras are not shared; FLAG_UPDATE_CURRENT gives a reposted id the
            // newest extras. FLAG_ONE_SHOT lets it fire once.
            PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(tag, id, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null or empty fileName skips the download; otherwise the notification appears only after
     * loading ends, and not at all if loading is cancelled.
     */
    public static void showNotificationWithImage(final Context context, final String tag, final int id, final String title, final String content, final String tickerText, final String fileName, final boolean lockPatternEnabled, final Class<?> activityClass, final Intent intent) {
        if(fileName == null || fileName.equals("")){
            NotificationHelper.showNotification(context, tag, id, title, content, tickerText, null, lockPatternEnabled, activityClass, intent);
        }else{
            Log.d("load", ImageLoader.buildHttpUrl(fileName, "l"));
            ImageLoader.getInstance(context).loadImage(ImageLoader.buildHttpUrl(fileName, "l"), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // Starts as the raw bitmap so that a failure in BitmapRounder.round still
                    // shows the image unrounded; the bitmap's own width is passed as the rounding
                    // size.
                    Bitmap image = bitmap;
                    try {
                        image = BitmapRounder.round(bitmap, bitmap.getWidth());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    NotificationHelper.showNotification(context, tag, id, title, content, tickerText, image, lockPatternEnabled, activityClass, intent);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // A failed download still posts the notification, just without a large icon.
                    NotificationHelper.showNotification(context, tag, id, title, content, tickerText, null, lockPatternEnabled, activityClass, intent);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }


    public static NotificationCompat.Builder createBuilder(Context context, String tag, int id,
                                                            String title, String content, String
                                                                    tickerText) {
        SharedPreferences settings = Preferences.getPreferences(context);
        // Both settings default to true when they were never set.
        boolean vibrateEnabled = settings.getBoolean("push_vibrate", true);
        boolean soundEnabled = settings.getBoolean("push_sound", true);
        // setOnlyAlertOnce keeps a repost under the same id from alerting again, and setAutoCancel
        // removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle
                (title).setContentText(content).setTicker(tickerText).setPriority(NotificationCompat
                .PRIORITY_DEFAULT).setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setAutoCancel(true).setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify_default);

        // Sound and vibration come only from the settings; with both off setDefaults is not
        // called, so the notification neither sounds nor vibrates.
        if (vibrateEnabled && soundEnabled) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        } else if (vibrateEnabled) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        } else if (soundEnabled) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        // The LED is on for 300 ms and off for 500 ms in the given ARGB colour.
        builder.setLights(0xff00adcc, 300, 500);

        return builder;
    }
}
