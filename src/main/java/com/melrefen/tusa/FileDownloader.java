/*
 * Runs queued file downloads off the main thread and reports each step as a local broadcast. A
 * request with no action copies FROM_URI into TO_PATH plus ".part" and renames it into place only
 * when the copy completes. The cancelled set is the state shared between onStartCommand on the
 * main thread and the copy loop on the worker thread.
 */
package com.melrefen.tusa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH over HTTP(S), one request at a time on its worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras.
 * CANCEL is acted on in onStartCommand, on the main thread, so it reaches the download under way.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.melrefen.tusa.FileDownloader.action.CANCEL";
    /**
     * With full 8192-byte reads, a progress broadcast follows every eighth read, that is every
     * 65536 bytes, plus the read that reaches the content length.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;
    /** URIs cancelled until the CANCEL request itself is handled, after every request before it. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs before super queues the intent, so a copy already under way sees the mark at its
        // next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.melrefen.tusa.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        if (request == null) return;
        final String fromUri = request.getStringExtra("com.melrefen.tusa.extra.FROM_URI");
        if (ACTION_CANCEL.equals(request.getAction())) {
            // The URI is unmarked only when the CANCEL reaches the queue, so downloads of it
            // queued before the cancel are cancelled as well and later ones are not.
            cancelled.remove(fromUri);
        } else if (request.getAction() == null) {
            final File file = new File(request.getStringExtra("com.melrefen.tusa.extra.TO_PATH"));
            // An existing target is reported DOWNLOADED with no request, unless OVERWRITE is set.
            if (file.exists() && !request.getBooleanExtra("com.melrefen.tusa.extra.OVERWRITE", false)) {
                send(result(request, "DOWNLOADED"));
                return;
            }
            send(result(request, "DOWNLOADING"));
            final File part = new File(file.getPath() + ".part");
            URLConnection connection = null;
            try {
                connection = new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", request.getStringExtra("com.melrefen.tusa.extra.ACCEPT_HEADER"));
                // A connection that is not HTTP, such as one for a file: URL, throws
                // ClassCastException here, and the catch below reports it as ERROR.
                final HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                }
                final String type = connection.getContentType();
                final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.melrefen.tusa.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, lowercased and without parameters: "Text/HTML;
                // charset=UTF-8" is checked as "text/html".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the length is unknown; then progress never equals total and only
                // the 64 KiB steps report.
                final long total = connection.getContentLength();
                long progress = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    final byte[] buffer = new byte[8192];
                    // Checked before each read, so a cancel stops the copy after at most one more
                    // buffer.
                    for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        progress += n;
                        if (progress - reported >= PROGRESS_STEP_BYTES || progress == total) {
                            reported = progress;
                            send(result(request, "PROGRESS").putExtra("com.melrefen.tusa.extra.PROGRESS_BYTES", progress).putExtra("com.melrefen.tusa.extra.TOTAL_BYTES", total));
                        }
                    }
                }
                // Checked again because the loop also ends on a cancel; a mark set after the last
                // read still discards the finished part.
                if (cancelled.contains(fromUri)) {
                    part.delete();
                    send(result(request, "CANCELLED"));
                } else if (part.renameTo(file)) {
                    send(result(request, "DOWNLOADED"));
                } else {
                    throw new IOException("Unable to write " + file);
                }
            } catch (final IOException | ClassCastException e) {
                part.delete();
                send(result(request, "ERROR").putExtra("com.melrefen.tusa.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
            } finally {
                if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private static Intent result(final Intent request, final String name) {
        // Copying the request's extras lets receivers tell downloads apart by FROM_URI or TO_PATH.
        final Intent intent = new Intent("com.melrefen.tusa.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
