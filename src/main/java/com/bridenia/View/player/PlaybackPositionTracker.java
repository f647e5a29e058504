/*
 * Keeps the player's displayed position and duration believable while seeks settle and the
 * MediaPlayer reports erratic values. The host supplies the player and the cache and streaming
 * state. The tracker answers position and duration queries, and calls back onPositionResolved once
 * a resume or user seek is settled, or retryUserSeek to reissue a seek that has not landed. Shared
 * state is pendingSeekPosition, which is shown while a seek is in flight, resumePosition and
 * startDuration, and maxTrustedPositionMs, a high-water mark used to reject bogus jumps and
 * rewinds. The initial path is beginInitialSeek, then scheduleInitialSeekConfirmation, finished by
 * onSeekCompleted or the polling runnable; all delayed work runs on the given Handler.
 */
package com.bridenia.View.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

/** Owns seek, resume, duration, and position heuristics for the player. */
public final class PlaybackPositionTracker {

    private static final String TAG = "PlaybackPositionTracker";
    /**
     * Number of consecutive equal getDuration readings before a player-reported length counts as
     * stable; starting from zero needs three times this.
     */
    private static final int DURATION_STABLE_SAMPLES = 10;

    /**
     * Callbacks into the owning player; the tracker reads player and cache state only through this
     * and keeps no reference to the MediaPlayer.
     */
    public interface Host {
        MediaPlayer getMediaPlayer();

        boolean isPlayerPrepared();

        boolean isPlaybackRequested();

        boolean isStreamingIncompleteCache();

        boolean isResumeSeekDeferred();

        int getMetadataTrackLengthMs();

        int getCachedEndPositionMs();

        void onPositionResolved();

        void retryUserSeek(int positionMs);
    }

    private final Host host;
    private final Handler handler;

    private int resumePosition;
    private int startDuration;
    /**
     * Highest position accepted as real; readings far below it count as glitch rewinds and
     * readings far above it are not trusted.
     */
    private int maxTrustedPositionMs;
    /**
     * Position reported to the UI while an initial or user seek is outstanding.
     */
    private int pendingSeekPosition;
    private long userSeekIssuedAtMs;
    private long lastUserSeekRetryAtMs;
    private int userSeekRetryCount;
    private long lastGlitchRecoverSeekAtMs;
    /**
     * elapsedRealtime when playback first started, with 0 meaning unset; it caps positions by
     * wall-clock time when starting from zero.
     */
    private long playbackStartElapsedMs;
    private int playerDurationMs;
    /**
     * Consecutive readings equal to playerDurationMs; reset whenever the reported duration grows.
     */
    private int stablePlayerDurationSamples;
    private int knownDurationMs;

    private boolean seekBarTracking;
    private boolean awaitingInitialSeek;
    private boolean userSeekPending;

    /**
     * Polls every 250 ms until the player lands within 2 s of the target, e.g. target 60000 and
     * actual 59000 completes at 59000. While a resume seek is deferred, or the target is 0 but the
     * player reports over 5 s, it keeps polling; otherwise it accepts the target itself so the UI
     * is never left awaiting.
     */
    private final Runnable confirmInitialSeekRunnable = new Runnable() {
        @Override
        public void run() {
            MediaPlayer mp = host.getMediaPlayer();
            if (!awaitingInitialSeek || mp == null) return;
            int actual = mp.getCurrentPosition();
            if (Math.abs(actual - pendingSeekPosition) <= 2000) {
                completeInitialSeek(actual);
            } else if (host.isResumeSeekDeferred()) {
                handler.postDelayed(this, 250L);
            } else if (pendingSeekPosition == 0 && actual > 5000) {
                handler.postDelayed(this, 250L);
            } else {
                completeInitialSeek(pendingSeekPosition);
            }
        }
    };

    public PlaybackPositionTracker(Host host, Handler handler) {
        this.host = host;
        this.handler = handler;
    }

    /** Seeds the known duration from track metadata and clears the player estimate. */
    public void resetDurationTracking() {
        knownDurationMs = Math.max(0, host.getMetadataTrackLengthMs());
        playerDurationMs = 0;
        stablePlayerDurationSamples = 0;
    }

    /**
     * Only growth resets the stability count, and a smaller reading neither lowers the estimate
     * nor counts: readings 120000, 120000, 90000 leave 120000 with one stable sample.
     */
    public void updatePlayerDurationEstimate() {
        MediaPlayer mp = host.getMediaPlayer();
        if (mp == null) return;
        int dur = mp.getDuration();
        if (dur <= 0) return;
        if (dur > playerDurationMs) {
            playerDurationMs = dur;
            stablePlayerDurationSamples = 0;
        } else if (dur == playerDurationMs) {
            stablePlayerDurationSamples++;
        }
    }

    /**
     * Duration from metadata, or a player-reported length only once it has stayed stable.
     */
    public int getReliableDurationMs(int currentPosition) {
        if (currentPosition < 0) return 0;
        if (knownDurationMs > 0) return knownDurationMs;

        MediaPlayer mp = host.getMediaPlayer();
        if (mp == null) return 0;

        updatePlayerDurationEstimate();
        // A zero result means unknown duration to callers.
        int candidate = stablePlayerDurationSamples >= DURATION_STABLE_SAMPLES
                ? playerDurationMs : 0;
        // A length shorter than the current position cannot be right.
        if (candidate <= 0 || candidate < currentPosition) return 0;

        if (isStartingFromBeginning()) {
            long sincePlay = playbackStartElapsedMs > 0
                    ? SystemClock.elapsedRealtime() - playbackStartElapsedMs : 0;
            // From the beginning the bar is 30 stable samples instead of 10.
            if (stablePlayerDurationSamples < DURATION_STABLE_SAMPLES * 3) return 0;
            if (playerDurationMs > 0 && currentPosition >= playerDurationMs * 0.1
                    && sincePlay < 45000L) {
                return 0;
            }
        }
        return candidate;
    }

    public int resolvePlaybackPositionMs() {
        MediaPlayer mp = host.getMediaPlayer();
        // Before preparation or during the initial seek, the target is shown rather than whatever
        // the player reports.
        if (mp == null || !host.isPlayerPrepared()) return pendingSeekPosition;
        if (awaitingInitialSeek) return pendingSeekPosition;

        int current = mp.getCurrentPosition();
        if (seekBarTracking || userSeekPending) {
            // While dragging or with an unconfirmed user seek, a reading more than 2.5 s off keeps
            // showing the target and, once 500 ms have passed since the seek, asks for a throttled
            // retry; a close reading clears the pending state.
            if (Math.abs(current - pendingSeekPosition) > 2500) {
                if (userSeekPending && userSeekIssuedAtMs > 0
                        && SystemClock.elapsedRealtime() - userSeekIssuedAtMs > 500L) {
                    scheduleUserSeekRetry();
                }
                return pendingSeekPosition;
            }
            userSeekPending = false;
            userSeekRetryCount = 0;
        }

        // Example: trusted 30000 and a reading of 800 is under 2000 and under 25000, so it counts
        // as a rewind glitch.
        boolean glitchRewind = maxTrustedPositionMs > 5000
                && current < 2000
                && current < maxTrustedPositionMs - 5000;
        // With an incomplete streaming cache, the cache end (capped at the trusted position) is
        // reported and no recovery seek is made.
        if (glitchRewind && host.isStreamingIncompleteCache()) {
            return Math.max(0, Math.min(maxTrustedPositionMs, host.getCachedEndPositionMs()));
        }
        // Otherwise the trusted position is shown and the player is seeked back to it.
        if (glitchRewind && !userSeekPending) {
            current = maxTrustedPositionMs;
            recoverFromGlitchRewind(current);
        }

        // From zero, a position cannot exceed wall time since start plus 2 s, nor jump more than 2
        // s past the trusted mark; e.g. 3 s after start a reading of 40000 exceeds 5000 and is
        // replaced.
        if (isStartingFromBeginning()) {
            long sincePlay = playbackStartElapsedMs > 0
                    ? SystemClock.elapsedRealtime() - playbackStartElapsedMs : 0;
            long plausibleCap = Math.min(Integer.MAX_VALUE, sincePlay + 2000L);
            if (current > (int) plausibleCap) {
                current = maxTrustedPositionMs;
            }
            if (current > maxTrustedPositionMs + 2000) {
                current = maxTrustedPositionMs;
            }
            maxTrustedPositionMs = Math.max(maxTrustedPositionMs, current);
        } else if (current >= maxTrustedPositionMs - 1500
                && current <= maxTrustedPositionMs + 4000) {
            maxTrustedPositionMs = Math.max(maxTrustedPositionMs, current);
        }

        // The UI never shows a position beyond what has been cached.
        if (host.isStreamingIncompleteCache()) {
            int cacheEnd = host.getCachedEndPositionMs();
            if (cacheEnd > 0 && current > cacheEnd) current = cacheEnd;
        }

        return Math.max(0, current);
    }

    public void markPlaybackStarted() {
        // Only the first call sets the start time; beginInitialSeek and resetForNewTrack clear it
        // so it can be set again.
        if (playbackStartElapsedMs == 0) {
            playbackStartElapsedMs = SystemClock.elapsedRealtime();
        }
    }

    private void recoverFromGlitchRewind(int targetPositionMs) {
        MediaPlayer mp = host.getMediaPlayer();
        if (mp == null || !host.isPlayerPrepared() || targetPositionMs <= 0) return;
        long now = SystemClock.elapsedRealtime();
        // At most one recovery seek per 1.5 s, since each poll during a glitch would otherwise
        // seek again.
        if (now - lastGlitchRecoverSeekAtMs < 1500) return;
        lastGlitchRecoverSeekAtMs = now;
        try {
            mp.seekTo(targetPositionMs);
            // Restarts only when playback is wanted and the player is not already playing.
            if (host.isPlaybackRequested() && !mp.isPlaying()) mp.start();
        } catch (Exception e) {
            Log.w(TAG, "recoverFromGlitchRewind: ", e);
        }
    }

    private void scheduleUserSeekRetry() {
        if (!userSeekPending) return;
        long now = SystemClock.elapsedRealtime();
        // Retries are throttled to one per 450 ms.
        if (now - lastUserSeekRetryAtMs < 450) return;
        // After 3 retries it gives up, adopts the player's actual position (0 if unavailable) in
        // every field, and notifies the host.
        if (userSeekRetryCount >= 3) {
            Log.w(TAG, "User seek failed after 3 retries — syncing UI to actual MediaPlayer position");
            userSeekPending = false;
            userSeekRetryCount = 0;
            MediaPlayer mp = host.getMediaPlayer();
            int current = 0;
            if (mp != null) {
                try {
                    if (host.isPlayerPrepared()) current = Math.max(0, mp.getCurrentPosition());
                } catch (Exception ignored) { }
            }
            maxTrustedPositionMs = current;
            resumePosition = current;
            startDuration = current;
            pendingSeekPosition = current;
            host.onPositionResolved();
            return;
        }
        lastUserSeekRetryAtMs = now;
        userSeekRetryCount++;
        // Captured so a later change to pendingSeekPosition does not alter the posted retry.
        final int target = pendingSeekPosition;
        handler.post(() -> host.retryUserSeek(target));
    }

    /** Locks the UI position to a user seek until the player confirms it. */
    public void acceptUserSeek(int positionMs) {
        int target = Math.max(0, positionMs);
        awaitingInitialSeek = false;
        userSeekPending = true;
        pendingSeekPosition = target;
        resumePosition = target;
        startDuration = target;
        // Resetting the high-water mark lets readings near the target be trusted even after a
        // backward seek.
        maxTrustedPositionMs = target;
        userSeekRetryCount = 0;
        userSeekIssuedAtMs = SystemClock.elapsedRealtime();
        lastUserSeekRetryAtMs = 0;
        // A seek to within 150 ms of the start restarts the wall-clock cap used by the from-zero
        // checks.
        if (target <= 150) {
            playbackStartElapsedMs = SystemClock.elapsedRealtime();
        }
    }

    public void beginInitialSeek() {
        pendingSeekPosition = resumePosition;
        awaitingInitialSeek = true;
        maxTrustedPositionMs = pendingSeekPosition;
        // Cleared so markPlaybackStarted records a fresh start time for this track.
        playbackStartElapsedMs = 0L;
    }

    public void scheduleInitialSeekConfirmation() {
        // Removing first leaves a single pending check however often this is called.
        handler.removeCallbacks(confirmInitialSeekRunnable);
        handler.postDelayed(confirmInitialSeekRunnable, 250L);
    }

    public void cancelInitialSeekConfirmation() {
        handler.removeCallbacks(confirmInitialSeekRunnable);
    }

    public void onSeekBarDragged(int positionMs) {
        // resolvePlaybackPositionMs holds the UI at this value only while seekBarTracking is set.
        pendingSeekPosition = positionMs;
        maxTrustedPositionMs = positionMs;
    }

    public void onSeekCompleted(int actualPosition) {
        handler.removeCallbacks(confirmInitialSeekRunnable);

        int actual = Math.max(0, actualPosition);
        if (awaitingInitialSeek) {
            // An initial seek accepts whatever position the player reports.
            completeInitialSeek(actual);
            return;
        }

        if (userSeekPending) {
            // A user seek more than 2.5 s off is retried; otherwise the requested target is shown,
            // e.g. requested 60000 and reported 61200 gives 60000.
            if (Math.abs(actual - pendingSeekPosition) > 2500) {
                Log.w(TAG, "Seek complete mismatch: reported=" + actual
                        + " pending=" + pendingSeekPosition + " — retrying");
                scheduleUserSeekRetry();
                return;
            }
            userSeekPending = false;
            userSeekRetryCount = 0;
            actual = pendingSeekPosition;
        }
        actual = Math.max(0, actual);
        maxTrustedPositionMs = actual;
        resumePosition = actual;
        pendingSeekPosition = actual;
        host.onPositionResolved();
    }

    /**
     * Maps a 0 to 100 percent progress to milliseconds, falling back from the reliable duration to
     * metadata and then the raw player duration; e.g. 200000 ms at 25 gives 50000, using long math
     * to avoid overflow.
     */
    public int progressToPositionMs(int progress) {
        int dur = getReliableDurationMs(resumePosition);
        if (dur <= 0) dur = knownDurationMs;
        MediaPlayer mp = host.getMediaPlayer();
        if (dur <= 0 && mp != null) {
            try {
                int p = mp.getDuration();
                dur = p;
            } catch (Exception ignored) { }
        }
        if (dur <= 0) return 0;
        int p = Math.max(0, Math.min(100, progress));
        return (int) ((long) dur * p / 100L);
    }

    /**
     * Leaves resumePosition and startDuration untouched, so the resume point for the new track is
     * set separately.
     */
    public void resetForNewTrack() {
        resetDurationTracking();
        maxTrustedPositionMs = 0;
        lastGlitchRecoverSeekAtMs = 0;
        playbackStartElapsedMs = 0;
        awaitingInitialSeek = false;
        userSeekPending = false;
        seekBarTracking = false;
        pendingSeekPosition = 0;
        userSeekIssuedAtMs = 0L;
        lastUserSeekRetryAtMs = 0L;
        userSeekRetryCount = 0;
    }

    public boolean isStartingFromBeginning() {
        // True only when all three are zero; it enables the stricter from-zero plausibility
        // checks.
        return resumePosition == 0 && startDuration == 0 && pendingSeekPosition == 0;
    }

    public int getResumePosition() { return resumePosition; }

    public void setResumePosition(int value) { resumePosition = Math.max(0, value); }

    public void setResumeAndStart(int positionMs) {
        resumePosition = startDuration = Math.max(0, positionMs);
    }

    public int getStartDuration() { return startDuration; }

    public void setStartDuration(int value) { startDuration = Math.max(0, value); }

    public int getKnownDurationMs() { return knownDurationMs; }

    public int getPendingSeekPosition() { return pendingSeekPosition; }

    public void setPendingSeekPosition(int value) {
        pendingSeekPosition = Math.max(0, value);
    }

    public int getMaxTrustedPositionMs() { return maxTrustedPositionMs; }

    public void setMaxTrustedPositionMs(int value) {
        maxTrustedPositionMs = Math.max(0, value);
    }

    public boolean isAwaitingInitialSeek() { return awaitingInitialSeek; }

    public void setAwaitingInitialSeek(boolean value) { awaitingInitialSeek = value; }

    public boolean isUserSeekPending() { return userSeekPending; }

    public boolean isSeekBarTracking() { return seekBarTracking; }

    public void setSeekBarTracking(boolean value) { seekBarTracking = value; }

    private void completeInitialSeek(int positionMs) {
        awaitingInitialSeek = false;
        resumePosition = maxTrustedPositionMs = Math.max(0, positionMs);
        host.onPositionResolved();
    }
}
