/*
 * Waits for the audio cache's local broadcasts about one track and turns the first matching one
 * into a TrackResult for the callback. start registers this receiver and asks for the download. A
 * DOWNLOADED or ALREADY_IN_CACHE for the track gives its TO_PATH, while an ERROR or a refused
 * download reports a message and a null file, and each outcome unregisters the receiver.
 */
package com.melrefen.tusa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file through the audio cache and reports it to a PlayerCallback, or reports why
 * it could not: -1 for a failed download, -3 for a download that could not start.
 */
final class TrackRequest extends BroadcastReceiver {
    interface PlayerCallback {
        void onTrackResult(TrackResult trackResult);

        void onMessage(String message, int messageType);
    }

    private final Context context;
    private final AudioItem item;
    private final PlayerCallback callback;

    TrackRequest(final Context context, final AudioItem item, final PlayerCallback callback) {
        this.context = context;
        this.item = item;
        this.callback = callback;
    }

    void start(final AudioCacheApi audioCache) {
        final IntentFilter filter = new IntentFilter("com.melrefen.tusa.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.melrefen.tusa.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.melrefen.tusa.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before downloadAudio so that an answer to this request cannot be sent before
        // the receiver listens.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        if (!audioCache.downloadAudio(item.file)) {
            fail(context.getString(R.string.unable_to_download), -3);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ("com.melrefen.tusa.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
            // ERROR names the track in FILE, the other broadcasts in FROM_URI; broadcasts for
            // other tracks are ignored.
            if (item.file.equals(intent.getStringExtra("com.melrefen.tusa.extra.FILE"))) {
                fail(intent.getStringExtra("com.melrefen.tusa.extra.ERROR_MESSAGE"), -1);
            }
        } else if (item.file.equals(intent.getStringExtra("com.melrefen.tusa.extra.FROM_URI"))) {
            // Unregistered before the callback so that no later broadcast reaches this request.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            callback.onTrackResult(new TrackResult(intent.getStringExtra("com.melrefen.tusa.extra.TO_PATH")));
        }
    }

    private void fail(final String message, final int messageType) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        // onMessage comes before the null result.
        callback.onMessage(message, messageType);
        callback.onTrackResult(new TrackResult(null));
    }
}
