/*
 * Tracks how far a local proxy has cached the current track and turns that into playback
 * decisions: where to hold, how far a seek may go, and when a resume has enough data. Cache
 * percentages come in through onCacheProgressUpdated, and byte counts are passed to each query.
 * The larger of the two estimates gives the cached end in milliseconds, and a duration-scaled
 * margin is kept behind that edge. A Handler-driven watchdog watches for a lack of progress. When
 * the player is unprepared or starved, it asks the Host for a retry that keeps the cache. One-shot
 * flags such as wipe-cache and resume-play are set here and read once through the consume methods.
 */
package com.bridenia.View.player;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

/**
 * Proxy / download stall recovery and resume-buffer rules for {@link PlayerActivity}.
 */
public final class ProxyStreamCoordinator
{
        private static final String TAG = "ProxyStreamCoordinator";

        /** Extra slack on top of the hold margin before resume. */
        private static final int BUFFER_RESUME_EXTRA_MS = 5000;
        /** Keep playback this far behind the proxy cache edge (min clamp). */
        private static final int BUFFER_SAFETY_MS = 10000;

        /**
         * Callbacks into the owning screen. The watchdog reads player state through them and asks
         * for a download retry.
         */
        public interface Host
        {
                boolean isActivityAlive();
                boolean isPlayerPrepared();
                boolean isWaitingForBuffer();
                void attemptDownloadRetry(boolean wipeCache);
                boolean needsDownloadRetry();
        }

        private final Host host;
        private final Handler handler;
        private final int maxDownloadRetries;
        private final long stallTimeoutMs;
        private final long stallCheckIntervalMs;

        /**
         * Counts retries toward maxDownloadRetries. Any forward cache progress resets it to 0.
         */
        private int downloadRetryAttempt;
        private boolean downloadRetryInProgress;
        private boolean wipeCacheOnNextRestart;
        private boolean resumePlayAfterRestart;
        private boolean streamingViaProxy;
        private boolean deferResumeSeekUntilCached;
        private boolean watchingCacheStall;
        /**
         * Set once by tryArmCleanRestartAfterFailedResumes. Only markUserRefresh and
         * resetForNewTrack clear it.
         */
        private boolean cleanRestartUsed;
        private long lastCacheProgressAtMs;
        /**
         * -1 means no progress report has arrived yet. A value of 100 or more means the cache is
         * complete.
         */
        private int lastCachePercent = -1;

        public ProxyStreamCoordinator(Host host,
                                      Handler handler,
                                      int maxDownloadRetries,
                                      long stallTimeoutMs,
                                      long stallCheckIntervalMs)
        {
            this.host = host;
            this.handler = handler;
            this.maxDownloadRetries = maxDownloadRetries;
            this.stallTimeoutMs = stallTimeoutMs;
            this.stallCheckIntervalMs = stallCheckIntervalMs;
            // Starts the stall clock at construction, so the first stall is measured from here.
            this.lastCacheProgressAtMs = SystemClock.elapsedRealtime();
        }

        /**
         * Resume-buffer safety zone: keep playback this far behind the proxy cache edge.
         * Scales with duration (1/25 of it), clamped to 10–30 s.
         */
        public int bufferSafetyMs(int durationMs) {
            // Example: a duration of 600000 gives 24000, 100000 gives 4000 and is raised to 10000,
            // and 1200000 gives 48000 and is capped at 30000. An unknown duration (zero or less)
            // gives 10000.
            if (durationMs > 0) return Math.min(Math.max(BUFFER_SAFETY_MS, durationMs / 25), 30000);
            return BUFFER_SAFETY_MS;
        }

        private int holdMarginMs(int cachedEndMs, int durationMs) {
            // Example: cachedEndMs 8000 with a duration of 600000 gives min(24000, max(2000,
            // 4000)) = 4000. A small cached span gets a small margin, so playback can still begin.
            int safety = bufferSafetyMs(durationMs);
            // at most the safety zone, otherwise half the cached span but no less than 2 s
            return Math.min(safety, Math.max(2000, cachedEndMs / 2));
        }

        public boolean canAutoRetry() {
            // False once the attempts reach the limit, until progress or a reset brings the count
            // back to 0.
            return downloadRetryAttempt < maxDownloadRetries;
        }

        public boolean consumeResumePlayAfterRestart() {
            // Reading clears the flag, so only one restart acts on it.
            boolean v = resumePlayAfterRestart;
            resumePlayAfterRestart = false;
            return v;
        }

        public boolean consumeWipeCacheOnNextRestart() {
            boolean v = wipeCacheOnNextRestart;
            wipeCacheOnNextRestart = false;
            if (v) lastCachePercent = -1;
            return v;
        }

        /**
         * Best-effort estimate of the playback position (ms) up to which the local proxy has cached.
         */
        public int estimateCachedEndMs(int durationMs, long cachedBytes, long contentLength) {
            if (lastCachePercent >= 100) {
                // A full cache makes everything seekable. When the duration is unknown, a large
                // value is returned instead.
                return durationMs > 0 ? durationMs : Integer.MAX_VALUE / 4;
            }
            int fromPercent = 0;
            if (durationMs > 0 && lastCachePercent > 0) {
                // The long cast keeps duration × percent from overflowing int. Example: 600000 ms
                // at 40 % gives 240000.
                fromPercent = (int) ((long) durationMs * lastCachePercent / 100L);
            }
            int fromBytes = 0;
            if (durationMs > 0 && contentLength > 0 && cachedBytes > 0) {
                // Example: 30 MB of 100 MB on a 600000 ms track gives 180000. The min keeps the
                // result within the duration if cachedBytes is larger than contentLength.
                fromBytes = (int) Math.min(durationMs, (long) durationMs * cachedBytes / contentLength);
            }
            // Returns 0 when neither estimate can be made, and callers treat 0 as nothing cached.
            return Math.max(fromPercent, fromBytes);
        }

        public int getDownloadRetryAttempt() {
            return downloadRetryAttempt;
        }

        public int getLastCachePercent() {
            return lastCachePercent;
        }

        /**
         * Whether enough media is in the proxy cache to resume — including mid-file seeks.
         */
        public boolean hasEnoughBufferToResume(int positionMs,
                                               int durationMs,
                                               long cachedBytes,
                                               long contentLength) {
            // Direct streams and finished caches never block a resume.
            if (!streamingViaProxy || lastCachePercent >= 100) return true;
            int endMs = estimateCachedEndMs(durationMs, cachedBytes, contentLength);
            if (endMs <= 0) return false;
            int safetyMs = holdMarginMs(endMs, durationMs);
            // Example: endMs 240000 on a 600000 ms track gives a margin of min(24000, 120000) =
            // 24000, so readyEndMs = 240000 − 29000 = 211000, and the position must be below that.
            int readyEndMs = endMs - (safetyMs + BUFFER_RESUME_EXTRA_MS);
            return positionMs < readyEndMs;
        }

        /**
         * Whether enough cache exists to start playing at {@code positionMs}:
         * the cache must reach about 8 s past the target (between 5 % and 95 %).
         */
        public boolean hasEnoughCacheForResume(int positionMs, int durationMs, int cachePercent) {
            if (positionMs <= 0) return true;
            int threshold = 5;
            // With no known duration, the threshold stays at 5 %.
            if (durationMs > 0) {
                long needed = (long) positionMs + 8000L;
                // Integer division. Example: position 60000 on 600000 needs 68000 ms, which is 11
                // %. The result is then kept between 5 and 95.
                long seekPct = needed * 100L / durationMs;
                threshold = (int) Math.min(95L, Math.max(5L, seekPct));
            }
            return cachePercent >= threshold || cachePercent >= 100;
        }

        public void incrementRetryAttempt() {
            downloadRetryAttempt++;
        }

        public boolean isCacheComplete() {
            return lastCachePercent >= 100;
        }

        public boolean isCleanRestartUsed() {
            return cleanRestartUsed;
        }

        public boolean isDeferResumeSeekUntilCached() {
            return deferResumeSeekUntilCached;
        }

        public boolean isDownloadRetryInProgress() {
            return downloadRetryInProgress;
        }

        public boolean isResumePlayAfterRestart() {
            return resumePlayAfterRestart;
        }

        public boolean isStreamingViaProxy() {
            return streamingViaProxy;
        }

        public boolean isWipeCacheOnNextRestart() {
            return wipeCacheOnNextRestart;
        }

        public void markCacheActivity() {
            lastCacheProgressAtMs = SystemClock.elapsedRealtime();
        }

        /**
         * Manual refresh: wipe the cache on the next restart and reset the retry state.
         */
        public void markUserRefresh() {
            // Retry and clean-restart budgets start again after a manual refresh.
            wipeCacheOnNextRestart = true;
            downloadRetryAttempt = 0;
            cleanRestartUsed = false;
        }

        /**
         * Latest position the proxy already holds (minus playback safety margin).
         */
        public int maxSeekablePositionMs(int durationMs, long cachedBytes, long contentLength) {
            if (!streamingViaProxy || lastCachePercent >= 100) {
                return durationMs > 0 ? durationMs : Integer.MAX_VALUE / 4;
            }
            int endMs = estimateCachedEndMs(durationMs, cachedBytes, contentLength);
            if (endMs <= 0) return 0;
            // Example: endMs 240000 on a 600000 ms track, minus the margin of 24000, gives 216000.
            // The result never goes below 0.
            return Math.max(0, endMs - holdMarginMs(endMs, durationMs));
        }

        /**
         * @return true when the cache window grew (download still progressing forward).
         */
        public boolean onCacheProgressUpdated(int percent) {
            // Only a strictly higher percentage counts as progress. It moves the stall clock and
            // clears the retry count.
            if (percent > lastCachePercent) {
                lastCachePercent = percent;
                lastCacheProgressAtMs = SystemClock.elapsedRealtime();
                downloadRetryAttempt = 0;
                return true;
            }
            if (lastCachePercent < 0) {
                lastCachePercent = percent;
                lastCacheProgressAtMs = SystemClock.elapsedRealtime();
            }
            return false;
        }

        public void resetForNewTrack() {
            downloadRetryAttempt = 0;
            downloadRetryInProgress = false;
            wipeCacheOnNextRestart = false;
            resumePlayAfterRestart = false;
            streamingViaProxy = false;
            deferResumeSeekUntilCached = false;
            cleanRestartUsed = false;
            lastCachePercent = -1;
            // The stall clock starts again for the new track, and the watchdog is stopped until
            // startStallWatchdog is called.
            lastCacheProgressAtMs = SystemClock.elapsedRealtime();
            stopStallWatchdog();
        }

        public void setDeferResumeSeekUntilCached(boolean defer) {
            deferResumeSeekUntilCached = defer;
        }

        public void setDownloadRetryAttempt(int attempt) {
            downloadRetryAttempt = attempt;
        }

        public void setDownloadRetryInProgress(boolean inProgress) {
            downloadRetryInProgress = inProgress;
        }

        public void setResumePlayAfterRestart(boolean playAfter) {
            resumePlayAfterRestart = playAfter;
        }

        public void setStreamingViaProxy(boolean viaProxy) {
            streamingViaProxy = viaProxy;
        }

        public void setWipeCacheOnNextRestart(boolean wipe) {
            wipeCacheOnNextRestart = wipe;
        }

        /**
         * Hold playback near the proxy cache edge so it does not outrun the download.
         */
        public boolean shouldHoldPlayback(int positionMs,
                                          int durationMs,
                                          long cachedBytes,
                                          long contentLength) {
            if (!streamingViaProxy || lastCachePercent >= 100) return false;
            int endMs = estimateCachedEndMs(durationMs, cachedBytes, contentLength);
            // Positions under 1 s are never held, so the start of a track can always play.
            if (endMs <= 0 || positionMs < 1000) return false;
            // Example: endMs 240000 and a margin of 24000 give holdAt 216000. At 216000 ms or
            // later, shouldHoldPlayback returns true.
            int holdAt = endMs - holdMarginMs(endMs, durationMs);
            return holdAt > 0 && positionMs >= holdAt;
        }

        public void startStallWatchdog() {
            watchingCacheStall = true;
            markCacheActivity();
            // Removing first keeps a single pending check, even when start is called many times.
            handler.removeCallbacks(stallWatchdog);
            handler.postDelayed(stallWatchdog, stallCheckIntervalMs);
        }

        public void stopStallWatchdog() {
            watchingCacheStall = false;
            handler.removeCallbacks(stallWatchdog);
        }

        public boolean tryArmCleanRestartAfterFailedResumes() {
            // Allowed once per track or refresh. Later calls return false and change nothing.
            if (cleanRestartUsed) return false;
            cleanRestartUsed = true;
            wipeCacheOnNextRestart = true;
            downloadRetryAttempt = 0;
            Log.w(TAG, "Resume retries exhausted — wiping partial cache and restarting download");
            return true;
        }

        private final Runnable stallWatchdog = new Runnable() {
            @Override
            public void run() {
                // Returning here without reposting ends the watchdog loop.
                if (!watchingCacheStall || !host.isActivityAlive()) return;
                // Do not start another retry while one is already in progress.
                if (!downloadRetryInProgress
                        && host.needsDownloadRetry()
                        && (SystemClock.elapsedRealtime() - lastCacheProgressAtMs) >= stallTimeoutMs
                        && (lastCachePercent < 0 || lastCachePercent < 100)) {
                    boolean prepared = host.isPlayerPrepared();
                    boolean waiting = host.isPlayerPrepared() && host.isWaitingForBuffer();
                    // A prepared player that is not waiting for buffer is left alone, because it
                    // is still playing from cache.
                    if (!prepared || waiting) {
                        Log.w(TAG, "Cache stalled at " + lastCachePercent + "% prepared="
                                + host.isPlayerPrepared() + " underrun=" + waiting
                                + " — retrying without wipe");
                        // false keeps the partial cache.
                        host.attemptDownloadRetry(false);
                    }
                }
                // Reposts only while watching, so stopStallWatchdog breaks the cycle even if a run
                // is already queued.
                if (watchingCacheStall) {
                    handler.postDelayed(this, stallCheckIntervalMs);
                }
            }
        };
}
