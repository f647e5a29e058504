/*
 * Stand-in for the videocache library (com.danikula.videocache), written for this project: a small
 * HTTP proxy on 127.0.0.1. The first request for a URL fetches it once into
 * <cacheDir>/<name>.download (renamed to <name> when complete, <name> from the FileNameGenerator),
 * the player is served from that file while it grows (Range "bytes=N-" is honoured), and the
 * CacheListeners registered for the URL are told the cached percent (100 only once complete).
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";

    private final File cacheRoot;
    private final FileNameGenerator fileNameGenerator;
    private final ServerSocket serverSocket;
    private final Map<String, Fetch> fetches = new ConcurrentHashMap<>();
    private final Map<String, Set<CacheListener>> listeners = new ConcurrentHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    private HttpProxyCacheServer(Builder builder) {
        cacheRoot = builder.cacheRoot;
        fileNameGenerator = builder.fileNameGenerator;
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        Thread acceptor = new Thread(this::acceptLoop, "videocache-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getProxyUrl(String url) {
        return getProxyUrl(url, true);
    }

    /** The cached file's file:// URI when complete (and allowed), else the local proxy URL. */
    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        if (allowCachedFileUri && isCached(url)) {
            return Uri.fromFile(cacheFile(url)).toString();
        }
        // Only the shutdown flag decides this fallback here, whereas the library pings its own
        // proxy and returns the original URL when the ping fails.
        if (stopped) {
            return url;
        }
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCached(String url) {
        return cacheFile(url).exists();
    }

    public void registerCacheListener(CacheListener listener, String url) {
        listeners.computeIfAbsent(url, k -> new CopyOnWriteArraySet<>()).add(listener);
    }

    public void unregisterCacheListener(CacheListener listener) {
        for (Set<CacheListener> set : listeners.values()) {
            set.remove(listener);
        }
    }

    public void shutdown() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : clients) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        for (Fetch fetch : fetches.values()) {
            fetch.stop();
        }
    }

    private File cacheFile(String url) {
        return new File(cacheRoot, fileNameGenerator.generate(url));
    }

    private void acceptLoop() {
        while (!stopped && !serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                clients.add(socket);
                Thread client = new Thread(() -> serve(socket), "videocache-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                if (!stopped) Log.w(TAG, "accept: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            long offset = 0;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase(Locale.US).startsWith("range: bytes=")) {
                    String range = line.substring("range: bytes=".length()).trim();
                    offset = Long.parseLong(range.substring(0, range.indexOf('-')).trim());
                }
            }
            String url = URLDecoder.decode(requestLine.split(" ")[1].substring(1), "UTF-8");
            fetchFor(url).respond(s.getOutputStream(), offset);
        } catch (Exception e) {
            if (!stopped) Log.w(TAG, "serve: " + e);
        } finally {
            clients.remove(socket);
        }
    }

    private synchronized Fetch fetchFor(String url) {
        Fetch fetch = fetches.get(url);
        // A failed fetch is replaced; the new one resumes from the partial file.
        if (fetch == null || fetch.failed) {
            fetch = new Fetch(url);
            fetches.put(url, fetch);
        }
        return fetch;
    }

    /** One download of a URL into the cache folder, shared by every request for that URL. */
    private final class Fetch {
        final String url;
        final File file;
        final File tempFile;
        volatile long available;
        long total = -1;
        boolean started;
        boolean complete;
        volatile boolean failed;
        String contentType = "audio/mpeg";
        int lastPercent = -1;
        Thread worker;
        volatile HttpURLConnection connection;

        Fetch(String url) {
            this.url = url;
            file = cacheFile(url);
            tempFile = new File(file.getPath() + ".download");
            if (file.exists()) {
                complete = started = true;
                available = total = file.length();
            }
        }

        synchronized void startIfNeeded() {
            if (complete || worker != null) return;
            worker = new Thread(this::download, "videocache-fetch");
            worker.setDaemon(true);
            worker.start();
        }

        synchronized void stop() {
            failed = true;
            notifyAll();
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        private void download() {
            try {
                cacheRoot.mkdirs();
                long start = tempFile.length();
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                connection = c;
                if (start > 0) c.setRequestProperty("Range", "bytes=" + start + "-");
                int code = c.getResponseCode();
                if (code >= 400) throw new IOException("HTTP " + code);
                boolean append = start > 0 && code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) start = 0;
                long length = c.getContentLengthLong();
                synchronized (this) {
                    if (c.getContentType() != null) contentType = c.getContentType();
                    available = start;
                    total = length >= 0 ? start + length : -1;
                    started = true;
                    notifyAll();
                }
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tempFile, append)) {
                    byte[] buffer = new byte[16384];
                    for (int n; !failed && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        synchronized (this) {
                            available += n;
                            notifyAll();
                        }
                        reportPercent();
                    }
                }
                if (failed) return;
                synchronized (this) {
                    if (!tempFile.renameTo(file)) throw new IOException("cannot rename " + tempFile);
                    total = available;
                    complete = true;
                    notifyAll();
                }
                reportPercent();
            } catch (Exception e) {
                if (!stopped) Log.w(TAG, "fetch " + url + ": " + e);
                stop();
            }
        }

        private void reportPercent() {
            int percent;
            File current;
            synchronized (this) {
                if (complete) percent = 100;
                else if (total > 0) percent = (int) Math.min(99, available * 100 / total);
                else return;
                if (percent == lastPercent) return;
                lastPercent = percent;
                current = complete ? file : tempFile;
            }
            Set<CacheListener> set = listeners.get(url);
            if (set != null) {
                for (CacheListener listener : set) listener.onCacheAvailable(current, url, percent);
            }
        }

        void respond(OutputStream out, long offset) throws IOException, InterruptedException {
            startIfNeeded();
            long length;
            synchronized (this) {
                while (!started && !failed) wait();
                if (!started) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                    return;
                }
                length = total;
            }
            StringBuilder head = new StringBuilder(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Accept-Ranges: bytes\r\nConnection: close\r\nContent-Type: ").append(contentType).append("\r\n");
            if (length >= 0) {
                head.append("Content-Length: ").append(Math.max(0, length - offset)).append("\r\n");
                if (offset > 0) {
                    head.append("Content-Range: bytes ").append(offset).append('-').append(length - 1)
                            .append('/').append(length).append("\r\n");
                }
            }
            out.write(head.append("\r\n").toString().getBytes("UTF-8"));
            RandomAccessFile source = null;
            try {
                byte[] buffer = new byte[16384];
                long position = offset;
                while (true) {
                    synchronized (this) {
                        while (!complete && !failed && available <= position) wait();
                        if (available <= position) break;
                        if (source == null) source = new RandomAccessFile(complete ? file : tempFile, "r");
                    }
                    source.seek(position);
                    int n = source.read(buffer, 0, (int) Math.min(buffer.length, available - position));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    position += n;
                }
                out.flush();
                // Like the library, a read of a complete cache reports 100 once.
                reportPercent();
            } finally {
                if (source != null) source.close();
            }
        }
    }

    /**
     * This Builder has no maxCacheSize or maxCacheFilesCount, and nothing here ever deletes a
     * cached file, whereas the library's server evicts the least recently used files once its
     * limit, 512 MB by default, is passed.
     */
    public static final class Builder {
        private File cacheRoot;
        /**
         * Cache files are named by the hex of url.hashCode(), while the library's default
         * Md5FileNameGenerator uses an MD5 hash of the URL plus its extension. The same URL
         * therefore maps to a different file name here, and two URLs with equal hash codes share
         * one file.
         */
        private FileNameGenerator fileNameGenerator = url -> Integer.toHexString(url.hashCode());

        public Builder(Context context) {
            cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File file) {
            cacheRoot = file;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
