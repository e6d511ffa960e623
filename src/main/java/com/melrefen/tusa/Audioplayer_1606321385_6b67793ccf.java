/*
 * onCreate registers the playlist receiver before it starts the PlaylistManager load, and binds
 * AudioCacheService, whose connection opens the cache. The receiver either seeds and expands a
 * default playlist from resources or copies the loaded tracks into tracks for TrackAdapter. A tap
 * goes through playTrack and handleTrackResult to AudioService, and a long press goes through
 * showTrackInfo, which reads tags off the UI thread. Dialog 2 shows new track fields only after
 * updateTrackDialogStrings has rebuilt trackDialogText and the old dialog 2 is removed, because
 * onCreateDialog reads that text only when it creates the dialog.
 */
package com.melrefen.tusa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks, plays a tapped track from the audio cache and
 * shows a long-pressed track's info (dialog 2, with dialog 3 while its tags are read).
 */
public class Audioplayer_1606321385_6b67793ccf extends Activity {
    static final String CACHE_FILENAME = "audio_cache";
    static final String PLAYLIST_FILENAME = "playlist";

    /**
     * Fields of the info dialog. updateTrackDialogStrings leaves null or empty ones out of the
     * text.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackDialogRequested;
    /** the latest reason a track could not be played */
    String lastMessage;
    /**
     * Built by updateTrackDialogStrings and read only when onCreateDialog(2) creates the dialog.
     */
    private String trackDialogText = "";
    /**
     * Null until the service connects and again after it disconnects, so playTrack and
     * showTrackInfo check it first.
     */
    AudioCacheApi audioCache;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The unchecked cast requires AudioCacheService's binder to be a ServiceBinder. The
            // cache is opened in the same main-thread callback that sets audioCache, so a tap
            // never sees the field set before openCache has run.
            audioCache = ((ServiceBinder<AudioCacheApi>) binder).getService();
            audioCache.openCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Local broadcasts arrive on the main thread, so tracks only changes on the thread
            // where the adapter reads it.
            if (Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // First run: expand the playlist of the resources and save it for the next run.
                Audioplayer_1606321385_6b67793ccf_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title), getString(R.string.playlist_author), getString(R.string.playlist_artwork), getString(R.string.playlist_description), getString(R.string.playlist_category)));
                final Intent expand = new Intent(Audioplayer_1606321385_6b67793ccf_PlaylistManager.ACTION_EXPAND, null, Audioplayer_1606321385_6b67793ccf.this, Audioplayer_1606321385_6b67793ccf_PlaylistManager.class);
                expand.putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expand.putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expand.putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expand.putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                expand.putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                expand.putExtra(Audioplayer_1606321385_6b67793ccf_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                startService(expand);
            } else {
                // Both LOADED and EXPANDED land here. The list is refilled in place, so the
                // adapter keeps reading the same instance.
                tracks.clear();
                tracks.addAll(Audioplayer_1606321385_6b67793ccf_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        NetworkChecker.setContext(this);
        final RecyclerView list = (RecyclerView) findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        final IntentFilter filter = new IntentFilter(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1606321385_6b67793ccf_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts below, so the result broadcast cannot arrive before
        // the receiver is there.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1606321385_6b67793ccf_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate set up, so no broadcast or connection callback reaches a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** Gets the track's file into the cache, then plays it. */
    void playTrack(final AudioItem item) {
        // Taps made before the cache service connects are ignored.
        if (audioCache != null) {
            new TrackRequest(this, item, new TrackCallbackAdapter(this, item)).start(audioCache);
        }
    }

    /** Has AudioService play the track's file, or shows why there is none. */
    void handleTrackResult(final AudioItem item, final TrackResult result) {
        // A null or empty file means there is nothing to play. The toast then shows lastMessage,
        // and if there is no message nothing happens.
        if (result.file != null && result.file.length() > 0) {
            startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class).putExtra(AudioService.EXTRA_FILE, result.file));
        } else if (lastMessage != null) {
            Toast.makeText(this, lastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the track's info: with the tags of its cached file, read off the main thread. */
    void showTrackInfo(final AudioItem item) {
        // An unbound cache or an uncached item leaves the path empty. Such a path, like a cached
        // path whose file was deleted, fails exists and goes straight to the no-tag task.
        final String path = audioCache != null && audioCache.isItemCached(item.file) ? audioCache.getItemPath(item.file) : "";
        if (!new File(path).exists()) {
            new ShowTrackDialogTask(this, item).run();
            return;
        }
        // Progress dialog 3 stays up until the callback or the error task removes it on the UI
        // thread.
        showDialog(3);
        // Reading the file on its own thread keeps the UI responsive. Every result goes back
        // through runOnUiThread because it touches dialogs and fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    // tag turns a missing tag into an empty string, so the info never carries null
                    // fields.
                    final TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST), tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoCallbackAdapter(Audioplayer_1606321385_6b67793ccf.this, item).onTrackInfo(info);
                        }
                    });
                } catch (final RuntimeException e) {
                    runOnUiThread(new TrackInfoErrorTask(Audioplayer_1606321385_6b67793ccf.this));
                } finally {
                    try {
                        // Inside finally, so the retriever is released after success and failure
                        // alike.
                        retriever.release();
                    } catch (final IOException e) {
                        // nothing is left to release
                    }
                }
            }
        }).start();
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** Removes dialog 2, so that it is made anew from the track fields. */
    void removeTrackDialog() {
        removeDialog(2);
    }

    /** Closes dialog 3, the progress shown while a track's info is read. */
    void dismissTrackInfoDialog() {
        removeDialog(3);
    }

    /** Builds the text of dialog 2 from the track fields that are set. */
    void updateTrackDialogStrings() {
        final StringBuilder text = new StringBuilder();
        // The order is title, artist, album, genre, comment, description, one per line, with empty
        // ones skipped. Example: title "Song", artist "" and description "Live" give "Song\nLive".
        for (final String field : new String[] {trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackDialogText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            // The Activity keeps a created dialog and reuses it, so trackDialogText is read only
            // once per creation, and removeDialog(2) forces a rebuild.
            return new AlertDialog.Builder(this).setMessage(trackDialogText).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // ViewHolder is abstract, hence the empty subclass. The layout's root must be a
            // TextView because onBindViewHolder casts itemView.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listeners are set again on every bind, so a recycled row acts on the item it now
            // shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    playTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
