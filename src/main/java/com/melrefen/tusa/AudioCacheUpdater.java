/*
 * Marks one key as downloaded and saves the cache in a single worker-thread pass. It takes the map
 * registered under the filename, else reads the file, else starts a fresh map. It then records
 * path, pin and status and writes the whole map back with AudioCacheSaver.write. It borrows the
 * saver's notification, raising it on each start and removing it after each intent.
 */
package com.melrefen.tusa;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records KEY as downloaded at PATH in the audio cache named AUDIO_CACHE_FILENAME (its registered
 * map, else its file), writes that cache back and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null && "com.melrefen.tusa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            final String filename = intent.getStringExtra("com.melrefen.tusa.extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra("com.melrefen.tusa.extra.KEY");
            final String path = intent.getStringExtra("com.melrefen.tusa.extra.PATH");
            Intent broadcast = new Intent("com.melrefen.tusa.AudioCacheUpdater.broadcast.SAVED");
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, filename);
                    } catch (final FileNotFoundException e) {
                        // Only a missing file leads to a fresh map. Any other read error ends in
                        // ERROR and nothing is written.
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Status is set last, so the status listener fires only after the path and pin are
                // in place, the two things isCached checks.
                cache.setTargetPath(key, path);
                cache.setPinned(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cache);
                // The path and autoplay extras are added only on success, while KEY goes on both
                // the SAVED and ERROR broadcasts.
                broadcast.putExtra("com.melrefen.tusa.extra.PATH", path);
                broadcast.putExtra("com.melrefen.tusa.extra.AUTOPLAY", intent.getBooleanExtra("com.melrefen.tusa.extra.AUTOPLAY", false));
                // The cast selects putExtra(String, Parcelable) for the generic result of
                // getParcelableExtra.
                broadcast.putExtra("com.melrefen.tusa.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.melrefen.tusa.extra.AUTOPLAY_INTENT"));
            } catch (final IOException e) {
                broadcast = new Intent("com.melrefen.tusa.AudioCacheUpdater.broadcast.ERROR");
            }
            stopForeground(true);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.melrefen.tusa.extra.KEY", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
