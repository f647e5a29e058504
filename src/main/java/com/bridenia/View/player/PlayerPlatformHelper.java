/*
 * Thin static wrappers around notification channel, broadcast receiver, SurfaceTexture,
 * MediaPlayer seek, configuration and time formatting calls. Each wrapper makes exactly one
 * framework call, so callers reach these APIs through a single class.
 */
package com.bridenia.View.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;

import com.bridenia.View.activities.BaseActivity;

import app.update.DownloadCompleteReceiver;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

/** Static wrappers around newer framework APIs. */
public abstract class PlayerPlatformHelper
{
        public static void disableVibration(NotificationChannel ch) { ch.enableVibration(false); }

        public static void disableLights(NotificationChannel ch) { ch.enableLights(false); }

        public static void showOnLockscreen(NotificationChannel ch) {
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        }

        public static NotificationChannel createDefaultChannel(String id, String name) {
            // IMPORTANCE_DEFAULT makes a sound but does not pop up as a heads-up notification.
            return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        }

        public static Intent registerPrivateReceiver(Context c,
                BroadcastReceiver r, IntentFilter f, Handler h) {
            // RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver. onReceive runs
            // on the thread of the given Handler.
            return c.registerReceiver(r, f, null, h, Context.RECEIVER_NOT_EXPORTED);
        }

        /**
         * The false argument turns off single-buffer mode. The texture starts detached and must be
         * attached to a GL context before use.
         */
        public static SurfaceTexture createDetachedSurfaceTexture() { return new SurfaceTexture(false); }

        public static String formatIsoInstant(Instant instant) {
            return DateTimeFormatter.ISO_INSTANT.format(instant);
        }
        public static void doNothing() { /* intentionally empty */ }

        public static void enableBadge(NotificationChannel ch) { ch.setShowBadge(true); }
        public static void setColorMode(Configuration config, int mode) { config.colorMode = mode; }
        /**
         * SEEK_CLOSEST goes to the exact frame rather than the nearest sync frame, so it may
         * decode more.
         */
        public static void seekToStart(MediaPlayer mp) { mp.seekTo(0L, MediaPlayer.SEEK_CLOSEST); }
        public static void seekToPosition(MediaPlayer mp, long pos) { mp.seekTo(pos, MediaPlayer.SEEK_CLOSEST); }
        public static NotificationChannel createLowChannel(String id, String name) {
            // IMPORTANCE_LOW shows the notification without any sound.
            return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        }
        public static void clearChannelSound(NotificationChannel ch) {
            // Channel settings such as this one take effect only if set before the channel is
            // first created with NotificationManager.
            ch.setSound(null, null);
        }
        public static void registerActivityReceiver(BaseActivity activity, DownloadCompleteReceiver r, IntentFilter f) {
            activity.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        }
}
