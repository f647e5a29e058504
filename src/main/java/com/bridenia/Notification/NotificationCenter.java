/*
 * Application subclass that sets up the app's notification channels when the process starts. It
 * also holds the shared channel id and name and the action strings that MediaNotifService matches
 * against notification button intents.
 */
package com.bridenia.Notification;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.bridenia.R;
import com.bridenia.View.player.PlayerPlatformHelper;

import app.update.AppUtil;

public class NotificationCenter extends Application {
    /**
     * These are mutable statics, and MyFirebaseMessagingService reads channel_name for its own
     * channel, so changing them at run time affects only channels created afterwards.
     */
    public static String channel_ID="mediaGalleryChannel";
    public static String channel_name="Media";
    public static final String ACTION_PLAY = "com.bridenia.ACTION_PLAY";
    public static final String ACTION_PREV = "com.bridenia.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.bridenia.ACTION_NEXT";
    public static final String ACTION_FAST_REWIND = "com.bridenia.ACTION_FAST_REWIND";
    public static final String ACTION_FAST_FORWARD = "com.bridenia.ACTION_FAST_FORWARD";
    public static final String ACTION_STOP = "com.bridenia.ACTION_STOP";

    @Override
    public void onCreate() {
        // Application.onCreate runs once per process before any service starts, so the media
        // channel exists before either service posts a notification.
        super.onCreate();
        createNotification();
    }

    private void createNotification() {
        AppUtil.setupNotificationChannel(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PlayerPlatformHelper.doNothing();
            // The media channel is built with createLowChannel and given a description that
            // includes the app_name string resource before it is registered.
            NotificationChannel notificationChannel = PlayerPlatformHelper.createLowChannel(channel_ID,
                    channel_name);
            notificationChannel.setDescription("اپلیکیشن " + getResources().getString(R.string.app_name));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
