/*
 * Streams a URL on a background daemon thread and throws the bytes away, so the server sends the
 * data ahead of playback while nothing here keeps it. start and stop change the shared worker,
 * activeUrl and running state under one lock, and pump reads running with no lock. A new start for
 * a different URL ends the old worker first. Calling start again for the same URL while its worker
 * is alive changes nothing.
 */
package com.bridenia.View.player;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds one extra connection that reads the stream ahead of playback on a
 * daemon thread and discards the bytes.
 */
final class PlayerStreamPrefetcher
{
        private static final String TAG = "PlayerStreamPrefetcher";
        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;
        private static final int BUFFER_BYTES = 16384;

        /**
         * Guards worker and activeUrl; running is volatile so that the pump thread sees a stop
         * without taking this lock.
         */
        private final Object lock = new Object();
        private Thread worker;
        private String activeUrl;
        private volatile boolean running;

        public boolean isRunning()
        {
            return running;
        }

        /**
         * Starts (or keeps) a prefetch for {@code url}. A repeated call for the
         * same URL while the worker is alive is a no-op.
         */
        public void start(String url)
        {
            if (url == null || url.isEmpty()) return;
            synchronized (lock) {
                if (running && url.equals(activeUrl) && worker != null && worker.isAlive()) return;
                // Ends any previous worker before the fields are replaced, so at most one worker
                // is tracked at a time.
                stopLocked();
                activeUrl = url;
                running = true;
                worker = new Thread(() -> pump(url), "player-prefetch");
                // As a daemon, the thread does not keep the process alive when only it is left
                // running.
                worker.setDaemon(true);
                worker.start();
            }
        }

        public void stop()
        {
            synchronized (lock) {
                stopLocked();
            }
        }

        private void pump(String url)
        {
            HttpURLConnection connection = null;
            InputStream stream = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // Ask for an uncompressed body.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                stream = connection.getInputStream();
                byte[] buffer = new byte[BUFFER_BYTES];
                // The loop ends when running is cleared, when the thread is interrupted, or at end
                // of stream (read returns -1). A read that is already blocked returns at the
                // latest when READ_TIMEOUT_MS runs out.
                while (running && !Thread.currentThread().isInterrupted() && stream.read(buffer) >= 0) {
                    // drain: the bytes are discarded
                }
            } catch (Exception ex) {
                // After a deliberate stop, running is false and the exception is not logged.
                if (running) Log.i(TAG, "prefetch ended: " + ex.getMessage());
            } finally {
                // Runs on every exit path, including a failed connect, where either reference may
                // still be null.
                if (stream != null) try { stream.close(); } catch (Exception ignored) {}
                if (connection != null) connection.disconnect();
                synchronized (lock) {
                    if (worker == Thread.currentThread()) {
                        running = false;
                        worker = null;
                        activeUrl = null;
                    }
                }
            }
        }

        private void stopLocked()
        {
            // The caller must hold lock. Clearing running and interrupting the thread together
            // make the pump loop stop at its next check.
            running = false;
            Thread t = worker;
            worker = null;
            activeUrl = null;
            if (t != null) t.interrupt();
        }
}
