/*
 * Each start goes foreground in onStartCommand before the IntentService queues the intent.
 * onHandleIntent then looks the map up with AudioCacheService.getCache, writes it with write and
 * leaves the foreground before broadcasting. AudioCacheUpdater reuses notification,
 * NOTIFICATION_ID and write.
 */
package com.melrefen.tusa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache registered under FILENAME to that file in the app's private files and
 * broadcasts SAVED or ERROR. It is started as a foreground service, so it goes foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses the same ID, so the two services show and remove one and the same
     * notification.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground cache write, on the channel AudioCacheService creates. */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .build();
    }

    static void write(final Context context, final String filename, final AudioCacheMap cache) throws IOException {
        // openFileOutput with MODE_PRIVATE replaces any earlier file of that name, and the stream
        // is closed even when writeTo fails.
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE))) {
            cache.writeTo(out);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on every start, before super queues the intent, so each start enters the foreground
        // while earlier intents may still be writing.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String filename = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
            final AudioCacheMap cache = AudioCacheService.getCache(filename);
            String result = "SAVED";
            try {
                // A filename with no registered cache counts as an error, so the saved file is
                // left as it is.
                if (cache == null) throw new IOException("no cache registered as " + filename);
                write(this, filename, cache);
            } catch (final IOException e) {
                result = "ERROR";
            }
            stopForeground(true);
            final Intent broadcast = new Intent("com.melrefen.tusa.AudioCacheSaver.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.melrefen.tusa.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
