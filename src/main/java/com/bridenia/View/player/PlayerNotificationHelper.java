/*
 * Builds and posts the player's media notification and keeps a media session in step with
 * playback. sendOnChannel is the full path: it reads duration and position from the host player,
 * pushes playback state to the session, and pushes metadata too when the track or its duration
 * changed. It then builds compact and expanded RemoteViews and posts the notification.
 * updateProgress is the frequent path: it pushes session state at most once per 500 ms and
 * rebuilds the notification only when forced. The cached progress, published-metadata and
 * prev/next fields are shared by both paths and reset by close and onTrackChanged; onCreate must
 * run first, and release ends the session.
 */
package com.bridenia.View.player;

import app.update.AppConfig;
import app.update.AppUtil;
import app.update.GraphicUtils;
import app.update.MediaUtil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.bridenia.R;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.Notification.MediaNotifService;
import com.bridenia.Notification.NotificationCenter;
import com.bridenia.View.activities.BaseActivity;
import com.bridenia.View.activities.MainActivity;

/**
 * Media notification with an expanded (large) view showing title, speaker, transport buttons and
 * a progress row, and a collapsed (compact) view with title and transport buttons, kept live by a
 * throttled {@link #updateProgress(boolean)}.
 */
final class PlayerNotificationHelper {

    /**
     * Fixed id used for every post and cancel, so each post replaces the previous player
     * notification; it is also the request code of the content PendingIntent.
     */
    private static final int NOTIFICATION_ID = 101;
    // Minimum interval between non-forced MediaSession state pushes.
    private static final long PROGRESS_THROTTLE_MS = 500;
    private static final String TAG = "PlayerNotification";

    // Transport action ids.
    private static final int ACTION_PLAY_PAUSE = 1;
    /**
     * Each action id is also passed as the request code in playbackAction, so every button gets
     * its own PendingIntent.
     */
    private static final int ACTION_NEXT = 2;
    private static final int ACTION_PREV = 3;
    private static final int ACTION_FORWARD = 4;

    private static final int ACTION_REWIND = 5;
    /**
     * Player whose state (isPlaying, duration, position, speed, media) is read here and whose
     * play, pause, seek and skip methods the session callbacks invoke.
     */
    private final PlayerBase host;
    private NotificationManagerCompat notificationManager;
    /**
     * Created in onCreate; until then the publish methods return early because it is null.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Id of the track the cached progress belongs to; -1 means none, so the first sendOnChannel
     * treats any track as new.
     */
    private int lastNotifMediaId = -1;
    /**
     * Last valid duration, clamped position and percent, reused when the player reports no
     * positive duration.
     */
    private long lastNotifDurationMs = -1;
    private int lastNotifPositionMs = 0;
    private int lastNotifProgressPercent = 0;
    /**
     * Track id and duration last sent as session metadata; -1 makes the next
     * publishMetadataIfNeeded send again.
     */
    private int publishedMediaId = -1;
    private long publishedDurationMs = -1;
    /**
     * Wall-clock time of the last updateProgress that passed the throttle; it starts at 0, so the
     * first call always passes.
     */
    private long lastProgressPostAtMs;
    // Tracks whether last notification showed prev/next so we force-recreate when the setting toggles
    private Boolean lastPostedShowPrevNext = null;

    public PlayerNotificationHelper(PlayerBase host) {
        this.host = host;
    }

    /**
     * Shared by both layouts. When the setting is on, the prev and next slots show skip icons and
     * send skip actions; otherwise they show rewind and fast-forward. This keeps the buttons
     * matching the actions advertised by buildActions.
     */
    private void bindTransportControls(RemoteViews views) {
        boolean playing = host.isPlaying();
        setControlIcon(views, R.id.notif_play, playing ? R.drawable.ic_pause : R.drawable.ic_play);
        views.setOnClickPendingIntent(R.id.notif_play, playbackAction(ACTION_PLAY_PAUSE));

        boolean showPrevNext = isShowPrevNext();
        setControlIcon(views, R.id.notif_prev, showPrevNext ? R.drawable.ic_skip_prev : R.drawable.ic_fast_rewind);
        setControlIcon(views, R.id.notif_next, showPrevNext ? R.drawable.ic_skip_next : R.drawable.ic_fast_forward);

        views.setOnClickPendingIntent(R.id.notif_prev,
                playbackAction(showPrevNext ? ACTION_PREV : ACTION_REWIND));
        views.setOnClickPendingIntent(R.id.notif_next,
                playbackAction(showPrevNext ? ACTION_NEXT : ACTION_FORWARD));
    }

    /**
     * Play, pause, stop and seek always; previous/next or fast-rewind/forward depending on settings.
     */
    private long buildActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SEEK_TO;
        // The setting is read on every call, so a toggle takes effect on the next state push
        // without recreating the session.
        if (isShowPrevNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        } else {
            actions |= PlaybackStateCompat.ACTION_REWIND
                    | PlaybackStateCompat.ACTION_FAST_FORWARD;
        }
        return actions;
    }

    private RemoteViews buildCompactViews(Media media) {
        RemoteViews compact = new RemoteViews(host.getPackageName(), R.layout.notification_compact);
        // The right-to-left mark U+200F placed before the title gives the text a right-to-left
        // base direction.
        compact.setTextViewText(R.id.notif_title, "\u200f" + media.getTitle());
        compact.setTextColor(R.id.notif_title, textColor(true));
        bindTransportControls(compact);
        return compact;
    }

    private RemoteViews buildExpandedViews(Media media, int progressPercent, int positionMs, int durationMs) {
        RemoteViews expanded = new RemoteViews(host.getPackageName(), R.layout.notification_expanded);
        int primary = textColor(true);
        int secondary = textColor(false);
        expanded.setTextViewText(R.id.notif_title, "\u200f" + media.getTitle());
        expanded.setTextColor(R.id.notif_title, primary);
        expanded.setTextViewText(R.id.notif_speaker, "\u200f" + speakerName(media));
        expanded.setTextColor(R.id.notif_speaker, secondary);
        // The bar's maximum is 100, so progressPercent is expected in 0..100, as rememberProgress
        // computes it.
        expanded.setProgressBar(R.id.notif_progress, 100, progressPercent, false);
        // Forces left-to-right so the bar fills from the left even in a right-to-left layout.
        expanded.setInt(R.id.notif_progress, "setLayoutDirection", android.view.View.LAYOUT_DIRECTION_LTR);
        expanded.setTextViewText(R.id.notif_time_current, MediaUtil.formatDuration(positionMs));
        expanded.setTextColor(R.id.notif_time_current, secondary);
        expanded.setTextViewText(R.id.notif_time_total, MediaUtil.formatDuration(durationMs));
        expanded.setTextColor(R.id.notif_time_total, secondary);
        expanded.setViewVisibility(R.id.notif_progress_row, android.view.View.VISIBLE);
        bindTransportControls(expanded);
        return expanded;
    }

    /**
     * On Android O and later the channel is rebuilt and registered on every post; before O nothing
     * is done. The channel description follows the current speaker when one is set.
     */
    private void ensureNotificationChannel(Media media) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PlayerPlatformHelper.doNothing();
            String channelId = NotificationCenter.channel_ID;
            NotificationChannel nc = PlayerPlatformHelper.createLowChannel(
                    channelId, NotificationCenter.channel_name);

            if (media.getSpeaker() != null)
                nc.setDescription(media.getSpeaker().getSpeakerName());

            PlayerPlatformHelper.disableVibration(nc);
            PlayerPlatformHelper.disableLights(nc);
            PlayerPlatformHelper.showOnLockscreen(nc);
            PlayerPlatformHelper.clearChannelSound(nc);
            PlayerPlatformHelper.enableBadge(nc);

            // The manager is fetched lazily here when onCreate did not obtain one.
            if (notificationManager == null) {
                notificationManager = NotificationManagerCompat.from(host);
            }

            if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(nc);
            }
        }
    }

    /**
     * True when the night-mode bits of the current configuration say night; this drives the icon
     * tint and text colors.
     */
    private boolean isPanelDark() {
        return (host.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private boolean isShowPrevNext() {
        try {
            SettingsDto setting = SettingsDto.getSetting(host);
            // A missing settings object hides prev/next, whereas a read failure shows them.
            return setting != null && setting.isShowPrevNextInNotification();
        } catch (Exception ignored) {
            // Falls back to showing prev/next when the settings cannot be read.
            return true;
        }
    }

    /**
     * Maps an action id to a service intent for MediaNotifService. An unknown id returns null,
     * because the switch has no default.
     */
    private PendingIntent playbackAction(int action) {
        String intentAction = null;
        switch (action) {
            case ACTION_PLAY_PAUSE:
                intentAction = "com.bridenia.ACTION_PLAY";
                break;
            case ACTION_NEXT:
                intentAction = "com.bridenia.ACTION_NEXT";
                break;
            case ACTION_PREV:
                intentAction = "com.bridenia.ACTION_PREVIOUS";
                break;
            case ACTION_FORWARD:
                intentAction = "com.bridenia.ACTION_FAST_FORWARD";
                break;
            case ACTION_REWIND:
                intentAction = "com.bridenia.ACTION_FAST_REWIND";
        }
        if (intentAction == null) {
            return null;
        }
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_IMMUTABLE;

        Intent intent = new Intent(host, MediaNotifService.class)
                .setAction(intentAction);

        // The action id doubles as the request code, keeping each button's PendingIntent distinct.
        return PendingIntent.getService(host, action, intent, flags);
    }

    /**
     * Sends title, speaker and duration to the session, but only when there is a session, a
     * current track and a positive duration.
     */
    private void publishMetadataIfNeeded(int durationMs) {
        Media media = host.media;
        if (mediaSession == null || media == null || durationMs <= 0) {
            return;
        }
        // Skip re-publish when the same track's duration is unchanged (within one second).
        if (media.getId() == publishedMediaId && publishedDurationMs > 0
                && Math.abs(durationMs - publishedDurationMs) <= 1000) return;
        // Reached for a new track or for a duration that moved by more than 1000 ms. Example:
        // after 180000 was published, 181500 republishes, while 180600 would have returned above.
        publishedMediaId = media.getId();
        publishedDurationMs = durationMs;
        // Updating lastNotifMediaId here means sendOnChannel will not treat this track as changed
        // afterwards.
        lastNotifMediaId = media.getId();

        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, media.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, speakerName(media))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
                .build();
        mediaSession.setMetadata(metadata);
    }

    /**
     * Pushes the transport state (state, position, speed, actions) to the MediaSession and its
     * registered callbacks, then publishes the track metadata if needed.
     */
    private void publishPlaybackState(int positionMs, int durationMs) {
        if (mediaSession == null) return;
        boolean playing = host.isPlaying();
        long actions = buildActions();
        int state = playing
                ? PlaybackStateCompat.STATE_PLAYING
                : PlaybackStateCompat.STATE_PAUSED;
        // A negative position from the player is clamped to 0.
        long position = Math.max(0, positionMs);
        // While playing, the speed is at least 0.1, so a reported 0 becomes 0.1; the paused state
        // always reports speed 0.
        float speed = playing ? Math.max(0.1f, host.getPlaybackSpeed()) : 0f;
        // The update time comes from elapsedRealtime, the clock the position is stamped against.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setState(state, position, speed, SystemClock.elapsedRealtime())
                .setActions(actions)
                .build();
        mediaSession.setPlaybackState(playbackState);
        // Metadata goes out after the state, and only when publishMetadataIfNeeded sees a new
        // track or duration.
        publishMetadataIfNeeded(durationMs);
    }

    /**
     * Clamps the position into 0..duration and derives a whole percent. Example: duration 200000
     * with position 50000 gives 25, while position 250000 is stored as 200000 and gives 100. A
     * zero duration gives 0 percent.
     */
    private void rememberProgress(int durationMs, int positionMs) {
        lastNotifDurationMs = durationMs;
        lastNotifPositionMs = Math.max(0, Math.min(positionMs, durationMs));
        lastNotifProgressPercent = durationMs > 0
                ? (int) Math.min(100d, Math.max(0d, ((double) lastNotifPositionMs / durationMs * 100d)))
                : 0;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private Bitmap resolveLargeIcon() {
        // Uses the host's current image, or else the app notification icon drawn to a bitmap. The
        // result is scaled to 128x128 without filtering, and it is null only when neither source
        // produced a bitmap.
        Bitmap largeIcon = host.getImageBitmap();
        if (largeIcon == null) {
            Drawable drawable = host.getResources().getDrawable(AppConfig.notificationIcon);
            largeIcon = GraphicUtils.drawableToBitmap(drawable);
        }
        if (largeIcon != null) {
            return Bitmap.createScaledBitmap(largeIcon, 128, 128, false);
        }
        return null;
    }

    /**
     * Tints a control icon for the current panel theme (gray on the light panel, white on
     * the dark panel) and assigns it to the action button's ImageView.
     */
    private void setControlIcon(RemoteViews views, int viewId, int drawableRes) {
        try {
            Drawable drawable = ContextCompat.getDrawable(host, drawableRes);
            // Every fallback path sets the untinted resource, so the button always ends up with an
            // image.
            if (drawable == null) {
                views.setImageViewResource(viewId, drawableRes);
                return;
            }
            // mutate() keeps the tint from changing other users of the same drawable.
            drawable = drawable.mutate();
            drawable.setTint(isPanelDark() ? 0xFFFFFFFF : 0xFF666666);
            Bitmap bitmap = GraphicUtils.drawableToBitmap(drawable);
            if (bitmap != null) {
                views.setImageViewBitmap(viewId, bitmap);
            } else {
                views.setImageViewResource(viewId, drawableRes);
            }
        } catch (Exception e) {
            views.setImageViewResource(viewId, drawableRes);
        }
    }

    /**
     * Prefers the foreground BaseActivity and otherwise falls back to MainActivity's instance; it
     * does nothing if neither exists.
     */
    private void showFloatingPlayer() {
        Activity fa = GraphicUtils.getTopForegroundActivity();

        if (fa instanceof BaseActivity) {
            ((BaseActivity) fa).showTopFloatingPlayerView();
        } else if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().showTopFloatingPlayerView();
        }
    }

    /**
     * Returns an empty string when the track has no speaker, so callers never get null.
     */
    private static String speakerName(Media media) {
        return media.getSpeaker() != null ? media.getSpeaker().getSpeakerName() : "";
    }

    /**
     * Text color adapted to the panel theme: dark text on the light panel, white on the dark
     * panel; secondary text is more transparent.
     */
    private int textColor(boolean primary) {
        if (isPanelDark()) {
            return primary ? 0xFFFFFFFF : 0xB3FFFFFF;
        }
        return primary ? 0xDE000000 : 0x99000000;
    }

    /** Resets cached notification state and cancels all notifications. */
    public void close() {
        // Clearing lastNotifMediaId makes the next sendOnChannel treat its track as new, and
        // clearing lastPostedShowPrevNext stops that post from cancelling first.
        lastNotifMediaId = -1;
        lastNotifDurationMs = -1;
        lastNotifPositionMs = 0;
        lastNotifProgressPercent = 0;
        publishedMediaId = -1;
        publishedDurationMs = -1;
        lastPostedShowPrevNext = null;
        if (notificationManager != null) {
            // cancelAll removes every notification this app posted, not only NOTIFICATION_ID.
            notificationManager.cancelAll();
        }
    }

    public void onCreate() {
        notificationManager = NotificationManagerCompat.from(host);
        // Asked once per player screen: the channel, and the notification permission if missing.
        AppUtil.setupNotificationChannel(host);

        // Must run before sendOnChannel, which uses the session without a null check.
        mediaSession = new MediaSessionCompat(host, TAG);
        // Session transport callbacks forward straight to the host player. new Handler() binds to
        // the calling thread's Looper, so onCreate needs a thread that has one.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                host.play();
            }

            @Override
            public void onPause() {
                host.pause();
            }

            @Override
            public void onStop() {
                host.stop();
            }

            @Override
            public void onSeekTo(long pos) {
                host.seekTo((int) pos);
            }

            @Override
            public void onSkipToNext() {
                host.nextPlay();
            }

            @Override
            public void onSkipToPrevious() {
                host.prevPlay();
            }

            @Override
            public void onFastForward() {
                host.fastForwardPlay();
            }

            @Override
            public void onRewind() {
                host.fastRewindPlay();
            }
        }, new Handler());
        mediaSession.setActive(true);
    }

    // Call this when the media track changes to force new metadata publish
    public void onTrackChanged() {
        // Only the published pair is cleared and the cached progress is kept, so the next publish
        // sends metadata regardless of the one-second tolerance.
        publishedMediaId = -1;
        publishedDurationMs = -1;
    }

    /**
     * Deactivates and releases the MediaSession created in {@link #onCreate()}; call only when
     * the player is being torn down.
     */
    public void release() {
        // Does nothing if onCreate never ran.
        if (mediaSession == null) return;
        mediaSession.setActive(false);
        mediaSession.release();
    }

    /**
     * On a new track, resets the cached progress, so a previous track's duration and position are
     * not reused for it.
     */
    private void resetProgressOnTrackChange(Media media) {
        if (media.getId() != lastNotifMediaId) {
            lastNotifMediaId = media.getId();
            lastNotifDurationMs = -1;
            lastNotifPositionMs = 0;
            lastNotifProgressPercent = 0;
            onTrackChanged();
        }
    }

    @SuppressLint({"UseCompatLoadingForDrawables", "UnspecifiedImmutableFlag"})
    public void sendOnChannel(Media media, boolean collaps) {

        try {
            // Ignores a request for any track other than the host's current one, and requires a
            // current track.
            if (media == null) return;
            if (host.media != null && media.getId() != host.media.getId()) return;
            Media current = host.media;
            if (current == null) return;

            // Track change detection
            resetProgressOnTrackChange(current);

            // When collaps is true, the in-app floating player is also shown.
            if (collaps) showFloatingPlayer();

            // Tapping the notification body opens MainActivity.
            final Intent contentIntent = new Intent(host, MainActivity.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            final PendingIntent contentPendingIntent = PendingIntent.getActivity(
                    host, NOTIFICATION_ID, contentIntent, flags);

            mediaSession.setSessionActivity(contentPendingIntent);

            ensureNotificationChannel(current);

            // Sync progress from player
            int durationMs = host.getDurationMs();
            int positionMs = host.getCurrentPositionMs();

            // If player not ready, reuse last known values
            if (durationMs <= 0 && lastNotifDurationMs > 0) {
                // Example: the player reports 0 while the last valid values were 240000 and 60000,
                // so the notification keeps showing 60000 of 240000.
                durationMs = (int) lastNotifDurationMs;
                positionMs = lastNotifPositionMs;
            }

            if (durationMs > 0) {
                rememberProgress(durationMs, positionMs);
            }

            // Without any duration, the bar is empty and the position is the raw one clamped at 0.
            // The session duration then falls back to the published value or 1, so a published -1
            // gives 1.
            int progressPercent = durationMs > 0 ? lastNotifProgressPercent : 0;
            int displayPositionMs = durationMs > 0 ? lastNotifPositionMs : Math.max(0, positionMs);
            int displayDurationMs = durationMs > 0 ? durationMs : Math.max(1, (int) publishedDurationMs);

            // State is pushed before the views are built, so the session stays current even if a
            // later step throws into the catch.
            publishPlaybackState(displayPositionMs, displayDurationMs);

            // For building UI
            int uiDuration = durationMs > 0 ? durationMs : Math.max(0, (int) publishedDurationMs);
            int uiPosition = displayPositionMs;

            // Build remote views
            RemoteViews compact = buildCompactViews(current);
            RemoteViews expanded = buildExpandedViews(current, progressPercent, uiPosition, uiDuration);

            // If the prev/next setting changed since last post, force recreate the notification
            boolean nowShowPrevNext = isShowPrevNext();
            if (notificationManager != null && lastPostedShowPrevNext != null
                    && lastPostedShowPrevNext != nowShowPrevNext) {
                // Cancel the existing notification so a new one is created cleanly
                notificationManager.cancel(NOTIFICATION_ID);
            }
            // Recorded before posting, so the value counts as posted even when the permission
            // check below returns.
            lastPostedShowPrevNext = nowShowPrevNext;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(host, NotificationCenter.channel_ID);
            builder.setSmallIcon(AppConfig.notificationIcon);
            builder.setContentTitle("\u200f" + current.getTitle());
            builder.setContentText("\u200f" + speakerName(current));
            // The compact view serves as both the collapsed and the heads-up layout, and the
            // expanded view is the big layout.
            builder.setCustomContentView(compact);
            builder.setCustomBigContentView(expanded);
            builder.setCustomHeadsUpContentView(compact);
            builder.setStyle(new MediaStyle());
            builder.setContentIntent(contentPendingIntent);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setOnlyAlertOnce(true);
            builder.setSilent(true);
            builder.setOngoing(host.isPlaying());

            Bitmap largeIcon = resolveLargeIcon();
            if (largeIcon != null) builder.setLargeIcon(largeIcon);

            // Stored on PlayerBase before the permission check, so the built notification exists
            // even when it is not posted.
            PlayerBase.notification = builder.build();

            // Without POST_NOTIFICATIONS the method returns after building, and nothing is posted.
            if (ContextCompat.checkSelfPermission(host,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                return;

            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, PlayerBase.notification);
            }

        } catch (Exception ex) {
            // Any failure is logged and reported instead of being thrown to the caller.
            Log.e(TAG, "sendOnChannel: ", ex);
            AppUtil.reportException(ex);
        }
    }

    /**
     * Called often during playback. It pushes session state at most every 500 ms unless forced,
     * and it rebuilds the notification only when forced.
     */
    public void updateProgress(boolean forceNotify) {
        long now = System.currentTimeMillis();
        // Example: with the last post at 10000, a call at 10300 gives 300 < 500 and is skipped,
        // while a call at 10600 passes and becomes the new mark.
        if (!forceNotify && now - lastProgressPostAtMs < PROGRESS_THROTTLE_MS) return;
        // The mark is updated before the checks below, so a call that returns early still starts a
        // new 500 ms window.
        lastProgressPostAtMs = now;
        Media media = host.media;
        if (media == null || mediaSession == null) return;
        resetProgressOnTrackChange(media);
        int duration = host.getDurationMs();
        int position = host.getCurrentPositionMs();
        // With no duration now or cached, only the position is pushed, with a duration of 1.
        if (duration <= 0 && lastNotifDurationMs <= 0) {
            publishPlaybackState(Math.max(0, position), 1);
            return;
        }
        // Falls back to the cached duration and position when the player reports none.
        if (duration <= 0) {
            duration = (int) lastNotifDurationMs;
            position = lastNotifPositionMs;
        }

        rememberProgress(duration, position);
        // Always push the latest position to the MediaSession, even when the full notification
        // rebuild below is skipped.
        publishPlaybackState(lastNotifPositionMs, duration);
        // Non-forced calls stop here; forced calls also rebuild and repost the whole notification.
        if (!forceNotify) return;
        sendOnChannel(media, false);
    }

}
