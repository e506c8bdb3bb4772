/*
 * Runs queued requests on the IntentService worker thread. Each request opens an HTTP connection,
 * refuses an answer other than 200 or a listed MIME type, then streams the body into the target
 * file. Along the way it broadcasts DOWNLOADING, then PROGRESS for each chunk, and ends with
 * DOWNLOADED, CANCELLED or ERROR. Cancels reach the worker through a concurrent set of URIs that
 * the worker checks before connecting and between chunks. A cancelled or failed request deletes
 * its partial file before it reports.
 */
package com.elreza.trainsounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, and reports through local broadcasts that
 * carry FROM_URI and AUDIO_CACHE_FILENAME. CANCEL is acted on in onStartCommand, on the main
 * thread, so it reaches a download that is running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.elreza.trainsounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.elreza.trainsounds.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.elreza.trainsounds.extra.";

    /**
     * URIs whose downloads are cancelled. The CANCEL intent is queued behind the downloads it
     * cancels, so handling it clears the URI again.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The URI is added before the intent joins the queue, and the intent still goes to super
        // so it is queued and later clears the URI.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every request queued ahead of this cancel has run by now, so a request for the same
            // URI queued after it downloads normally.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File file = new File(toPath);
        try {
            if (download(intent, fromUri, file)) {
                Intent downloaded = broadcast("DOWNLOADED", intent);
                downloaded.putExtra(EXTRA_PREFIX + "TO_PATH", toPath);
                downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
                downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
                send(downloaded);
            } else {
                // A cancel may stop the copy midway, so the partial file is removed before
                // CANCELLED is sent.
                file.delete();
                send(broadcast("CANCELLED", intent));
            }
        } catch (IOException e) {
            // Any IOException removes the partial file, including the ones download throws for a
            // bad status or type. The message falls back to toString when getMessage is null.
            file.delete();
            Intent error = broadcast("ERROR", intent);
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        }
    }

    /**
     * Returns false when the download was cancelled.
     */
    private boolean download(Intent intent, String fromUri, File file) throws IOException {
        // Checked before connecting, so a request cancelled while still queued opens no
        // connection.
        if (cancelled.contains(fromUri)) return false;
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any other code, such as 404, becomes an
            // IOException with a message like "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "text/html; charset=utf-8"
            // becomes "text/html". A missing Content-Type or a missing list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }

            Intent downloading = broadcast("DOWNLOADING", intent);
            downloading.putExtra(EXTRA_PREFIX + "TO_PATH", file.getPath());
            send(downloading);

            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            byte[] buffer = new byte[16 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // read returns -1 at the end of the stream and does not return 0 with a non-empty
                // buffer.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    // Cancel is checked before each chunk is written. Returning here closes both
                    // streams through try-with-resources and the connection through finally.
                    if (cancelled.contains(fromUri)) return false;
                    out.write(buffer, 0, read);
                    progress += read;
                    Intent progressIntent = broadcast("PROGRESS", intent);
                    progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    progressIntent.putExtra(EXTRA_PREFIX + "TO_PATH", file.getPath());
                    send(progressIntent);
                }
            }
            // This catches a cancel that arrives after the last chunk was written, so the file is
            // still discarded.
            return !cancelled.contains(fromUri);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Every broadcast copies FROM_URI and AUDIO_CACHE_FILENAME from the request. It also carries
     * CATEGORY_DEFAULT, so a receiver's filter must list that category to match.
     */
    private static Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        intent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
