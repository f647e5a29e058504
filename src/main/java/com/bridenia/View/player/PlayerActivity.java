/*
 * Hosts audio playback for the current media item on one static MediaPlayer that outlives the
 * activity instance, so a reopened screen can pick up a track that is still playing instead of
 * preparing it again. initializePlayer reloads settings, picks a start position and either resumes
 * the running track or prepares a new data source asynchronously through the cache URL.
 * onPlayerPrepared then seeks to the resume point, or to zero while a deferred resume waits for
 * cached data, and starts or pauses. Two self-rescheduling handler tasks refresh the seek bar and
 * notification and feed the position to the cache helper. Seeks are clamped to the cached range
 * and to the duration, and positions are saved to shared preferences and Realm.
 */
package com.bridenia.View.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import app.update.AppUtil;
import app.update.GraphicUtils;
import app.update.MediaUtil;
import app.update.ProxyCacheFactory;

import com.google.gson.Gson;
import com.bridenia.R;
import com.bridenia.DataModel.ObjectModel.Album;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.View.activities.BaseActivity;
import com.bridenia.View.activities.MainActivity;

import com.google.android.material.snackbar.Snackbar;

import io.realm.Realm;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Thin wiring layer: binds {@link MediaPlayer} callbacks to {@link PlaybackPositionTracker},
 * {@link PlayerCacheDataSource}, and {@link PlayerLoudnessController}.
 */
public class PlayerActivity extends PlayerBase implements PlaybackPositionTracker.Host {

    private static final String TAG = "PlayerActivity";
    /**
     * Period of the seek bar refresh and cache position tick; the notification is refreshed less
     * often.
     */
    private static final long UI_TICK_MS = 100;
    private static final long NOTIFICATION_PROGRESS_MS = 500;

    /**
     * Static, so a new activity instance sees the player of the previous one; initializePlayer
     * uses this to tell that the same track is already playing.
     */
    private static MediaPlayer mMediaPlayer;
    /**
     * True only between the prepared callback and the next stop, reset or error; every seek and
     * start path checks it before touching the player.
     */
    private boolean isPrepared;
    int position;
    /**
     * Kept even when no player exists, so the requested speed is remembered.
     */
    private float playbackSpeed = 1f;
    /**
     * The user's wish to play, separate from MediaPlayer.isPlaying(): it stays true while playback
     * is held for buffering, which keeps the ticks and restart logic active.
     */
    private boolean playin;
    /**
     * An instance field starting false, so a new activity binds its own listeners to the reused
     * static player once; it is also cleared whenever a fresh player is created.
     */
    private boolean playerEventsBound;

    /**
     * Created without an explicit Looper, so it posts to the thread that builds the activity; the
     * tracker, the cache helper and both tick tasks all share it.
     */
    private final Handler mHandler = new Handler();
    final PlaybackPositionTracker positionTracker = new PlaybackPositionTracker(this, mHandler);
    final PlayerCacheDataSource cache = new PlayerCacheDataSource(this, mHandler);
    private final PlayerLoudnessController loudness = new PlayerLoudnessController(this);

    /**
     * Always reposts itself, so the loop runs until stopProgressTicks removes it; it only does
     * work while playing, asked to play or waiting for buffer, and a failing cache tick is
     * swallowed so the loop keeps going.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mMediaPlayer != null && (mMediaPlayer.isPlaying() || playin
                    || cache.isWaitingForBuffer())) {
                updateSeekPosition();
                try {
                    cache.onPlaybackTick(getCurrentPositionMs());
                } catch (Exception ignore) {
                }
            }
            mHandler.postDelayed(this, UI_TICK_MS);
        }
    };

    /**
     * Same loop shape as the UI tick but on the slower notification period, with no cache tick.
     */
    private final Runnable mNotificationProgressTask = new Runnable() {
        public void run() {
            if (mMediaPlayer != null
                    && (mMediaPlayer.isPlaying() || playin || cache.isWaitingForBuffer())) {
                updateNotificationProgress();
            }
            mHandler.postDelayed(this, NOTIFICATION_PROGRESS_MS);
        }
    };

    @Override
    public boolean isPlaybackRequested() {
        return playin;
    }

    /**
     * Before the player is prepared there is no real position, so a pending seek above zero wins
     * and the stored resume point is the fallback; for example, with no pending seek and a resume
     * point of 42000, this returns 42000.
     */
    @Override
    public int getCurrentPositionMs() {
        if (mMediaPlayer != null && isPrepared) {
            return positionTracker.resolvePlaybackPositionMs();
        }
        int pending = positionTracker.getPendingSeekPosition();
        if (pending > 0) {
            return pending;
        }
        return positionTracker.getResumePosition();
    }

    /**
     * Tries the tracker's reliable duration, then the player's own duration, then the last known
     * duration; any value of zero or less falls through to the next source.
     */
    @Override
    public int getDurationMs() {
        if (mMediaPlayer != null && isPrepared) {
            int duration = positionTracker.getReliableDurationMs(getCurrentPositionMs());
            if (duration > 0) {
                return duration;
            }
            duration = mMediaPlayer.getDuration();
            if (duration > 0) {
                return duration;
            }
        }
        return positionTracker.getKnownDurationMs();
    }

    @Override
    public boolean isResumeSeekDeferred() {
        return cache.isResumeSeekDeferred();
    }

    public boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Clamps the target to cached data and sets the trusted maximum, resume point and pending seek
     * to the same value before seeking, so position resolution accepts the jump. It then marks the
     * seek completed at once, and preserveStreamPause restarts playback if it was requested.
     */
    public void applyDeferredResumeSeek(int positionMs) {
        int target = cache.clampSeekToCached(Math.max(0, positionMs));
        positionTracker.setMaxTrustedPositionMs(target);
        positionTracker.setResumePosition(target);
        positionTracker.setPendingSeekPosition(target);
        applyMediaSeek(target, true);
        positionTracker.onSeekCompleted(target);
    }

    /**
     * Repeats a user seek without clamping it again and only when the player is prepared; the
     * target is trusted as given.
     */
    @Override
    public void retryUserSeek(int targetMs) {
        if (mMediaPlayer != null && isPrepared) {
            Log.i(TAG, "retryUserSeek to " + targetMs);
            applyMediaSeek(targetMs, true);
        }
    }

    /**
     * Converts thumb progress to milliseconds through the tracker and commits the seek only when
     * the touch ends.
     */
    @SuppressLint("SetTextI18n")
    private SeekBar.OnSeekBarChangeListener seekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips calls caused by updateSeekPosition's own setProgress, so only finger moves
                // change the preview.
                if (!fromUser) {
                    return;
                }
                int preview = positionTracker.progressToPositionMs(progress);
                positionTracker.onSeekBarDragged(preview);
                curTime.setText(MediaUtil.formatDuration(preview));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                positionTracker.setSeekBarTracking(true);
                // Stops the UI tick so it does not pull the thumb back while dragging; the
                // notification task keeps running.
                mHandler.removeCallbacks(mUpdateTimeTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                positionTracker.setSeekBarTracking(false);
                // Replaces the download progress bar with the buffering spinner while the seek is
                // served.
                if (downloadProgressBar.getVisibility() == View.VISIBLE) {
                    downloadProgressBar2.setVisibility(View.VISIBLE);
                    downloadProgressBar.setVisibility(View.GONE);
                }
                int rawProgress = positionTracker.progressToPositionMs(mSeekBar.getProgress());
                // The seek is registered with the tracker before it is sent to the player, so
                // ticks show the target instead of a stale position until the seek completes.
                int target = cache.clampSeekToCached(rawProgress);
                acceptUserSeek(target);
                applyMediaSeek(target, false);
                curTime.setText(MediaUtil.formatDuration(target));
                persistPlaybackPosition(target);
                startProgressTicks();
            }
        };
    }

    /**
     * Cancels any deferred resume seek first, so a pending resume cannot later override the
     * position the user chose.
     */
    private void acceptUserSeek(int positionMs) {
        cache.cancelDeferredResumeSeek();
        positionTracker.acceptUserSeek(positionMs);
    }

    /**
     * Clamps the target to the cached range and to the duration, then seeks. Targets of 150 ms or
     * less count as a seek to start: the player is paused first and restarted afterwards if
     * playback is requested. For example, a target of 100 with playin true gives pause, seek to
     * 100, start. With preserveStreamPause, a player left stopped by buffering is restarted when
     * playin is true.
     */
    private void applyMediaSeek(int targetMs, boolean preserveStreamPause) {
        if (mMediaPlayer == null || !isPrepared) {
            return;
        }
        int requested = cache.clampSeekToCached(Math.max(0, targetMs));
        try {
            int duration = getDurationMs();
            if (duration > 0) {
                requested = Math.min(requested, duration);
            }
        } catch (Exception ignore) {
        }
        // Failures of each step are caught on their own, so a failing isPlaying or pause still
        // lets the seek go ahead.
        boolean seekToStart = requested <= 150;
        boolean wasPlaying = false;
        try {
            wasPlaying = mMediaPlayer.isPlaying() || playin;
        } catch (Exception ignore) {
        }
        // Seeks to the very start pause the player first; playback is restarted after the seek.
        if (seekToStart && (wasPlaying || preserveStreamPause)) {
            try {
                mMediaPlayer.pause();
            } catch (Exception ignore) {
            }
        }
        try {
            // API 26 and later route the seek through PlayerPlatformHelper; older releases use the
            // int-only seekTo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PlayerPlatformHelper.seekToPosition(mMediaPlayer, requested);
            } else {
                mMediaPlayer.seekTo(requested);
            }
            if (seekToStart && playin) {
                try {
                    mMediaPlayer.start();
                } catch (Exception e) {
                    Log.w(TAG, "applyMediaSeek restart after seek-to-start: ", e);
                }
            } else if (preserveStreamPause && playin) {
                try {
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "applyMediaSeek: ", e);
        }
    }

    /**
     * The step is the configured number of seconds times 1000, capped at a known duration; seekTo
     * clamps again to the cached range.
     */
    @Override
    public void fastForwardPlay() {
        if (mMediaPlayer != null && isPrepared) {
            int step = settingsDto.getAmountOfSeekPlayPosition() * 1000;
            int duration = getDurationMs();
            int target = getCurrentPositionMs() + step;
            if (duration > 0) {
                target = Math.min(duration, target);
            }
            seekTo(target);
        }
    }

    @Override
    public void fastRewindPlay() {
        if (mMediaPlayer != null && isPrepared) {
            // Moves back by the configured seconds and never goes below zero.
            int step = settingsDto.getAmountOfSeekRewindPlayPosition() * 1000;
            seekTo(Math.max(0, getCurrentPositionMs() - step));
        }
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    @Override
    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * The speed is stored before the check, so it survives when no player plays yet; play()
     * applies it, since setPlaybackParams would start a paused player. PlaybackParams needs API
     * 23, so older releases keep only the stored value. Failures are logged and reported without
     * changing state.
     */
    @Override
    public void setPlayerAudioAdjustment(float speed) {
        playbackSpeed = speed;
        if (mMediaPlayer == null || !isPrepared || !playin) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PlaybackParams params = new PlaybackParams().setSpeed(speed);
                mMediaPlayer.setPlaybackParams(params);
            } catch (Exception e) {
                Log.e(TAG, "setPlayerAudioAdjustment - set play speed: ", e);
                AppUtil.reportException(e);
            }
        }
    }

    @Override
    public int getVolumeBoostLevel() {
        return loudness.getLevel();
    }

    @Override
    public void setVolumeBoostLevel(int level) {
        loudness.setLevel(level);
    }

    /**
     * Clears the play and prepared flags before stopping and resetting, so ticks and callbacks
     * stop acting on the player. The saved playing state becomes -1/-1 and the resume point 0, so
     * the track is no longer treated as the current one.
     */
    @Override
    public void stop() {
        if (mMediaPlayer == null) {
            return;
        }
        playin = false;
        isPrepared = false;
        loudness.release();
        try {
            mMediaPlayer.stop();
        } catch (Exception ignore) {
        }
        try {
            mMediaPlayer.reset();
        } catch (Exception ignore) {
        }
        pause.setImageResource(R.drawable.ic_play);
        MediaUtil.savePlayingState(this, -1, -1);
        positionTracker.setResumePosition(0);
        closeNotification();
        cache.notifyPlayerIdle();
    }

    @Override
    public boolean isPlaying() {
        return playin;
    }

    @Override
    public boolean isPlayerPrepared() {
        return isPrepared;
    }

    /**
     * When the cache reports no end (zero or less), this returns Integer.MAX_VALUE / 4, so the
     * cached end imposes no practical limit on positions.
     */
    @Override
    public int getCachedEndPositionMs() {
        int cachedEnd = cache.getCachedEndMs();
        return cachedEnd > 0 ? cachedEnd : Integer.MAX_VALUE / 4;
    }

    @Override
    public boolean isStreamingIncompleteCache() {
        return cache.isIncompleteStream();
    }

    /**
     * Falls back to the Realm copy of the item only when the in-memory metadata gives no length
     * and the item has a positive id; the Realm instance is closed by try-with-resources, and the
     * result is 0 when nothing is found or the read fails.
     */
    @Override
    public int getMetadataTrackLengthMs() {
        int metadataMs = MediaUtil.parseTimeLenMillis(media);
        if (metadataMs > 0 || media == null || media.getId() <= 0) {
            return metadataMs;
        }
        try (Realm db = Realm.getDefaultInstance()) {
            MediaRO managed = db.where(MediaRO.class).equalTo("id", media.getId()).findFirst();
            if (managed != null) {
                return MediaUtil.parseTimeLenMillis(managed.getMediaObject());
            }
        } catch (Exception e) {
            Log.e("UtilMedia", "getTrackLengthMs: ", e);
            AppUtil.reportException(e);
        }
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void initializePlayer() {
        // Stored settings replace the in-memory ones only when present, so a failed read keeps the
        // previous settings.
        SettingsDto storedSettings = SettingsDto.getSetting(this);
        if (storedSettings != null) {
            settingsDto = storedSettings;
        }
        if (media == null) {
            media = MediaUtil.getPlayingMedia(this);
        }
        if (media != null) {
            loadObjEvent();
        }
        // setEvents must run before the resets and the playback paths, because it creates the
        // static player they all use.
        setEvents();
        isPrepared = false;
        positionTracker.resetForNewTrack();
        cache.resetForNewTrack();

        // Set from the resume-playing setting; when true, start positions come from the saved
        // position instead of zero.
        boolean urlOnly = false;
        String url = MediaUtil.buildClientMediaUrl(this, media);
        if (media != null && url != null) {
            MediaRO.download(media);
            Media playingMedia = MediaUtil.getPlayingMedia(this);
            boolean hasPlayingMedia = playingMedia != null && media.getId() == playingMedia.getId();
            // The same track counts as already playing only if the static player is actually
            // playing, for example when the screen is reopened while audio continues.
            boolean samePlayWithMedia = hasPlayingMedia && mMediaPlayer != null
                    && mMediaPlayer.isPlaying();
            urlOnly = settingsDto != null && settingsDto.isResumePlaying();
            applyStartPosition(playingMedia, hasPlayingMedia, samePlayWithMedia, urlOnly);
            // Set before either path, so onPlayerPrepared and the ticks treat playback as
            // requested.
            playin = true;

            if (samePlayWithMedia) {
                resumeAlreadyPlayingTrack();
            } else {
                startFreshPlayback(url, urlOnly);
            }
        }
    }

    /**
     * For a different track: the old track's cache is deleted unless auto-download is on, the new
     * item and album are saved as playing, and the start is the saved position (resume on) or
     * zero. For the same track with resume on, the saved position is adopted only if it differs
     * from the tracker's by more than 1 s; for example, 61000 against 60500 keeps 60500. Without
     * resume, the track restarts at zero unless it is already playing.
     */
    private void applyStartPosition(
            Media playingMedia,
            boolean hasPlayingMedia,
            boolean samePlayWithMedia,
            boolean urlOnly
    ) {
        if (!hasPlayingMedia) {
            if (!settingsDto.isAutoDownload() && playingMedia != null) {
                ProxyCacheFactory.releaseAndDeleteCache(this, playingMedia.getId());
            }
            MediaUtil.savePlayingState(this, media.getId(), album != null ? album.getId() : -1);
            if (urlOnly) {
                int start = MediaUtil.getPlayingMediaPosition(this, media);
                positionTracker.setResumeAndStart(start);
                if (start == 0) {
                    resetSeekBarProgress();
                }
            } else {
                restartFromZero();
            }
            return;
        }
        if (urlOnly) {
            int saved = MediaUtil.getPlayingMediaPosition(this, media);
            if (Math.abs(saved - positionTracker.getResumePosition()) > 1000) {
                positionTracker.setResumeAndStart(saved);
            }
        } else if (!samePlayWithMedia) {
            restartFromZero();
        }
    }

    private void restartFromZero() {
        positionTracker.setResumeAndStart(0);
        resetSeekBarProgress();
    }

    private void resetSeekBarProgress() {
        mSeekBar.setProgress(0);
    }

    /**
     * Reuses the running player without preparing again: it marks it prepared, reapplies loudness,
     * restarts the ticks and shows the duration from the tracker or the player.
     */
    @SuppressLint("SetTextI18n")
    private void resumeAlreadyPlayingTrack() {
        isPrepared = true;
        loudness.apply();
        startProgressTicks();
        totTime.setVisibility(View.VISIBLE);
        int duration = positionTracker.getKnownDurationMs();
        if (duration <= 0) {
            duration = mMediaPlayer.getDuration();
        }
        if (duration > 0) {
            totTime.setText(MediaUtil.formatDuration(duration));
        }
    }

    /**
     * Resets an existing player so setDataSource is legal again, and releases loudness first. The
     * data source URL comes from the cache helper. prepareAsync hands control to onPlayerPrepared
     * or onPlayerError through the listeners bound in setEvents.
     */
    @SuppressLint("SetTextI18n")
    private void startFreshPlayback(String url, boolean urlOnly) {
        downloadProgressBar2.setVisibility(View.VISIBLE);
        if (mMediaPlayer != null) {
            loudness.release();
            isPrepared = false;
            mMediaPlayer.reset();
        }
        if (!urlOnly) {
            restartFromZero();
        }
        resetSeekBarProgress();
        curTime.setText("00:00");
        try {
            applyMediaAudioConfig();
            cache.warnIfDownloadingWithoutWifi();
            mMediaPlayer.setDataSource(cache.resolveDataSourceUrl(url));
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "initPlayer: ", e);
            AppUtil.reportException(e);
            cache.showDownloadRetryButton();
        }
    }

    /**
     * Audio attributes are set on the idle player before the data source and prepare, marking the
     * stream as music for media usage.
     */
    private void applyMediaAudioConfig() {
        if (mMediaPlayer != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mMediaPlayer.setAudioAttributes(audioAttributes);
        }
        ensureMediaAudioRoute();
    }

    @SuppressLint("SetTextI18n")
    private void updateSeekPosition() {
        // Skips the refresh while the thumb is held, so the user's drag is not overwritten.
        if (positionTracker.isSeekBarTracking() || mMediaPlayer == null) {
            return;
        }
        int currentPosition;
        // While a user seek is pending, the target is shown instead of the player's reading, which
        // may still report the old position.
        if (positionTracker.isUserSeekPending()) {
            currentPosition = Math.max(0, positionTracker.getPendingSeekPosition());
        } else {
            currentPosition = positionTracker.resolvePlaybackPositionMs();
        }
        curTime.setText(MediaUtil.formatDuration(currentPosition));
        int displayDuration = positionTracker.getReliableDurationMs(currentPosition);
        // Without a reliable duration, only the time label changes; the seek bar, saved progress
        // and total time stay as they are.
        if (displayDuration <= 0) {
            return;
        }
        maybePersistProgress(currentPosition, displayDuration);
        totTime.setText(MediaUtil.formatDuration(displayDuration));
        int progress = 0;
        if (displayDuration > 0) {
            // Progress is a percentage clamped to 0..100; for example, 45000 ms of 180000 ms gives
            // 25.
            double percent = currentPosition / (double) displayDuration * 100.0d;
            progress = (int) Math.min(100.0d, Math.max(0.0d, percent));
        }
        mSeekBar.setProgress(progress);
        if (downloadProgressBar2.getVisibility() == View.VISIBLE && !cache.isWaitingForBuffer()) {
            downloadProgressBar2.setVisibility(View.GONE);
        }
        // The same progress goes to the foreground BaseActivity, or to MainActivity when no such
        // activity is on top.
        Activity currentActivity = GraphicUtils.getTopForegroundActivity();
        if (currentActivity instanceof BaseActivity) {
            ((BaseActivity) currentActivity).updateSeekBar(progress);
        } else if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateSeekBar(progress);
        }
    }

    /**
     * Saves only for the current media id, and only after playback has moved more than 3 s from
     * the last saved resume point. A reading under 2 s never replaces a resume point above 5 s:
     * with resume 90000 and position 500, nothing is saved. The item is marked opened once it
     * passes 75% of the duration and has advanced over 25% since startDuration; with duration
     * 200000 and start 0, position 160000 qualifies.
     */
    private void maybePersistProgress(int positionMs, int durationMs) {
        int resumeMs = positionTracker.getResumePosition();
        if (media.getId() == curMediaId && Math.abs(positionMs - resumeMs) > 3000) {
            if (resumeMs <= 5000 || positionMs >= 2000) {
                persistPlaybackPosition(positionMs);
                positionTracker.setResumePosition(positionMs);
            }
            if (media.getOpenState() < 2
                    && positionMs > durationMs * 0.75
                    && positionMs - positionTracker.getStartDuration() > durationMs * 0.25) {
                MediaRO.open(media, false);
                positionTracker.setStartDuration(positionMs);
            }
        }
    }

    /**
     * The open transition is set before super.onCreate on API 34 and later, and older releases
     * use the legacy transition override. The stored loudness level is loaded before initializePlayer,
     * so the prepared player picks it up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.activity_new_transition_in, R.anim.activity_new_transition_out);
        }
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.activity_new_transition_in, R.anim.activity_new_transition_out);
        }
        // Publishes this activity as the static instance, which releaseCacheFileLock and other
        // screens read.
        instance = this;
        loudness.loadPersistedLevel();
        position = getCurrentMediaPosition();
        initializePlayer();
    }

    /**
     * Creates the static player when missing. Click, seek bar and player listeners are bound once
     * per activity instance, while looping is switched off on every call.
     */
    private void setEvents() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            playerEventsBound = false;
        }
        mMediaPlayer.setLooping(false);
        if (playerEventsBound) {
            return;
        }
        playerEventsBound = true;
        pause.setOnClickListener(v -> play());
        if (downloadRetryBtn != null) {
            downloadRetryBtn.setOnClickListener(v -> cache.attemptDownloadRetry(true));
        }
        mSeekBar.setOnSeekBarChangeListener(seekBarListener());
        mMediaPlayer.setOnSeekCompleteListener(
                mp -> positionTracker.onSeekCompleted(mp.getCurrentPosition()));
        mMediaPlayer.setOnPreparedListener(mp -> onPlayerPrepared());
        mMediaPlayer.setOnErrorListener(this::onPlayerError);
        mMediaPlayer.setOnCompletionListener(mp -> onPlaybackCompleted());
        // When buffering starts on an incomplete stream, the cache helper gets an immediate
        // position tick instead of waiting for the next UI tick; returning false leaves the event
        // unhandled.
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START
                    && cache.isIncompleteStream()) {
                cache.onPlaybackTick(getCurrentPositionMs());
            }
            return false;
        });
    }

    /**
     * Hides the spinner, clears any retry in progress and rebuilds duration tracking. While the
     * cache holds back the resume point, the player seeks to 0 and only 0 is trusted; otherwise it
     * seeks straight to the resume point. Playback starts if a restart asked to resume or
     * play-immediately is set; otherwise pause() records the position and updates the UI.
     */
    private void onPlayerPrepared() {
        downloadProgressBar2.setVisibility(View.GONE);
        isPrepared = true;
        cache.clearRetryInProgress();
        loudness.apply();
        positionTracker.resetDurationTracking();
        positionTracker.updatePlayerDurationEstimate();
        positionTracker.beginInitialSeek();
        if (cache.armDeferredResumeSeek(positionTracker.getResumePosition())) {
            mMediaPlayer.seekTo(0);
            positionTracker.setMaxTrustedPositionMs(0);
        } else {
            mMediaPlayer.seekTo(positionTracker.getResumePosition());
        }
        startProgressTicks();
        positionTracker.scheduleInitialSeekConfirmation();
        if (cache.consumeResumePlayAfterRestart() || settingsDto.isPlayImmediately()) {
            play();
            return;
        }
        if (!mMediaPlayer.isPlaying()) {
            pause();
        }
    }

    /**
     * Marks the player unusable. Server-died, I/O and timeout errors go to a download retry posted
     * to the handler when the cache says one is needed. Other errors show a snackbar whose action
     * leaves the screen, plus the retry button. Returning true marks the error handled, so
     * MediaPlayer does not go on to call the completion listener.
     */
    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        String message = describePlayerError(what, extra);
        AppUtil.addBreadcrumb(message);
        Log.e(TAG, message);
        isPrepared = false;
        playin = false;
        cache.clearRetryInProgress();
        if ((what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                || extra == MediaPlayer.MEDIA_ERROR_IO
                || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
                && cache.needsDownloadRetry()) {
            mHandler.post(() -> cache.attemptDownloadRetry(false));
            return true;
        }
        Snackbar snackbar = Snackbar.make(
                parentLayout,
                "لطفاً کمی صبر نموده و سپس مجدداً تلاش فرمایید",
                Snackbar.LENGTH_LONG
        );
        snackbar.setAction("باشه", v -> onBackPressed());
        snackbar.show();
        cache.showDownloadRetryButton();
        return true;
    }

    /**
     * Maps the known what and extra codes to readable names, with generic fallbacks for unknown
     * codes, and joins them with " - " for the log and breadcrumb.
     */
    private static String describePlayerError(int what, int extra) {
        String what2 = "Other Reason";
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                what2 = "MEDIA_ERROR_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                what2 = "MEDIA_ERROR_SERVER_DIED";
                break;
        }
        String extra2 = "low-level system error";
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                extra2 = "MEDIA_ERROR_IO (file/network)";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                extra2 = "MEDIA_ERROR_MALFORMED (bad bitstream)";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extra2 = "MEDIA_ERROR_UNSUPPORTED (feature unsupported)";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extra2 = "MEDIA_ERROR_TIMED_OUT";
                break;
        }
        return what2 + " - " + extra2;
    }

    private void onPlaybackCompleted() {
        // A completion reported while the cache is still incomplete is ignored: the furthest of
        // the resume point and the trusted maximum is saved, and the cache helper decides how to
        // continue.
        if (cache.consumeFalseCompletion()) {
            Log.w(TAG, "Ignoring false completion — cache still incomplete");
            persistPlaybackPosition(
                    Math.max(positionTracker.getResumePosition(),
                            positionTracker.getMaxTrustedPositionMs()));
            cache.onFalseCompletion();
            return;
        }
        // Real end of track: the saved position goes back to 0 and the item is marked fully
        // opened. Settings are reloaded, so a changed auto-next choice takes effect before picking
        // the next item in the album or replaying this one.
        persistPlaybackPosition(0);
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().showTopFloatingPlayerView();
        }
        MediaRO.open(media, true);
        SettingsDto s = SettingsDto.getSetting(this);
        if (s != null) {
            settingsDto = s;
        }
        boolean autoNext = settingsDto != null && settingsDto.isPlayNextTrackInAlbum();
        if (album != null && autoNext) {
            nextPlay();
        } else {
            restartCurrentTrackFromStart();
        }
    }

    /**
     * Treats the completed player as still prepared and seeks and starts it in place. If that
     * throws, it prepares again from position zero with playin kept true. Ticks are stopped first
     * and restarted at the end, so no stale position is shown in between.
     */
    @SuppressLint("SetTextI18n")
    private void restartCurrentTrackFromStart() {
        if (mMediaPlayer == null) {
            return;
        }
        stopProgressTicks();
        acceptUserSeek(0);
        positionTracker.setResumeAndStart(0);
        persistPlaybackPosition(0);
        resetSeekBarProgress();
        curTime.setText(MediaUtil.formatDuration(0));
        try {
            isPrepared = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PlayerPlatformHelper.seekToStart(mMediaPlayer);
            } else {
                mMediaPlayer.seekTo(0);
            }
            playin = true;
            positionTracker.markPlaybackStarted();
            mMediaPlayer.start();
            pause.setImageResource(R.drawable.ic_pause);
            sendOnChannel(media);
        } catch (Exception e) {
            Log.w(TAG, "restartCurrentTrackFromStart: seek/start failed, re-preparing", e);
            playin = true;
            String url = MediaUtil.buildClientMediaUrl(this, media);
            if (url != null) {
                startFreshPlayback(url, false);
            }
        }
        updateSeekPosition();
        startProgressTicks();
    }

    /**
     * Always hides the spinner, but restarts only when playback is requested and the player is
     * prepared; the pause icon and notification then reflect playing.
     */
    public void resumeAfterCacheFilled() {
        downloadProgressBar2.setVisibility(View.GONE);
        if (!playin || mMediaPlayer == null || !isPrepared) {
            return;
        }
        try {
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            Log.w(TAG, "resumeAfterCacheFilled: ", e);
        }
        pause.setImageResource(R.drawable.ic_pause);
        sendOnChannel(media);
    }

    /**
     * Pauses the player but leaves playin and the pause icon unchanged, so the UI still shows
     * playing while the spinner signals buffering.
     */
    public void pauseForCacheUnderrun() {
        if (mMediaPlayer == null || !isPrepared) {
            return;
        }
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        } catch (Exception ignore) {
        }
        downloadProgressBar2.setVisibility(View.VISIBLE);
        if (playin) {
            pause.setImageResource(R.drawable.ic_pause);
        }
        updateNotificationProgress();
    }

    /**
     * Removing both tasks before posting prevents two copies of each loop from running.
     */
    private void startProgressTicks() {
        stopProgressTicks();
        mHandler.postDelayed(mUpdateTimeTask, UI_TICK_MS);
        mHandler.postDelayed(mNotificationProgressTask, NOTIFICATION_PROGRESS_MS);
    }

    private void stopProgressTicks() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.removeCallbacks(mNotificationProgressTask);
    }

    /**
     * Stops the shared player only if it is on the given media id, and returns false otherwise. On
     * the main thread it stops at once. From another thread it posts the stop, waits up to 2 s,
     * then sleeps 80 ms, and returns true even if the wait timed out. An interrupt restores the
     * thread's interrupt flag.
     */
    public static boolean releaseCacheFileLock(final int mediaId) {
        final PlayerBase player = getInstance();
        if (player == null || curMediaId != mediaId) {
            return false;
        }
        Runnable release = () -> {
            try {
                player.stop();
            } catch (Exception e) {
                Log.w(TAG, "releaseCacheFileLock: ", e);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            release.run();
            return true;
        }
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                release.run();
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await(2, TimeUnit.SECONDS);
            Thread.sleep(80);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
     * Reloads the album entry by id, falling back to the list copy, and sets curMediaId before
     * initializePlayer, so the new item counts as a different track and is prepared fresh.
     */
    private void switchToAlbumPosition(int newPosition) {
        position = newPosition;
        Media next = album.getMediaList().get(position);
        Media reloaded = MediaUtil.findMediaById(next.getId());
        media = reloaded != null ? reloaded : next;
        curMediaId = media.getId();
        initializePlayer();
    }

    /**
     * Acts as a toggle: a missing player is initialized, a held buffer wait with playback
     * requested becomes a pause, and a prepared idle player starts; anything else also pauses.
     */
    @Override
    public void play() {
        if (mMediaPlayer == null || (!isPrepared && !playin)) {
            initializePlayer();
            return;
        }
        if (cache.isWaitingForBuffer() && playin) {
            pause();
            return;
        }
        if (!mMediaPlayer.isPlaying() && isPrepared) {
            playin = true;
            ensureMediaAudioRoute();
            positionTracker.markPlaybackStarted();
            mMediaPlayer.start();
            setPlayerAudioAdjustment(playbackSpeed);
            pause.setImageResource(R.drawable.ic_pause);
            sendOnChannel(media);
            // Gives the cache helper the position right after start instead of waiting for the
            // next tick.
            cache.onPlaybackTick(getCurrentPositionMs());
        } else {
            pause();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void pause() {
        // Cleared first, so the tick tasks stop treating the player as playing.
        playin = false;
        // A player still preparing has no position yet, so the resume point is kept.
        if (mMediaPlayer != null && isPrepared) {
            int truePosition = 0;
            try {
                truePosition = mMediaPlayer.getCurrentPosition();
            } catch (Exception ignore) {
            }
            int savedPosition = positionTracker.getMaxTrustedPositionMs();
            // On an incomplete stream, a reading under 2 s while over 5 s was trusted is taken as
            // bogus; for example, trusted 70000 and reported 0 store 70000 as the resume point.
            if (cache.isIncompleteStream() && savedPosition > 5000 && truePosition < 2000) {
                truePosition = savedPosition;
            }
            positionTracker.setResumePosition(truePosition);
            curTime.setText(MediaUtil.formatDuration(truePosition));
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            } catch (Exception ignore) {
            }
        }
        pause.setImageResource(R.drawable.ic_play);
        sendOnChannel(media);
        cache.notifyPlayerIdle();
    }

    /**
     * Restarts the stream after a failure without losing the place: it keeps the furthest of the
     * resume point and the current position. It also flags a resume after restart, so
     * onPlayerPrepared calls play. If the activity, item or player is gone, or no URL can be
     * built, it only clears the retry state.
     */
    public void restartProxyStreamAfterFailure() {
        if (!isActivityAlive() || media == null || mMediaPlayer == null) {
            cache.clearRetryInProgress();
            return;
        }
        String url = MediaUtil.buildClientMediaUrl(this, media);
        if (url == null || url.isEmpty()) {
            cache.clearRetryInProgress();
            cache.showDownloadRetryButton();
            return;
        }
        try {
            if (isPrepared) {
                try {
                    positionTracker.setResumePosition(
                            Math.max(positionTracker.getResumePosition(),
                                    mMediaPlayer.getCurrentPosition()));
                } catch (Exception ignore) {
                }
            }
            cache.setResumePlayAfterRestart(true);
            loudness.release();
            isPrepared = false;
            playin = false;
            stopProgressTicks();
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            } catch (Exception ignore) {
            }
            mMediaPlayer.reset();
            mMediaPlayer.setLooping(false);
            applyMediaAudioConfig();
            // Cached files are deleted only when the cache helper has asked for a wipe on this
            // restart, and before the new data source is opened.
            if (cache.consumeWipeCacheOnNextRestart()) {
                ProxyCacheFactory.deleteCacheFiles(this, media.getId());
            }
            downloadProgressBar2.setVisibility(View.VISIBLE);
            mMediaPlayer.setDataSource(cache.resolveDataSourceUrl(url));
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "restartProxyStreamAfterFailure: ", e);
            AppUtil.reportException(e);
            cache.clearRetryInProgress();
            cache.setResumePlayAfterRestart(false);
            if (cache.canAutoRetry()) {
                cache.attemptDownloadRetry(false);
            } else {
                cache.showDownloadRetryButton();
                cache.showRetryHint();
            }
        }
    }

    /**
     * Stops the loops and releases the helpers, but leaves the static player as it is; a later
     * initializePlayer relies on it to detect a track that is still playing.
     */
    @Override
    public void onDestroy() {
        stopProgressTicks();
        cache.release();
        positionTracker.cancelInitialSeekConfirmation();
        loudness.release();
        super.onDestroy();
    }

    @Override
    public void onPositionResolved() {
        updateSeekPosition();
    }

    /**
     * With an album, switches to the next item; without one, seeks to one millisecond before the
     * end. Playing state is then saved for whatever media is current.
     */
    @Override
    public void nextPlay() {
        if (album != null) {
            switchToAlbumPosition(getNextMediaPosition(position));
        } else if (mMediaPlayer != null && isPrepared && mMediaPlayer.getDuration() > 0) {
            jumpTo(mMediaPlayer.getDuration() - 1);
        }
        MediaUtil.savePlayingState(this, media.getId(), album != null ? album.getId() : -1);
    }

    @Override
    public void prevPlay() {
        if (album != null) {
            switchToAlbumPosition(getPreviousMediaPosition(position));
        } else if (mMediaPlayer != null && isPrepared) {
            jumpTo(0);
        }
        MediaUtil.savePlayingState(this, media.getId(), album != null ? album.getId() : -1);
    }

    /**
     * Seeks without cache clamping or user-seek tracking and saves the position right away.
     */
    private void jumpTo(int positionMs) {
        stopProgressTicks();
        mMediaPlayer.seekTo(positionMs);
        positionTracker.setResumePosition(positionMs);
        persistPlaybackPosition(positionMs);
        startProgressTicks();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void seekTo(int positionMs) {
        if (mMediaPlayer != null && isPrepared) {
            stopProgressTicks();
            int target = cache.clampSeekToCached(Math.max(0, positionMs));
            try {
                int duration = getDurationMs();
                if (duration > 0) {
                    target = Math.min(target, duration);
                }
            } catch (Exception ignore) {
            }
            acceptUserSeek(target);
            applyMediaSeek(target, false);
            curTime.setText(MediaUtil.formatDuration(target));
            persistPlaybackPosition(target);
            updateSeekPosition();
            forceUpdateNotificationProgress();
            startProgressTicks();
        }
    }

    private void persistPlaybackPosition(int positionMs) {
        if (media != null) {
            // A position above zero is saved only when resume playing is on; zero is always
            // written, which clears a stored resume point.
            if (positionMs > 0 && (settingsDto == null || !settingsDto.isResumePlaying())) {
                return;
            }
            Media current = media;
            int safePosition = Math.max(0, positionMs);
            SharedPreferences.Editor editor = getSharedPreferences("com.bridenia_preferences", 0).edit();
            editor.putInt("playingMediaPosition", safePosition);
            editor.apply();
            // The in-memory item is updated only when its Realm record exists, so both copies
            // change together; a missing record is only logged.
            try (Realm db = Realm.getDefaultInstance()) {
                MediaRO managed = db.where(MediaRO.class).equalTo("id", current.getId()).findFirst();
                if (managed != null) {
                    current.setLastPlayingPosition(safePosition);
                    db.beginTransaction();
                    managed.setLastPlayingPosition(safePosition);
                    db.commitTransaction();
                } else {
                    Log.e("UtilMedia", "media not found");
                }
            } catch (Exception e) {
                Log.e("UtilMedia", "setPlayingMediaPosition: " + new Gson().toJson(current), e);
                AppUtil.reportException(e);
            }
        }
    }

}
