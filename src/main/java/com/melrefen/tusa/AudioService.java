/*
 * Plays one file at a time. Each PLAY start releases the current MediaPlayer and prepares a new
 * one from EXTRA_FILE, and onDestroy releases the last one.
 */
package com.melrefen.tusa;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/** The app's playback service: plays a track's file with MediaPlayer. */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.melrefen.tusa.AudioService.action.PLAY";
    static final String EXTRA_FILE = "com.melrefen.tusa.AudioService.extra.FILE";
    /** the playlist the tracks are played from, handed over by the PlaylistManager */
    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            if (player != null) player.release();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_FILE));
                // prepare() reads the source synchronously, on the main thread that runs
                // onStartCommand.
                player.prepare();
                player.start();
            } catch (final IOException e) {
                // After a failed source the player is released and cleared, so onDestroy and the
                // next PLAY skip it.
                player.release();
                player = null;
            }
        }
        // The service is not restarted with a null intent after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
