/*
 * Decides whether the current media plays from a complete local file or through a local caching
 * HTTP proxy, and while proxy-streaming it keeps the playhead behind the downloaded edge.
 * resolveDataSourceUrl runs first for each track: it wipes undersized or partial cache files,
 * registers one cache listener, and returns either a local path or a proxy URL with prefetch
 * started. Listener callbacks move to the UI thread and reach onCacheProgress, which updates the
 * progress views, applies a deferred resume seek and, at 100%, promotes the .download file to the
 * bare media-id file. The activity's playback ticks drive the buffer gate. ProxyStreamCoordinator
 * holds the retry counters, stall watchdog and streaming flags, and calls attemptDownloadRetry
 * through the Host interface.
 */
package com.bridenia.View.player;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.bridenia.DataModel.ObjectModel.Media;
import com.bridenia.DataModel.ObjectModel.SettingsDto;
import com.bridenia.R;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import app.update.AppUtil;
import app.update.CacheFileNameGenerator;
import app.update.ProxyCacheFactory;

import java.io.File;

/**
 * Owns HTTP proxy warm-up and cache gates. Cache fill uses {@link PlayerStreamPrefetcher};
 * playhead is gated in {@link ProxyStreamCoordinator#shouldHoldPlayback}.
 */
final class PlayerCacheDataSource implements ProxyStreamCoordinator.Host {

    private static final String TAG = "PlayerCacheDataSource";
    /**
     * Resume positions at or below this never arm a deferred seek, because armDeferredResumeSeek
     * uses a strict greater-than test.
     */
    private static final int DEFER_RESUME_MIN_POSITION_MS = 3000;

    /**
     * Used twice in evaluateBufferGate: the playhead must be within this distance of the cached
     * end, and must not have advanced for at least this long, to count as stuck.
     */
    private static final long STUCK_PLAYHEAD_MS = 2000;
    /**
     * This value, the check interval and the retry limit are handed unchanged to
     * ProxyStreamCoordinator; the retry limit is also printed in the retry log line.
     */
    private static final long CACHE_STALL_TIMEOUT_MS = 12_000;
    private static final long CACHE_STALL_CHECK_INTERVAL_MS = 4_000;
    private static final int MAX_DOWNLOAD_RETRIES = 3;

    /**
     * Supplies the media, position tracker, views and playback control; cache listener callbacks
     * are moved onto its UI thread before they touch any of these.
     */
    private final PlayerActivity host;
    private final Handler handler;
    private final ProxyStreamCoordinator streamCoordinator;
    /**
     * Reads the proxy URL in the background so the proxy keeps filling the cache apart from the
     * player's own reads; it is restarted after stalls and false completions.
     */
    private final PlayerStreamPrefetcher prefetcher = new PlayerStreamPrefetcher();

    /**
     * The only listener this class registers; it is replaced on every resolveDataSourceUrl and
     * removed in release.
     */
    private CacheListener activeCacheListener;
    private AlertDialog alertWifiDownload;
    private String mediaUrl;
    /**
     * Media id captured when the current listener was created; a listener from an earlier track
     * drops its callbacks once this changes. Stays -1 until the first resolve.
     */
    private int activeCacheMediaId = -1;
    /**
     * True while playback is paused for a cache underrun; only enterBufferWait sets it, and
     * leaveBufferWait, local mode, completion or a track reset clear it.
     */
    private boolean waitingForBuffer;

    /**
     * Proxy URL used to restart prefetch; null in local-file mode, which makes
     * maybeRestartPrefetch do nothing.
     */
    private String activeProxyUrl;
    /**
     * Last playhead position counted as movement and the elapsedRealtime when it was taken; -1 and
     * 0 mean no sample yet, which keeps playheadStuck false.
     */
    private int lastTickPlayheadMs = -1;
    private long lastTickAdvanceAtMs;
    /**
     * Set when the cache reports 100% but promotion of the .download file had to wait;
     * notifyPlayerIdle tries again.
     */
    private boolean pendingFinalize;

    public PlayerCacheDataSource(PlayerActivity host, Handler handler) {
        this.host = host;
        this.handler = handler;
        // The coordinator gets this object as its Host and calls back into attemptDownloadRetry,
        // needsDownloadRetry and isWaitingForBuffer.
        this.streamCoordinator = new ProxyStreamCoordinator(
                this,
                handler,
                MAX_DOWNLOAD_RETRIES,
                CACHE_STALL_TIMEOUT_MS,
                CACHE_STALL_CHECK_INTERVAL_MS
        );
    }

    /**
     * The bare media-id file in the proxy cache dir is the name treated as a complete cached copy.
     */
    private File cacheFile(int mediaId) {
        return new File(ProxyCacheFactory.getCacheDirPath(host), Integer.toString(mediaId));
    }

    /**
     * Partial download in the same dir; while it exists the download counts as unfinished.
     */
    private File downloadTempFile(int mediaId) {
        return new File(ProxyCacheFactory.getCacheDirPath(host), mediaId + ".download");
    }

    /**
     * Matches on the exact URL first, then on equal IntroId query values, then on the completed
     * URL's IntroId equal to mediaId. Example: "...?IntroId=42&t=1" against "...?IntroId=42&t=2"
     * matches; a completed URL with IntroId=42 matches media 42 even if the requested one has no
     * IntroId. Null URLs are parsed as empty strings, and parse errors give false.
     */
    private static boolean isSameMediaStreamUrl(String requestedUrl, String completedUrl, int mediaId) {
        if (requestedUrl != null && requestedUrl.equals(completedUrl)) {
            return true;
        }
        try {
            String requested = Uri.parse(requestedUrl == null ? "" : requestedUrl).getQueryParameter("IntroId");
            String completed = Uri.parse(completedUrl == null ? "" : completedUrl).getQueryParameter("IntroId");
            if (requested != null && requested.equals(completed)) {
                return true;
            }
            return completed != null && completed.equals(Integer.toString(mediaId));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Switches to local-file mode: prefetch, buffer gate and stall watchdog are all turned off, so
     * no retry or pause fires for a file that is already complete.
     */
    private void markLocalPlaybackReady() {
        hideDownloadRetryButton();
        prefetcher.stop();
        activeProxyUrl = null;
        waitingForBuffer = false;
        pendingFinalize = false;
        streamCoordinator.stopStallWatchdog();
        streamCoordinator.setStreamingViaProxy(false);
        streamCoordinator.setDeferResumeSeekUntilCached(false);
    }

    /** Resolves the proxy/local URL and starts background prefetch. */
    public String resolveDataSourceUrl(String mediaUrl) {
        // The shared proxy is built lazily; it is fetched again after the wipe step because that
        // step calls shutdownProxyQuietly first.
        HttpProxyCacheServer proxy = ProxyCacheFactory.proxyServer;
        if (proxy == null) {
            proxy = new HttpProxyCacheServer.Builder(host)
                    .cacheDirectory(new File(ProxyCacheFactory.getCacheDirPath(host)))
                    .fileNameGenerator(new CacheFileNameGenerator())
                    .build();
            ProxyCacheFactory.proxyServer = proxy;
        }
        this.mediaUrl = mediaUrl;
        // With no media the id is -1, so the wipe step is skipped and the listener drops every
        // callback.
        int mediaId = host.media != null ? host.media.getId() : -1;
        activeCacheMediaId = mediaId;
        // The old listener is removed before the new one is registered, so only one track's
        // progress reaches onCacheProgress.
        unregisterCacheListener();
        activeCacheListener = (cachedFile, url, percentsAvailable) -> {
            // Runs off the UI thread; it drops callbacks for a stale track or for a URL that
            // isSameMediaStreamUrl does not match.
            if (mediaId <= 0 || activeCacheMediaId != mediaId || !isSameMediaStreamUrl(this.mediaUrl, url, mediaId)) return;
            host.runOnUiThread(() -> {
                // Checked again on the UI thread, because the track or activity can change between
                // the callback and the posted run.
                if (!host.isActivityAlive() || host.media == null || host.media.getId() != mediaId) return;
                onCacheProgress(percentsAvailable, mediaId);
            });
        };
        long expectedBytes = host.media != null
                ? ProxyCacheFactory.parseMediaSizeBytes(host.media.getMediaSize())
                : 0;
        // Only read here; the flag is consumed elsewhere through consumeWipeCacheOnNextRestart.
        boolean userWipeRefresh = streamCoordinator.isWipeCacheOnNextRestart();
        if (mediaId > 0) {
            boolean hasIncompleteDownload = ProxyCacheFactory.hasIncompleteDownload(host, mediaId);
            File largest = ProxyCacheFactory.findLargestCacheFile(host, mediaId);
            // Example: expectedBytes 10,000,000 sets a 9,000,000 floor, so an 8,500,000-byte file
            // counts as undersized. Any file under 64 KiB is undersized, and with an unknown size
            // (0) only that test applies.
            boolean undersized = largest != null
                    && (largest.length() < 64 * 1024
                    || (expectedBytes > 0 && largest.length() < (long) (expectedBytes * 0.90)));
            // Temp files are wiped only when a wipe was requested for this restart and a partial
            // download exists.
            boolean autoTempWipe = userWipeRefresh && hasIncompleteDownload;
            if (undersized || autoTempWipe) {
                Log.w("ProxyCacheFactory", "prepareCacheForPlayback: wiping incomplete/corrupt cache for media "
                        + mediaId
                        + " incomplete=" + hasIncompleteDownload
                        + " undersized=" + undersized
                        + " wipeTemps=" + userWipeRefresh
                        + (largest != null ? " bareLen=" + largest.length() : ""));
                // The proxy is shut down before any deletion, and a new instance is fetched or
                // built after the wipe.
                ProxyCacheFactory.shutdownProxyQuietly();
                File mediaDir = new File(ProxyCacheFactory.getCacheDirPath(host));
                ProxyCacheFactory.deleteFileFromCache(mediaDir, mediaId);
                ProxyCacheFactory.clearIncompleteDownloadInDir(new File(ProxyCacheFactory.getFilesCacheDirPath(host)), mediaId, true);
                ProxyCacheFactory.clearIncompleteDownloadInDir(ProxyCacheFactory.getAltMediaFolder(host), mediaId, true);
                ProxyCacheFactory.clearIncompleteDownloadInDir(ProxyCacheFactory.getCacheFilesDir(host), mediaId, false);
                // Bare copies in the other folders are deleted only when undersized; a wipe caused
                // only by temp files keeps them.
                if (undersized) {
                    ProxyCacheFactory.deleteWithRetry(new File(ProxyCacheFactory.getCacheFilesDir(host), Integer.toString(mediaId)));
                    ProxyCacheFactory.deleteWithRetry(new File(ProxyCacheFactory.getFilesCacheDirPath(host), Integer.toString(mediaId)));
                    File alt = ProxyCacheFactory.getAltMediaFolder(host);
                    if (alt != null) {
                        ProxyCacheFactory.deleteWithRetry(new File(alt, Integer.toString(mediaId)));
                    }
                }
            }
            proxy = ProxyCacheFactory.proxyServer;
            if (proxy == null) {
                proxy = new HttpProxyCacheServer.Builder(host)
                        .cacheDirectory(new File(ProxyCacheFactory.getCacheDirPath(host)))
                        .fileNameGenerator(new CacheFileNameGenerator())
                        .build();
                ProxyCacheFactory.proxyServer = proxy;
            }
        }
        proxy.registerCacheListener(activeCacheListener, mediaUrl);

        // A complete local copy always wins; the proxy is used only when none is found.
        String localPath = resolveCompleteLocalPath(mediaId, expectedBytes);
        if (localPath != null) {
            markLocalPlaybackReady();
            return localPath;
        }

        // Proxy mode and the stall watchdog start before the URL is returned, so a stall during
        // player preparation can already trigger a retry.
        streamCoordinator.setStreamingViaProxy(true);
        streamCoordinator.startStallWatchdog();
        // Falls back to getProxyUrl with the extra true argument, then to the remote URL itself,
        // in which case prefetch reads the remote URL directly.
        String proxyUrl = proxy.getProxyUrl(mediaUrl);
        if (proxyUrl == null || proxyUrl.isEmpty()) {
            proxyUrl = proxy.getProxyUrl(mediaUrl, true);
        }
        if (proxyUrl == null || proxyUrl.isEmpty()) {
            proxyUrl = mediaUrl;
        }
        activeProxyUrl = proxyUrl;
        prefetcher.start(proxyUrl);
        return proxyUrl;
    }

    /**
     * Returns null unless isCacheSufficient passes. It then makes sure the bare file exists in the
     * proxy cache dir by copying it from the first of three other folders that has it. bare and
     * target name the same file.
     */
    private String resolveCompleteLocalPath(int mediaId, long expectedBytes) {
        if (!ProxyCacheFactory.isCacheSufficient(host, mediaId, expectedBytes)) {
            return null;
        }
        File bare = cacheFile(mediaId);
        File target = new File(ProxyCacheFactory.getCacheDirPath(host), Integer.toString(mediaId));
        boolean available = true;
        // Bring a complete copy from one of the other cache locations into the cache dir.
        if (!target.exists()) {
            File fromCacheFiles = new File(ProxyCacheFactory.getCacheFilesDir(host), Integer.toString(mediaId));
            if (fromCacheFiles.exists()) {
                available = AppUtil.copyFile(fromCacheFiles, target, true);
            } else {
                File fromFilesCache = new File(ProxyCacheFactory.getFilesCacheDirPath(host), Integer.toString(mediaId));
                if (fromFilesCache.exists()) {
                    available = AppUtil.copyFile(fromFilesCache, target, false);
                } else {
                    File alt = ProxyCacheFactory.getAltMediaFolder(host);
                    // When none of the three folders has the file, available is false.
                    available = alt != null && alt.exists() && new File(alt, Integer.toString(mediaId)).exists()
                            ? AppUtil.copyFile(new File(alt, Integer.toString(mediaId)), target, false) : false;
                }
            }
        }
        if (available) {
            return bare.getPath();
        }
        // Even when copying fails, a non-empty bare file with no .download beside it counts as
        // complete.
        boolean cacheFileExists = false;
        try {
            File dir = new File(ProxyCacheFactory.getCacheDirPath(host));
            if (dir.exists()) {
                cacheFileExists = new File(dir, Integer.toString(mediaId)).exists();
            }
        } catch (Exception e) {
            Log.e("ProxyCacheFactory", "isCacheFileExist: ", e);
        }
        if (cacheFileExists && bare.exists() && bare.length() > 0 && !downloadTempFile(mediaId).exists()) {
            return bare.getPath();
        }
        return null;
    }

    /**
     * The coordinator estimates the cached end in ms from the duration and the share of expected
     * bytes already on disk.
     */
    public int getCachedEndMs() {
        return streamCoordinator.estimateCachedEndMs(
                host.positionTracker.getKnownDurationMs(),
                downloadedBytes(),
                expectedBytes()
        );
    }

    /**
     * Local or complete streams are only clamped at 0. Otherwise, with a max seekable position of
     * 40,000, a request for 90,000 becomes 40,000 and -5 becomes 0.
     */
    public int clampSeekToCached(int posMs) {
        if (!isIncompleteStream()) return Math.max(0, posMs);
        return Math.max(0, Math.min(posMs, streamCoordinator.maxSeekablePositionMs(
                host.getDurationMs(),
                downloadedBytes(),
                expectedBytes()
        )));
    }

    /**
     * Arms only while streaming via proxy, with a resume point above 3000 ms and the last percent
     * below 100; in every other case it clears the flag. Example: a resume at 2500 returns false.
     */
    public boolean armDeferredResumeSeek(int resumePosMs) {
        boolean armed = streamCoordinator.isStreamingViaProxy() && resumePosMs > DEFER_RESUME_MIN_POSITION_MS
                && streamCoordinator.getLastCachePercent() < 100;
        streamCoordinator.setDeferResumeSeekUntilCached(armed);
        return armed;
    }

    public void cancelDeferredResumeSeek() {
        streamCoordinator.setDeferResumeSeekUntilCached(false);
    }

    public boolean isResumeSeekDeferred() {
        return streamCoordinator.isDeferResumeSeekUntilCached();
    }

    /**
     * 0 without media; needsDownloadRetry treats 0 or less as an unknown size.
     */
    private long expectedBytes() {
        return host.media != null
                ? ProxyCacheFactory.parseMediaSizeBytes(host.media.getMediaSize())
                : 0;
    }

    /**
     * Takes the largest of .download, .download2, the bare file and the largest cache file, so a 3
     * MB .download next to a 5 MB bare file gives 5 MB. A null largest file is skipped.
     */
    private long downloadedBytes() {
        if (host.media == null) return 0;
        int mediaId = host.media.getId();
        if (mediaId <= 0) return 0;
        File dir = new File(ProxyCacheFactory.getCacheDirPath(host));
        File[] candidates = {
                new File(dir, mediaId + ".download"),
                new File(dir, mediaId + ".download2"),
                cacheFile(mediaId),
                ProxyCacheFactory.findLargestCacheFile(host, mediaId)
        };
        long best = 0;
        for (File f : candidates) {
            if (f != null && f.exists()) {
                best = Math.max(best, f.length());
            }
        }
        return best;
    }

    /**
     * True only in proxy mode while the coordinator reports the cache as incomplete; this gates
     * ticks, seek clamping and false-completion handling.
     */
    public boolean isIncompleteStream() {
        return streamCoordinator.isStreamingViaProxy() && !streamCoordinator.isCacheComplete();
    }

    public boolean isStreamingViaProxy() {
        return streamCoordinator.isStreamingViaProxy();
    }

    public boolean canAutoRetry() {
        return streamCoordinator.canAutoRetry();
    }

    public void setResumePlayAfterRestart(boolean play) {
        streamCoordinator.setResumePlayAfterRestart(play);
    }

    public boolean consumeResumePlayAfterRestart() {
        return streamCoordinator.consumeResumePlayAfterRestart();
    }

    public boolean consumeWipeCacheOnNextRestart() {
        return streamCoordinator.consumeWipeCacheOnNextRestart();
    }

    @Override
    public void attemptDownloadRetry(boolean userRequested) {
        if (!host.isActivityAlive() || host.media == null) {
            return;
        }
        if (!needsDownloadRetry()) {
            hideDownloadRetryButton();
            streamCoordinator.stopStallWatchdog();
            return;
        }
        if (streamCoordinator.isDownloadRetryInProgress()) {
            return;
        }

        // A stall on an automatic retry while playback runs normally restarts only the prefetch,
        // and counts no retry. The stop and start after maybeRestartPrefetch force a fresh fetch
        // even if one was running.
        if (!userRequested && host.isPlayerPrepared() && !waitingForBuffer && host.isPlaybackRequested()) {
            Log.i(TAG, "Cache stall while playing — restarting prefetch, keeping decoder");
            streamCoordinator.markCacheActivity();
            maybeRestartPrefetch();
            if (activeProxyUrl != null) {
                prefetcher.stop();
                prefetcher.start(activeProxyUrl);
            }
            return;
        }

        // A user refresh hides the button and marks the refresh. An automatic retry before the
        // clean restart is used clears the wipe flag, so partial data is kept.
        if (userRequested) {
            hideDownloadRetryButton();
            streamCoordinator.markUserRefresh();
        } else if (!streamCoordinator.isCleanRestartUsed()) {
            streamCoordinator.setWipeCacheOnNextRestart(false);
        }

        // Once automatic retries are used up, the coordinator may arm one clean restart and the
        // retry goes ahead; otherwise the refresh button shows, with the hint only when it was not
        // already visible.
        if (!streamCoordinator.canAutoRetry()) {
            if (!userRequested && streamCoordinator.tryArmCleanRestartAfterFailedResumes()) {
                Log.i(TAG, "Scheduling clean re-download after failed resume attempts");
            } else {
                Log.w(TAG, "Download retries exhausted; showing refresh control");
                boolean alreadyShowing = host.downloadRetryBtn != null
                        && host.downloadRetryBtn.getVisibility() == View.VISIBLE;
                showDownloadRetryButton();
                if (!alreadyShowing && host.parentLayout != null) {
                    showRetryHint();
                }
                return;
            }
        }

        // The counter and the in-progress flag are set before the delay, so repeated calls return
        // early at the in-progress check.
        streamCoordinator.incrementRetryAttempt();
        streamCoordinator.setDownloadRetryInProgress(true);
        streamCoordinator.markCacheActivity();
        hideDownloadRetryButton();

        int attempt = streamCoordinator.getDownloadRetryAttempt();
        String mode = userRequested
                ? " (user, may wipe)"
                : (streamCoordinator.isWipeCacheOnNextRestart()
                ? " (auto, wipe partial & restart)"
                : " (auto, keep partial)");
        Log.i(TAG, "Download/stream retry " + attempt + "/" + MAX_DOWNLOAD_RETRIES + mode);

        // Backoff for automatic retries: attempt 1 waits 2000 ms, 2 waits 4000 and 3 or more wait
        // 6000; a user retry runs at once.
        long delayMs = userRequested ? 0 : Math.min(2000L * Math.max(1, attempt), 6000);
        handler.postDelayed(() -> {
            // When offline, the in-progress flag and the attempt count are undone and the retry is
            // tried again in 3 s; the loop ends when the network returns or the activity stops
            // being alive.
            if (!userRequested && !AppUtil.isNetworkConnected(host)) {
                streamCoordinator.setDownloadRetryInProgress(false);
                streamCoordinator.setDownloadRetryAttempt(Math.max(0, streamCoordinator.getDownloadRetryAttempt() - 1));
                handler.postDelayed(() -> attemptDownloadRetry(false), 3000);
                return;
            }
            host.restartProxyStreamAfterFailure();
        }, delayMs);
    }

    /**
     * An idle player lets the finalize step rename the .download file, which it refuses to do
     * during playback.
     */
    public void notifyPlayerIdle() {
        if (pendingFinalize && tryFinalizeIfComplete(true)) {
            leaveProxyMode();
        }
    }

    /** After the finished file is promoted, playback no longer goes through the proxy. */
    private void leaveProxyMode() {
        streamCoordinator.setStreamingViaProxy(false);
        streamCoordinator.setDeferResumeSeekUntilCached(false);
        waitingForBuffer = false;
        prefetcher.stop();
    }

    /**
     * Once the stream is no longer incomplete, a tick can only end a buffer wait left over from
     * the cache finishing. trackPlayhead runs before the gate, so the stuck time includes this
     * tick.
     */
    public void onPlaybackTick(int posMs) {
        if (!isIncompleteStream()) {
            if (waitingForBuffer && streamCoordinator.isCacheComplete()) {
                leaveBufferWait();
            }
            return;
        }
        if (!host.isPlayerPrepared()) return;
        trackPlayhead(posMs);
        evaluateBufferGate(posMs);
        maybeRestartPrefetch();
    }

    /**
     * Stops background work and the listener; the buffer and finalize flags are left as they are.
     */
    public void release() {
        prefetcher.stop();
        streamCoordinator.stopStallWatchdog();
        unregisterCacheListener();
    }

    /**
     * Also clears the playhead sample, so stuck detection for the next track starts from no data.
     */
    public void resetForNewTrack() {
        prefetcher.stop();
        activeProxyUrl = null;
        waitingForBuffer = false;
        pendingFinalize = false;
        lastTickPlayheadMs = -1;
        lastTickAdvanceAtMs = 0;
        streamCoordinator.resetForNewTrack();
        hideDownloadRetryButton();
    }

    public void clearRetryInProgress() {
        streamCoordinator.setDownloadRetryInProgress(false);
    }

    @Override
    public boolean isWaitingForBuffer() {
        return waitingForBuffer;
    }

    @Override
    public boolean needsDownloadRetry() {
        // False when there is no media, when the cache is sufficient, or when a non-empty bare
        // file with no .download is at least 90% of the expected size (or the size is unknown).
        // Example: with 100 MB expected, a 95 MB bare file needs no retry and an 80 MB one does.
        if (host.media == null) return false;
        int mediaId = host.media.getId();
        long expectedBytes = ProxyCacheFactory.parseMediaSizeBytes(host.media.getMediaSize());
        if (ProxyCacheFactory.isCacheSufficient(host, mediaId, expectedBytes)) return false;
        File completeFile = cacheFile(mediaId);
        if (completeFile.exists() && completeFile.length() > 0
                && !downloadTempFile(mediaId).exists()
                && (expectedBytes <= 0 || completeFile.length() >= (long) (expectedBytes * 0.90))) {
            return false;
        }
        return true;
    }

    /**
     * Any completion reported while the proxy stream is incomplete counts as false; nothing is
     * cleared here.
     */
    public boolean consumeFalseCompletion() {
        return isIncompleteStream();
    }

    /**
     * Pauses in a buffer wait and forces a fresh prefetch, so the proxy keeps downloading past the
     * point where the player stopped.
     */
    public void onFalseCompletion() {
        enterBufferWait();
        if (activeProxyUrl != null) {
            prefetcher.stop();
            prefetcher.start(activeProxyUrl);
        }
    }

    public void hideDownloadRetryButton() {
        if (host.downloadRetryBtn != null) {
            host.downloadRetryBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Shown only while needsDownloadRetry still holds, so a refresh control never appears for a
     * finished download.
     */
    public void showDownloadRetryButton() {
        if (host.downloadRetryBtn == null || !needsDownloadRetry()) {
            return;
        }
        host.downloadRetryBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a fixed, localized hint in a snackbar on the parent layout.
     */
    public void showRetryHint() {
        Snackbar.make(
                        host.parentLayout,
                        "\u062f\u0627\u0646\u0644\u0648\u062f \u0645\u062a\u0648\u0642\u0641 \u0634\u062f. \u0628\u0631\u0627\u06cc \u062a\u0644\u0627\u0634 \u0645\u062c\u062f\u062f \u0631\u0648\u06cc \u0622\u06cc\u06a9\u0646 \u0631\u0641\u0631\u0634 \u0628\u0632\u0646\u06cc\u062f",
                        Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Needs non-null media. It returns when a data file is present, when the Wi-Fi-only setting is
     * off, when Wi-Fi is connected, or when the dialog is already showing. The dialog it shows
     * is kept in alertWifiDownload, and its positive button dismisses it.
     */
    public void warnIfDownloadingWithoutWifi() {
        SettingsDto settings = SettingsDto.getSetting(host);
        boolean downloadOnlyOnWifi = settings != null && settings.isDownloadViaWifi();
        if (ProxyCacheFactory.isDataFilePresent(host, host.media.getId()) || !downloadOnlyOnWifi || AppUtil.isWifiConnected(host)) {
            return;
        }
        if (alertWifiDownload != null && alertWifiDownload.isShowing()) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(host, 0);
        builder.setTitle("\u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a Wifi");
        builder.setMessage(
                "\u0645\u0637\u0627\u0628\u0642 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a\u060c \u0646\u06af\u0647\u062f\u0627\u0631\u06cc \u0641\u0627\u06cc\u0644 \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647 \u062a\u0631\u062c\u06cc\u062d\u0627\u064b \u0628\u0627 Wifi \u0627\u0646\u062c\u0627\u0645 \u0645\u06cc\u200c\u0634\u0648\u062f. \u067e\u062e\u0634 \u0627\u062f\u0627\u0645\u0647 \u0645\u06cc\u200c\u06cc\u0627\u0628\u062f\u061b \u062f\u0631 \u0635\u0648\u0631\u062a \u0627\u0645\u06a9\u0627\u0646 \u0628\u0647 Wifi \u0645\u062a\u0635\u0644 \u0634\u0648\u06cc\u062f \u062a\u0627 \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0627\u0645\u0644 \u0630\u062e\u06cc\u0631\u0647 \u0634\u0648\u062f.");
        builder.setPositiveButton("\u0628\u0627\u0634\u0647", (dialogInterface, i2) -> {
            if (alertWifiDownload != null) {
                alertWifiDownload.dismiss();
            }
        });
        builder.setCancelable(true);
        alertWifiDownload = builder.show();
    }

    /**
     * Does nothing in local or complete mode, without a proxy URL, or while a prefetch is already
     * running.
     */
    private void maybeRestartPrefetch() {
        if (!isIncompleteStream() || activeProxyUrl == null) return;
        if (prefetcher.isRunning()) return;
        prefetcher.start(activeProxyUrl);
    }

    /**
     * Idempotent. It logs the position, cached end and percent, restarts prefetch and then asks
     * the activity to pause.
     */
    private void enterBufferWait() {
        if (waitingForBuffer) return;
        waitingForBuffer = true;
        Log.i(TAG, "Cache underrun — pausing playhead at " + host.getCurrentPositionMs()
                + "ms cacheEnd=" + getCachedEndMs() + "ms percent=" + streamCoordinator.getLastCachePercent());
        maybeRestartPrefetch();
        host.pauseForCacheUnderrun();
    }

    /**
     * Example: with a cached end of 30,000, a position of 28,500 is at the edge, since it is at
     * least 28,000; if the playhead last moved 2000 ms or more ago while play was requested, it is
     * stuck. A cached end of 2000 or less is never an edge. While waiting, playback resumes when
     * the coordinator sees enough buffer or the cache is complete.
     */
    private void evaluateBufferGate(int posMs) {
        int knownDuration = host.positionTracker.getKnownDurationMs();
        long downloaded = downloadedBytes();
        int cachedEndMs = getCachedEndMs();
        long now = SystemClock.elapsedRealtime();
        boolean stuckAtEdge = cachedEndMs > STUCK_PLAYHEAD_MS
                && posMs >= cachedEndMs - STUCK_PLAYHEAD_MS;
        boolean playheadStuck = host.isPlaybackRequested()
                && lastTickAdvanceAtMs > 0
                && now - lastTickAdvanceAtMs >= STUCK_PLAYHEAD_MS
                && stuckAtEdge;

        if (!waitingForBuffer) {
            if (host.isPlaybackRequested() && (playheadStuck
                    || streamCoordinator.shouldHoldPlayback(posMs, knownDuration, downloaded, expectedBytes()))) {
                enterBufferWait();
            }
            return;
        }

        if (streamCoordinator.hasEnoughBufferToResume(posMs, knownDuration, downloaded, expectedBytes())
                || streamCoordinator.isCacheComplete()) {
            leaveBufferWait();
        }
    }

    private void leaveBufferWait() {
        if (!waitingForBuffer) return;
        waitingForBuffer = false;
        Log.i(TAG, "Cache filled — resuming playhead");
        host.resumeAfterCacheFilled();
    }

    /**
     * The target is the pending seek, or else the resume position; with neither, the flag is
     * cleared. The flag is cleared before the seek, so a throwing seek is not tried again.
     */
    private void maybeApplyDeferredResumeSeek(int percentage) {
        if (!streamCoordinator.isDeferResumeSeekUntilCached() || !host.isPlayerPrepared()) return;

        int targetMs = host.positionTracker.getPendingSeekPosition();
        if (targetMs <= 0) {
            targetMs = host.positionTracker.getResumePosition();
        }
        if (targetMs <= 0) {
            streamCoordinator.setDeferResumeSeekUntilCached(false);
            return;
        }

        int knownDurationMs = host.positionTracker.getKnownDurationMs();
        if (!streamCoordinator.hasEnoughCacheForResume(targetMs, knownDurationMs, percentage)) {
            return;
        }

        streamCoordinator.setDeferResumeSeekUntilCached(false);
        try {
            host.applyDeferredResumeSeek(targetMs);
        } catch (Exception e) {
            Log.w(TAG, "maybeApplyDeferredResumeSeek: ", e);
        }
    }

    /**
     * Buffer gate and retry button react only when onCacheProgressUpdated returns true for a value
     * below 100.
     */
    private void onCacheProgress(int pct, int mediaId) {
        if (streamCoordinator.onCacheProgressUpdated(pct)) {
            if (pct < 100) {
                hideDownloadRetryButton();
                if (waitingForBuffer) {
                    evaluateBufferGate(host.getCurrentPositionMs());
                }
            }
        }

        maybeApplyDeferredResumeSeek(pct);

        // The second progress bar shows only during a buffer wait; the main bar follows the
        // auto-download setting.
        host.downloadProgressBar2.setVisibility(waitingForBuffer ? View.VISIBLE : View.GONE);
        host.downloadProgressBar.setVisibility(PlayerBase.settingsDto.isAutoDownload() ? View.VISIBLE : View.GONE);
        host.downloadProgressBar.setProgress(pct);

        // At 100, pendingFinalize is set and promotion is allowed only when play is not requested
        // or a buffer wait is active. On success, proxy mode ends and playback resumes; otherwise
        // only the icon changes and notifyPlayerIdle finishes later.
        if (pct >= 100) {
            host.downloadProgressBar.setVisibility(View.GONE);
            hideDownloadRetryButton();
            streamCoordinator.stopStallWatchdog();

            pendingFinalize = true;
            boolean idle = !host.isPlaybackRequested() || waitingForBuffer;
            if (tryFinalizeIfComplete(idle)) {
                leaveProxyMode();
                host.imgDlCnt.setImageResource(R.drawable.ic_download_cnt_file);
                host.resumeAfterCacheFilled();
            } else {
                host.imgDlCnt.setImageResource(R.drawable.ic_download_cnt_file);
            }
            return;
        }

        // Below 100, the downloading icon is set only while the main bar is hidden.
        if (host.downloadProgressBar.getVisibility() != View.VISIBLE) {
            host.imgDlCnt.setImageResource(R.drawable.ic_download_cnt_dwn);
            if (PlayerBase.settingsDto.isAutoDownload()) {
                host.downloadProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only a jump of more than 400 ms counts as movement. Example: from 10,000 a tick at 10,300
     * keeps the old time, while 10,500 records a new sample.
     */
    private void trackPlayhead(int posMs) {
        long now = SystemClock.elapsedRealtime();
        if (lastTickPlayheadMs < 0 || Math.abs(posMs - lastTickPlayheadMs) > 400) {
            lastTickPlayheadMs = posMs;
            lastTickAdvanceAtMs = now;
        }
    }

    /**
     * A .download file looks complete at 98% of the expected size, or above 256 KiB when the size
     * is unknown (for 50,000,000 expected, that is 49,000,000). Promotion shuts the proxy down,
     * replaces the bare file by rename or by copy and delete, and clears pendingFinalize only on
     * success. Without a .download, the bare file must exist with no incomplete download.
     */
    private boolean tryFinalizeIfComplete(boolean allowPromote) {
        if (host.media == null) return false;
        int mediaId = host.media.getId();
        long expectedBytes = expectedBytes();
        File dir = new File(ProxyCacheFactory.getCacheDirPath(host));
        File dl = new File(dir, mediaId + ".download");
        File bare = new File(dir, Integer.toString(mediaId));

        if (dl.exists()) {
            long dlLen = dl.length();
            boolean dlLooksComplete = expectedBytes > 0
                    ? dlLen >= (long) (expectedBytes * 0.98)
                    : dlLen > 256 * 1024;
            if (!dlLooksComplete || !allowPromote) {
                return false;
            }
            ProxyCacheFactory.shutdownProxyQuietly();
            try {
                // A short pause on the calling thread after the proxy shutdown, before the files
                // are deleted or renamed.
                Thread.sleep(80);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            if (bare.exists()) {
                ProxyCacheFactory.deleteWithRetry(bare);
            }
            boolean promoted = dl.renameTo(bare);
            if (!promoted) {
                promoted = AppUtil.copyFile(dl, bare, false);
                if (promoted) {
                    ProxyCacheFactory.deleteWithRetry(dl);
                }
            }
            if (promoted) {
                ProxyCacheFactory.promoteCompletedCache(host, mediaId);
            }
            if (!promoted || !bare.exists()) return false;
        } else if (!bare.exists() || ProxyCacheFactory.hasIncompleteDownload(host, mediaId)) {
            return false;
        }
        pendingFinalize = false;
        ProxyCacheFactory.promoteCompletedCache(host, mediaId);
        return true;
    }

    /**
     * Builds a proxy when none exists, so unregister has a target. Errors are logged, and the
     * field is cleared in every case.
     */
    private void unregisterCacheListener() {
        if (activeCacheListener == null) return;
        try {
            HttpProxyCacheServer proxy = ProxyCacheFactory.proxyServer;
            if (proxy == null) {
                proxy = new HttpProxyCacheServer.Builder(host)
                        .cacheDirectory(new File(ProxyCacheFactory.getCacheDirPath(host)))
                        .fileNameGenerator(new CacheFileNameGenerator())
                        .build();
                ProxyCacheFactory.proxyServer = proxy;
            }
            proxy.unregisterCacheListener(activeCacheListener);
        } catch (Exception e) {
            Log.e(TAG, "unregisterCacheListener: ", e);
        }
        activeCacheListener = null;
    }

    /**
     * Host callbacks for the coordinator are passed straight to the activity.
     */
    @Override
    public boolean isPlayerPrepared() {
        return host.isPlayerPrepared();
    }

    @Override
    public boolean isActivityAlive() {
        return host.isActivityAlive();
    }
}
