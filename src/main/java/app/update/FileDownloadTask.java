/*
 * Downloads a URL to a local file on a background thread and reports progress as integer codes to
 * a MediaInfoItemAction listener. It resumes a partial temporary file with HTTP Range requests.
 * doInBackground takes a URL and a destination path and calls downloadToFile up to three times in
 * resume mode, pausing longer after each failure. It then tries once more from scratch and finally
 * moves the temporary file onto the destination by rename or copy. The listener gets 0 before
 * starting, 0 to 99 while bytes arrive when the total size is known, 100 after success, -1 on
 * cancellation and -2 on failure.
 */
package app.update;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;


import com.bridenia.View.adapter.MediaInfoItemAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileDownloadTask extends AsyncTask {
    /**
     * Receives every status code; doInBackground sets it to null after a failure so that
     * onPostExecute does not follow -2 with 100.
     */
    public MediaInfoItemAction progressListener;

    /**
     * Closes a stream while ignoring null and IOException, so cleanup in finally blocks cannot
     * replace the earlier result with an exception.
     */
    public static void closeOutputStream(FileOutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Any exception from disconnect is swallowed for the same reason as the stream helpers.
     */
    public static void disconnectQuietly(HttpURLConnection conn) {
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A missing file is a no-op, and a failed delete is only logged, so callers continue and later
     * steps must cope with a leftover file.
     */
    public static void deleteFile(File f) {
        if (f.exists() && !f.delete()) {
            String path = f.getAbsolutePath();
            Log.w("DownloadFileAsync", "Could not delete " + path);
        }
    }

    /**
     * Reads the full resource size, preferring the total after the last slash in Content-Range,
     * e.g. "bytes 500-1999/2000" gives 2000, and otherwise Content-Length. Returns -1 when neither
     * header gives a number or parsing throws.
     */
    public static long getTotalLength(HttpURLConnection conn) {
        try {
            String contentRange = conn.getHeaderField("Content-Range");
            if (contentRange != null) {
                int slash = contentRange.lastIndexOf('/');
                if (slash >= 0 && slash < contentRange.length() - 1) {
                    String totalPart = contentRange.substring(slash + 1).trim();
                    // An unknown total written as "*" falls through to Content-Length.
                    if (!"*".equals(totalPart)) {
                        return Long.parseLong(totalPart);
                    }
                }
            }
            String contentLength = conn.getHeaderField("Content-Length");
            if (contentLength != null && !contentLength.isEmpty()) {
                return Long.parseLong(contentLength.trim());
            }
        } catch (Exception ignored) {
        }
        return -1L;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        String[] urls = (String[]) params;
        if (urls != null && urls.length >= 2 && urls[0] != null && urls[1] != null) {
            File destinationFile = new File(urls[1]);
            // Bytes are collected in a sibling file ending in .download2 and moved onto the
            // destination only once complete, so a failed attempt leaves a partial file for the
            // next attempt to resume from.
            File tempFile = new File(urls[1] + ".download2");
            boolean downloadOk = false;

            // Up to three resume attempts, stopping at the first success or on cancellation.
            for (int attempt = 1; attempt <= 3 && !isCancelled(); attempt++) {
                downloadOk = downloadToFile(urls[0], tempFile, true);
                if (!downloadOk) {
                    Log.w("DownloadFileAsync", "Resume download attempt " + attempt + "/3 failed");
                    if (attempt < 3 && !isCancelled()) {
                        try {
                            // The pause grows linearly: 2 seconds after the first failure and 4
                            // after the second, with no pause after the third.
                            Thread.sleep(attempt * 2000L);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and leaves the loop; the fresh download
                            // below still runs unless the task was cancelled.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                } else {
                    break;
                }
            }

            if (!downloadOk && !isCancelled()) {
                Log.w("DownloadFileAsync",
                        "Resume attempts exhausted — wiping partial and re-downloading from scratch");
                // Clears the partial temp file, any existing destination and a sibling .download
                // file before one last download with resume disabled.
                deleteFile(tempFile);
                deleteFile(destinationFile);
                deleteFile(new File(urls[1] + ".download"));
                downloadOk = downloadToFile(urls[0], tempFile, false);
            }

            // Cancellation is reported as -1 and keeps the listener; AsyncTask does not call
            // onPostExecute for a cancelled task.
            if (isCancelled()) {
                String[] errCancelled = {"-1"};
                MediaInfoItemAction listener = this.progressListener;
                if (listener != null) {
                    listener.dispatch(Integer.parseInt(errCancelled[0]));
                }
            } else if (!downloadOk) {
                String[] errFailed = {"-2"};
                MediaInfoItemAction listener = this.progressListener;
                if (listener != null) {
                    listener.dispatch(Integer.parseInt(errFailed[0]));
                }
                this.progressListener = null;
            } else {
                // Set only when the destination exists with a non-empty length after the move;
                // otherwise the outcome is reported as -2.
                boolean finalized = false;
                if (tempFile.exists() && tempFile.length() > 0L) {
                    File parentDir = destinationFile.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    // The destination is removed first because renameTo can fail when the target
                    // exists; a rename that still fails falls back to a byte copy.
                    deleteFile(destinationFile);
                    if (tempFile.renameTo(destinationFile)) {
                        if (destinationFile.exists() && destinationFile.length() > 0L) {
                            finalized = true;
                        }
                    } else {
                        Log.w("DownloadFileAsync", "renameTo failed; copying " + tempFile + " -> " + destinationFile);
                        FileInputStream fis = null;
                        FileOutputStream fos = null;

                        try {
                            fis = new FileInputStream(tempFile);
                            // Opened without append, so any content left in the destination is
                            // overwritten.
                            fos = new FileOutputStream(destinationFile, false);
                            byte[] buf = new byte[8192];

                            int read;
                            while ((read = fis.read(buf)) > 0) {
                                fos.write(buf, 0, read);
                            }
                            fos.flush();

                            // The temp file is deleted only after the copy has been flushed, so a
                            // copy that throws leaves it in place.
                            deleteFile(tempFile);
                            if (destinationFile.exists() && destinationFile.length() > 0L) {
                                finalized = true;
                            }
                        } catch (IOException copyEx) {
                            String msg = copyEx.getMessage();
                            Log.e("DownloadFileAsync", "copyFile: " + msg);
                        } finally {
                            closeInputStream(fis);
                            closeOutputStream(fos);
                        }
                    }
                }

                if (!finalized) {
                    String[] errFailed = {"-2"};
                    MediaInfoItemAction listener = this.progressListener;
                    if (listener != null) {
                        listener.dispatch(Integer.parseInt(errFailed[0]));
                    }
                    this.progressListener = null;
                }
            }
            return null;
        } else {
            String[] errFailed = {"-2"};
            MediaInfoItemAction listener = this.progressListener;
            if (listener != null) {
                listener.dispatch(Integer.parseInt(errFailed[0]));
            }
            this.progressListener = null;
            return null;
        }
    }

    /**
     * Performs one HTTP GET into tmpFile. It returns true only when the stream ended without
     * cancellation and the file is non-empty, and, when the total size is known, at least that
     * long. With tryResume and an existing non-empty tmpFile it requests only the missing tail and
     * appends; otherwise it starts from an empty file. Every failure, including an exception,
     * returns false after the streams and connection are closed.
     */
    public final boolean downloadToFile(String src, File tmpFile, boolean tryResume) {
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;

        boolean success;
        try {
            File parent = tmpFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.e("DownloadFileAsync", "Cannot create download directory: " + parent);
                return false;
            }

            long startOffset = 0L;
            if (tryResume && tmpFile.exists() && tmpFile.length() > 0L) {
                startOffset = tmpFile.length();
            } else {
                deleteFile(tmpFile);
                // createNewFile returns false when the file already exists, so only a file that is
                // still absent counts as failure.
                if (!tmpFile.createNewFile() && !tmpFile.exists()) {
                    return false;
                }
            }

            URL url = new URL(src);
            conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(45000);
            conn.setRequestMethod("GET");
            if (startOffset > 0L) {
                // Asks for everything from the current file length onward, e.g. a 500-byte partial
                // sends "bytes=500-".
                conn.setRequestProperty("Range", "bytes=" + startOffset + "-");
            }

            conn.connect();
            int code = conn.getResponseCode();
            // HTTP 416 means the offset cannot be served; returning false moves the caller to its
            // next attempt and, after three, to the fresh download.
            if (code == 416) {
                Log.w("DownloadFileAsync", "Range not accepted (HTTP 416); need fresh download");
                return false;
            }

            // A 200 answer to a Range request carries the whole body, so appending it would
            // duplicate the first bytes; instead the file is emptied and a request without Range
            // is sent.
            if (startOffset > 0L && code == 200) {
                Log.w("DownloadFileAsync", "Server returned 200 for ranged request; restarting file");
                disconnectQuietly(conn);
                conn = null;
                deleteFile(tmpFile);
                if (!tmpFile.createNewFile()) {
                    return false;
                }

                startOffset = 0L;
                conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(45000);
                conn.setRequestMethod("GET");
                conn.connect();
                code = conn.getResponseCode();
            }

            if (code == 200 || code == 206) {
                // getContentLengthLong exists from API 24; older devices, and responses without a
                // usable length, fall back to getContentLength and then to getTotalLength.
                long expectedTotal = Build.VERSION.SDK_INT >= 24 ? conn.getContentLengthLong() : -1L;
                if (expectedTotal < 0L) {
                    expectedTotal = conn.getContentLength();
                }

                // A total taken from Content-Range already counts the resumed part.
                boolean lengthFromRange = false;
                if (expectedTotal < 0L) {
                    expectedTotal = getTotalLength(conn);
                    lengthFromRange = true;
                }

                long totalLength = expectedTotal;
                // For a 206 response the Content-Length covers only the remaining bytes, so the
                // offset is added: resuming at 500 with Content-Length 1500 gives a total of 2000.
                if (code == 206 && expectedTotal >= 0L && !lengthFromRange) {
                    totalLength = expectedTotal + startOffset;
                } else if (expectedTotal < 0L) {
                    totalLength = -1L;
                }

                is = conn.getInputStream();
                // Appends only when resuming, so a fresh download overwrites the empty file.
                fos = new FileOutputStream(tmpFile, startOffset > 0L);
                byte[] buffer = new byte[8192];
                long downloaded = startOffset;

                int read;
                // Cancellation is checked after each read, and the loop also stops at end of
                // stream or when a read returns 0.
                while ((read = is.read(buffer)) > 0 && !isCancelled()) {
                    downloaded += (long) read;
                    if (totalLength > 0L) {
                        // Percent of the full file including resumed bytes, capped at 99 so that
                        // only onPostExecute reports 100: 1000 of 2000 bytes publishes "50".
                        String[] percent = new String[]{Integer.toString((int) Math.min(99L, downloaded * 100L / totalLength))};
                        publishProgress(percent);
                    }

                    fos.write(buffer, 0, read);
                }

                fos.flush();
                if (isCancelled()) {
                    return false;
                }

                // A stream that ended early counts as failure, so the caller retries with the
                // partial file still on disk.
                if (totalLength > 0L && tmpFile.length() < totalLength) {
                    Log.w("DownloadFileAsync", "Incomplete download: got " + tmpFile.length() + " of " + totalLength);
                    return false;
                }

                if (tmpFile.length() <= 0L) {
                    Log.w("DownloadFileAsync", "Downloaded file is empty");
                    return false;
                }

                return true;
            }

            Log.e("DownloadFileAsync", "Unexpected HTTP " + code + " for " + src);
            success = false;
        } catch (Exception e) {
            Log.e("DownloadFileAsync", "downloadToTemp: " + e.getMessage(), e);
            success = false;
        } finally {
            // Runs both after the early returns inside try and after the failure paths.
            closeOutputStream(fos);
            closeInputStream(is);
            disconnectQuietly(conn);
        }

        return success;
    }

    @Override
    public final void onPostExecute(Object result) {
        // Reached only when the task was not cancelled; after a failure the listener is already
        // null, so 100 is sent only for success.
        String s = (String) result;
        MediaInfoItemAction listener = this.progressListener;
        if (listener != null) {
            listener.dispatch(100);
        }
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        MediaInfoItemAction listener = this.progressListener;
        if (listener != null) {
            // 0 is sent on the UI thread before the background work starts.
            listener.dispatch(0);
        }
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        // Each value is the percent string built in downloadToFile.
        String[] vals = (String[]) values;
        MediaInfoItemAction listener = this.progressListener;
        if (listener != null) {
            listener.dispatch(Integer.parseInt(vals[0]));
        }
    }
}
