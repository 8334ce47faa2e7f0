/*
 * Stand-in for the download library's manager (the library is not served here); see README.md.
 * Written from OTAUpdateService2's calls only: a plain HTTP download on a background thread.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import app.log.DownloadLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queues downloads and runs each on a background thread. A download in progress is written to
 * "DB-J" followed by its id and the destination's name, beside the destination, and moved there
 * once complete. Listener calls arrive on the main looper.
 */
public class ThinDownloadManager {

    /** Reading or writing failed after every retry. */
    public static final int ERROR_FILE_ERROR = 1001;
    /** The download was cancelled. */
    public static final int ERROR_DOWNLOAD_CANCELLED = 1008;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** Queues the request and returns its id. */
    public int add(DownloadRequest request) {
        // A null request fails here with the map's NullPointerException, and after release the
        // executor throws RejectedExecutionException, unlike the library, which throws
        // IllegalArgumentException for a null request and IllegalStateException once released.
        int id = nextId.getAndIncrement();
        requests.put(id, request);
        executor.execute(() -> run(id, request));
        return id;
    }

    /** Cancels the download with this id. */
    public void cancel(int id) {
        DownloadRequest request = requests.remove(id);
        if (request != null) {
            request.cancelled = true;
        }
    }

    /** Cancels every download. */
    public void cancelAll() {
        for (Integer id : requests.keySet()) {
            cancel(id);
        }
    }

    /** Releases the manager: no download is queued after this. */
    public void release() {
        executor.shutdown();
    }

    private void run(int id, DownloadRequest request) {
        File destination = new File(request.destination.getPath());
        File partial = new File(destination.getParentFile(), "DB-J" + id + "-" + destination.getName());
        int timeout = request.retryPolicy.initialTimeout;
        DownloadLog.logDebug("Download " + id + " (" + request.context + ") of " + request.uri + " started");
        try {
            for (int attempt = 0; ; attempt++) {
                try {
                    int status = fetch(request, partial, timeout);
                    if (request.cancelled) {
                        fail(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                    } else if (status / 100 != 2) {
                        fail(request, status, "HTTP error " + status + " for " + request.uri);
                    } else if (!partial.renameTo(destination)) {
                        fail(request, ERROR_FILE_ERROR, "Cannot move the download to " + destination);
                    } else {
                        DownloadLog.logDebug("Download " + id + " complete: " + destination);
                        deliver(() -> request.listener.onDownloadComplete(request));
                    }
                    return;
                } catch (IOException e) {
                    DownloadLog.logDebug("Download " + id + " attempt " + attempt + " failed: " + e);
                    if (attempt >= request.retryPolicy.retries) {
                        fail(request, ERROR_FILE_ERROR, e.toString());
                        return;
                    }
                    timeout += (int) (timeout * request.retryPolicy.backoff);
                }
            }
        } finally {
            partial.delete();
            requests.remove(id);
        }
    }

    /**
     * Writes the body into partial and returns the HTTP status; an unsuccessful status writes
     * nothing, and a cancel stops the reading.
     */
    private int fetch(DownloadRequest request, File partial, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        try {
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                return status;
            }
            long total = connection.getContentLengthLong();
            long downloaded = 0;
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                int read;
                while (!request.cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    int progress = total > 0 ? (int) (downloaded * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        long bytes = downloaded;
                        DownloadLog.logVerbose("Progress " + progress + "% of " + request.uri);
                        deliver(() -> request.listener.onProgress(request, total, bytes, progress));
                    }
                }
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }

    private void fail(DownloadRequest request, int errorCode, String message) {
        DownloadLog.logDebug("Download of " + request.uri + " failed (" + errorCode + "): " + message);
        deliver(() -> request.listener.onDownloadFailed(request, errorCode, message));
    }

    private void deliver(Runnable call) {
        mainHandler.post(call);
    }
}
