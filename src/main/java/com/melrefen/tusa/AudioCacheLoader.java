/*
 * Parses the file with AudioCacheMap.readFrom on the IntentService worker thread, which handles
 * one intent at a time. Only a parsed map reaches AudioCacheService.registerCache. read is also
 * the fallback AudioCacheUpdater uses when no map is registered under a filename.
 */
package com.melrefen.tusa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache saved under FILENAME in the app's private files, registers it with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the cache saved under filename; FileNotFoundException when there is none. */
    static AudioCacheMap read(final Context context, final String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, and try-with-resources
        // closes the stream both on success and on a parse error.
        try (InputStream in = new BufferedInputStream(context.openFileInput(filename))) {
            return AudioCacheMap.readFrom(in);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String filename = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
            String result = "LOADED";
            try {
                AudioCacheService.registerCache(filename, read(this, filename));
            } catch (final FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (final IOException e) {
                result = "ERROR";
            }
            final Intent broadcast = new Intent("com.melrefen.tusa.AudioCacheLoader.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.melrefen.tusa.extra.FILENAME", filename);
            broadcast.putExtra("com.melrefen.tusa.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.melrefen.tusa.extra.MERGE_AND_DELETE", false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
