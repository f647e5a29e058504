/*
 * Tracks the disk cache of media items, keyed by an integer index, across four directories:
 * "video-cache" under the app cache dir, "video-cache" under the files dir, an optional SD-card
 * media folder, and a public folder whose path comes from shared preferences. Each item can have a
 * data file named after the index and partial files ending in ".download" or ".download2". Query
 * methods check these names for presence, progress and size. Delete methods remove them with
 * retries, shutting down the shared static proxyServer when files stay put. setCacheFilesPath
 * stores the public path and rebuilds that proxy.
 */
package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.danikula.videocache.HttpProxyCacheServer;
import com.bridenia.DataModel.RealmDTO.MediaRO;
import com.bridenia.R;
import com.bridenia.View.player.PlayerActivity;

import java.io.File;

public abstract class ProxyCacheFactory {
    /**
     * Shared proxy instance, replaced by setCacheFilesPath and set to null by
     * shutdownProxyQuietly, so readers must expect null.
     */
    public static HttpProxyCacheServer proxyServer;

    /**
     * Starts a background move into the media folder (XOR-coded, as the public copies are) only
     * when the files-dir cache or the SD-card folder lists at least one entry. AsyncTask.execute
     * queues it on AsyncTask's serial executor, so this returns at once.
     */
    public static void migrateLegacyCache(Activity activity) {
        File cacheDir = new File(getFilesCacheDirPath(activity));
        File cacheDir2 = getAltMediaFolder(activity);
        File dest = getMediaFolder(activity);
        if ((cacheDir.exists() && AppUtil.isNonEmpty(cacheDir.list())) || (cacheDir2 != null && cacheDir2.exists() && AppUtil.isNonEmpty(cacheDir2.list()))) {
            AsyncTask.execute(() -> {
                AppUtil.moveNumericFiles(cacheDir, dest, true);
                AppUtil.moveNumericFiles(cacheDir2, dest, true);
            });
        }
    }

    /**
     * The cache-dir copy is removed outright. The files-dir and SD-card data files go only when a
     * partial file existed. In the public folder only partial files go and the data file stays.
     */
    public static void deleteCacheFiles(Context ctx, int index) {
        deleteFileFromCache(new File(getCacheDirPath(ctx)), index);
        clearIncompleteDownloadInDir(new File(getFilesCacheDirPath(ctx)), index, true);
        clearIncompleteDownloadInDir(getAltMediaFolder(ctx), index, true);
        clearIncompleteDownloadInDir(getCacheFilesDir(ctx), index, false);
    }

    /**
     * Existence is sampled before deleting, because afterwards the partial files are gone. Despite
     * its name, alwaysDeleteData still removes the data file only when a partial file was found. A
     * null or missing dir does nothing, and exceptions are logged and reported instead of thrown.
     */
    public static void clearIncompleteDownloadInDir(File dir, int index, boolean alwaysDeleteData) {
        try {
            if (dir != null) {
                if (dir.exists()) {
                    File data = new File(dir, Integer.toString(index));
                    File download = new File(dir, index + ".download");
                    File downloadTmp = new File(dir, index + ".download2");
                    boolean downloadFileExist = download.exists() || downloadTmp.exists();
                    deleteWithRetry(download);
                    deleteWithRetry(downloadTmp);
                    if (alwaysDeleteData && downloadFileExist) {
                        deleteWithRetry(data);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ProxyCacheFactory", "clearIncompleteDownloadInDir: ", e);
            AppUtil.reportException(e);
        }
    }

    /**
     * Copies the cache-dir data file into the public folder. Returns true at once if the public
     * copy exists, and false if the source is missing, empty or still has a ".download" beside it.
     * Example: public absent, source 5000 bytes, no ".download" file, so the result is whatever
     * copyFile returns.
     */
    public static boolean promoteCompletedCache(Context ctx, int index) {
        File validFile = new File(getCacheDirPath(ctx), Integer.toString(index));
        File publicFile = new File(getCacheFilesDir(ctx), Integer.toString(index));
        if (publicFile.exists() || !validFile.exists() || validFile.length() <= 0) {
            return publicFile.exists();
        }
        File localTmpValidFile = new File(getCacheDirPath(ctx), index + ".download");
        if (localTmpValidFile.exists()) {
            return false;
        }
        return AppUtil.copyFile(validFile, publicFile, true);
    }

    /** A finished download: its media now counts as downloaded (open state 1). */
    public static void markDownloadComplete(Context ctx, int index) {
        MediaRO.download(MediaRO.getMedia(index));
    }

    /**
     * Asks the player to release its lock on the item, and shuts the proxy down when it reports
     * true. Then it tries all four directories, and retries once after a shutdown and a 120 ms
     * pause when nothing was deleted. It returns true if anything was deleted or nothing remains.
     * Example: files absent everywhere gives false on both passes, stillExists false, so the
     * result is true.
     */
    public static boolean releaseAndDeleteCache(Context ctx, int index) {
        boolean download;
        try {
            download = PlayerActivity.releaseCacheFileLock(index);
        } catch (Exception e) {
            Log.w("ProxyCacheFactory", "releaseCacheFileLock: ", e);
            download = false;
        }
        if (download) {
            // A lock failure counts as false, so the first pass then runs with the proxy still up.
            shutdownProxyQuietly();
        }
        // every directory is cleaned, so no short-circuit here
        boolean deletedPublic = deleteFileFromCache(getCacheFilesDir(ctx), index);
        boolean deletedFiles = deleteFileFromCache(new File(getFilesCacheDirPath(ctx)), index);
        boolean deletedCache = deleteFileFromCache(new File(getCacheDirPath(ctx)), index);
        boolean deletedAlt = deleteFileFromCache(getAltMediaFolder(ctx), index);
        boolean deleted = deletedPublic || deletedFiles || deletedCache || deletedAlt;
        // The second pass runs only after the proxy is gone and a short pause has passed.
        if (!deleted) {
            shutdownProxyQuietly();
            try {
                Thread.sleep(120L);
            } catch (InterruptedException e2) {
                // Restores the interrupt flag and still goes on with the second pass.
                Thread.currentThread().interrupt();
            }
            deletedPublic = deleteFileFromCache(getCacheFilesDir(ctx), index);
            deletedFiles = deleteFileFromCache(new File(getFilesCacheDirPath(ctx)), index);
            deletedCache = deleteFileFromCache(new File(getCacheDirPath(ctx)), index);
            deletedAlt = deleteFileFromCache(getAltMediaFolder(ctx), index);
            deleted = deletedPublic || deletedFiles || deletedCache || deletedAlt;
        }
        if (!deleted) {
            // nothing was deleted; succeed only if nothing is left
            boolean stillExists = hasCacheFiles(getCacheFilesDir(ctx), index)
                || hasCacheFiles(new File(getFilesCacheDirPath(ctx)), index)
                || hasCacheFiles(new File(getCacheDirPath(ctx)), index)
                || hasCacheFiles(getAltMediaFolder(ctx), index);
            if (stillExists) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each delete result sits in its own variable, so all three names are tried even after one
     * succeeds. Returns true if any was removed, and false for a null or missing dir or on an
     * exception.
     */
    public static boolean deleteFileFromCache(File dir, int index) {
        try {
            if (dir != null && dir.exists()) {
                File data = new File(dir, Integer.toString(index));
                File download = new File(dir, index + ".download");
                File downloadTmp = new File(dir, index + ".download2");
                boolean deletedData = deleteWithRetry(data);
                boolean deletedDownload = deleteWithRetry(download);
                boolean deletedDownloadTmp = deleteWithRetry(downloadTmp);
                if (deletedData || deletedDownload || deletedDownloadTmp) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("ProxyCacheFactory", "deleteFileFromCache: ", e);
            AppUtil.reportException(e);
        }
        return false;
    }

    /**
     * Picks the longest non-empty data file in the order public, cache-dir, files-dir, SD-card.
     * The strict ">" keeps the earlier file on a tie. Example: public 0 bytes, cache-dir 2 MB,
     * files-dir 3 MB gives the files-dir file. Returns null when none qualifies.
     */
    public static File findLargestCacheFile(Context ctx, int index) {
        File file1 = new File(getCacheFilesDir(ctx), Integer.toString(index));
        File file2 = new File(getCacheDirPath(ctx), Integer.toString(index));
        File file3 = new File(getFilesCacheDirPath(ctx), Integer.toString(index));
        File file4 = getAltMediaFolder(ctx) != null ? new File(getAltMediaFolder(ctx), Integer.toString(index)) : null;
        File best = null;
        File[] files = { file1, file2, file3, file4 };
        for (File file : files) {
            if (file != null && file.exists() && file.length() > 0 && (best == null || file.length() > best.length())) {
                best = file;
            }
        }
        return best;
    }

    /**
     * Off the main looper thread it retries four times after sleeps of 40, 80, 120 and 160 ms, 400
     * ms in all. On the main thread it skips straight to the rename, and an interrupt ends the
     * loop with the flag restored.
     */
    public static boolean deleteWithRetry(File file) {
        if (!file.exists()) return false;
        if (file.delete()) return true;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            for (int i = 0; i < 4; i++) {
                try {
                    Thread.sleep(40L * (i + 1));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                if (file.delete()) return true;
            }
        }
        // last resort: move the file aside and delete the renamed copy
        File trash = new File(file.getAbsolutePath() + ".trash_" + System.currentTimeMillis());
        if (file.renameTo(trash)) {
            trash.delete();
        }
        // Success means the original path is gone, so a rename that worked counts even if deleting
        // the trash copy failed.
        return !file.exists();
    }

    public static String getCacheDirPath(Context ctx) {
        String path = ctx.getCacheDir() + File.separator + "video-cache";
        // Only the "/data/user/0/" prefix is rewritten to "/data/data/"; paths for other users are
        // returned unchanged.
        if (path.contains("/data/user/0/")) {
            path = path.replace("/data/user/0/", "/data/data/");
        }
        return path;
    }

    public static String getFilesCacheDirPath(Context ctx) {
        String path = ctx.getFilesDir() + File.separator + "video-cache";
        if (path.contains("/data/user/0/")) {
            path = path.replace("/data/user/0/", "/data/data/");
        }
        return path;
    }

    /**
     * Uses the external files dir, or the internal files dir when there is none, plus a subfolder
     * named after the app_name resource. A failed mkdirs is only logged and the path is still
     * returned. Each call may create the directory, including calls through getCacheFilesDir.
     */
    public static File getMediaFolder(Context ctx) {
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        File mediaDir = new File(base, ctx.getResources().getString(R.string.app_name));
        if (!mediaDir.exists() && !mediaDir.mkdirs()) {
            Log.w("ProxyCacheFactory", "Could not create media folder: " + mediaDir);
        }
        return mediaDir;
    }

    /**
     * Returns null when no SD card is found, and never creates the folder.
     */
    public static File getAltMediaFolder(Context ctx) {
        File sdCard = AppUtil.findSdCardDirectory(ctx);
        return sdCard == null ? null : new File(sdCard, ctx.getResources().getString(R.string.app_name));
    }

    /**
     * The stored "cacheFilesPath" wins, and the media folder path is only the default. Mode 0 is
     * Context.MODE_PRIVATE.
     */
    public static File getCacheFilesDir(Context ctx) {
        String defaultPath = getMediaFolder(ctx).getPath();
        // reading the field runs AppPreferences' static initializer
        int prefsState = AppPreferences.state;
        SharedPreferences prefs = ctx.getSharedPreferences("com.bridenia_preferences", 0);
        String cachePath = prefs.getString("cacheFilesPath", defaultPath);
        return new File(cachePath);
    }

    /**
     * The checks short-circuit, so later directories are skipped once one partial file is found.
     */
    public static boolean hasIncompleteDownload(Context ctx, int index) {
        return hasIncompleteDownloadInDir(new File(getCacheDirPath(ctx)), index)
            || hasIncompleteDownloadInDir(new File(getFilesCacheDirPath(ctx)), index)
            || hasIncompleteDownloadInDir(getAltMediaFolder(ctx), index)
            || hasIncompleteDownloadInDir(getCacheFilesDir(ctx), index);
    }

    public static boolean hasIncompleteDownloadInDir(File dir, int index) {
        return dir != null && dir.exists() && (
            new File(dir, index + ".download").exists() ||
            new File(dir, index + ".download2").exists()
        );
    }

    /**
     * Checks the public, files-dir and SD-card data files, but not the cache dir. Otherwise it may
     * copy the cache-dir file into the public folder as a side effect, and any exception yields
     * false.
     */
    public static boolean isCacheFileExist(Context ctx, int index) {
        try {
            if (isDataFilePresent(ctx, index)) return true;
            return promoteCompletedCache(ctx, index);
        } catch (Exception e) {
            Log.e("ProxyCacheFactory", "isCacheFileExist: ", e);
        }
        return false;
    }

    public static boolean isDataFilePresent(Context ctx, int index) {
        try {
            File pubDir = getCacheFilesDir(ctx);
            // Existence alone counts here, so a zero-length data file still returns true.
            if (pubDir.exists() && new File(pubDir, Integer.toString(index)).exists()) return true;
            File filesDir = new File(getFilesCacheDirPath(ctx));
            if (filesDir.exists() && new File(filesDir, Integer.toString(index)).exists()) return true;
            File altDir = getAltMediaFolder(ctx);
            return altDir != null && altDir.exists()
                && new File(altDir, Integer.toString(index)).exists();
        } catch (Exception e) {
            Log.e("ProxyCacheFactory", "isDataFilePresent: ", e);
        }
        return false;
    }

    /**
     * Any partial file anywhere fails the check, and the largest data file must be at least 64
     * KiB. A non-positive expectedSize means the size is unknown and the file is accepted.
     * Otherwise the file needs 90% of it. Example: expected 10,000,000 needs 9,000,000, so an
     * 8,500,000-byte file fails.
     */
    public static boolean isCacheSufficient(Context ctx, int index, long expectedSize) {
        if (hasIncompleteDownload(ctx, index)) return false;
        File file = findLargestCacheFile(ctx, index);
        if (file == null) return false;
        if (file.length() < 64 * 1024L) return false;
        if (expectedSize <= 0) return true;
        return file.length() >= (long) (expectedSize * 0.9);
    }

    /**
     * True if the data file or either partial name exists; a null or missing dir gives false.
     */
    public static boolean hasCacheFiles(File dir, int index) {
        return dir != null && dir.exists() && (
            new File(dir, Integer.toString(index)).exists() ||
            new File(dir, index + ".download").exists() ||
            new File(dir, index + ".download2").exists()
        );
    }

    /**
     * No copy is made when one side is empty; the other array itself is returned, and a is
     * returned when both are empty. Otherwise a's elements come before b's.
     */
    public static File[] mergeFileArrays(File[] a, File[] b) {
        if (!AppUtil.isNonEmpty(b)) return a;
        if (!AppUtil.isNonEmpty(a)) return b;
        File[] merged = new File[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }

    /**
     * Returns 0 for null, blank or unparseable text. Two decimal-separator characters and commas
     * become dots, so "1,5 MB" reads as 1.5. Text with two separators, such as "1,024.5", becomes
     * "1.024.5", which Double.parseDouble rejects, so the result is 0.
     */
    public static long parseMediaSizeBytes(String sizeText) {
        if (sizeText == null || sizeText.trim().isEmpty()) return 0L;
        try {
            String normalized = sizeText.trim()
                .replace('\u066b', '.')
                .replace('\u06d4', '.')
                .replace(',', '.');
            StringBuilder numberOnly = new StringBuilder();
            for (int i = 0; i < normalized.length(); i++) {
                char c = normalized.charAt(i);
                char mapped = c;
                // Two Unicode digit ranges are mapped onto ASCII '0'-'9'. Every other non-digit,
                // non-dot character is dropped from the number.
                if (c >= 0x06F0 && c <= 0x06F9) mapped = (char) (c - 0x06F0 + '0');
                else if (c >= 0x0660 && c <= 0x0669) mapped = (char) (c - 0x0660 + '0');
                if ((mapped >= '0' && mapped <= '9') || mapped == '.') numberOnly.append(mapped);
            }
            if (numberOnly.length() == 0) return 0L;
            double value = Double.parseDouble(numberOnly.toString());
            String lower = normalized.toLowerCase();
            // Units are tested from largest down, because "gb", "mb" and "kb" all contain "b".
            // Example: "1.5 GB" gives 1.5 × 1024³ = 1,610,612,736 bytes.
            if (lower.contains("gb") || lower.contains("\u06af\u06cc\u06af")) return (long) (value * 1024 * 1024 * 1024);
            if (lower.contains("mb") || lower.contains("\u0645\u06af")) return (long) (value * 1024 * 1024);
            if (lower.contains("kb") || lower.contains("\u06a9\u06cc\u0644")) return (long) (value * 1024);
            // Any remaining text containing "b" counts as plain bytes.
            if (lower.contains("b") || lower.contains("\u0628\u0627\u06cc\u062a")) return (long) value;
            // With no unit, values of at least 100000 are taken as bytes and smaller ones as
            // megabytes, so "250" gives 262,144,000.
            if (value >= 100000) return (long) value;
            return (long) (value * 1024 * 1024);
        } catch (Exception e) {
            Log.w("ProxyCacheFactory", "parseMediaSizeBytes: " + sizeText, e);
        }
        return 0L;
    }

    public static void setCacheFilesPath(ContextWrapper ctx, String path) {
        // reading the field runs AppPreferences' static initializer
        int prefsState = AppPreferences.state;
        SharedPreferences prefs = ctx.getSharedPreferences("com.bridenia_preferences", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cacheFilesPath", path);
        // apply() writes asynchronously, but later reads through the same preferences object see
        // the new value at once.
        editor.apply();
        // The rebuilt proxy caches into getCacheDirPath; the previous instance is shut down first.
        shutdownProxyQuietly();
        proxyServer = new HttpProxyCacheServer.Builder(ctx)
            .cacheDirectory(new File(getCacheDirPath(ctx)))
            .fileNameGenerator(new CacheFileNameGenerator())
            .build();
    }

    public static void shutdownProxyQuietly() {
        try {
            if (proxyServer != null) {
                proxyServer.shutdown();
            }
        } catch (Exception e) {
            Log.w("ProxyCacheFactory", "shutdownProxyQuietly: ", e);
        } finally {
            // Runs in finally, so the field is cleared even when shutdown throws, and a second
            // call does nothing.
            proxyServer = null;
        }
    }
}
