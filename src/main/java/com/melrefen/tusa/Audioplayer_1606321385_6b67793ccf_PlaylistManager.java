/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves a playlist to a file, handling one request at a time on the
 * IntentService worker thread. Callers start it with LOAD, EXPAND or SAVE intents, and
 * onHandleIntent branches on the action. Each step's PlaylistStatus is written to a private
 * SharedPreferences file, and the outcome goes out as a local broadcast carrying filename,
 * playlist id and status extras. A loaded or expanded playlist becomes the static currentPlaylist
 * and is handed to AudioService. Cancel requests arrive in onStartCommand on the main thread,
 * which sets volatile flags and cancels the PlaylistFile or PlaylistExpander that the worker
 * thread checks after its long steps.
 */
package com.melrefen.tusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606321385_6b67793ccf_PlaylistManager extends IntentService {
    // broadcast contants
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    // preferences constants
    private static final String PREFS_NAME = "com.melrefen.tusa.Audioplayer_1606321385_6b67793ccf.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    // playlist expanding constants
    static final String EXTRA_FILENAME = "com.melrefen.tusa.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrefen.tusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.melrefen.tusa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.melrefen.tusa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.melrefen.tusa.PlaylistManager.extra.MAX_AGE_MILLISECS";// maximum allowable age, in milliseconds, of the saved playlist
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    // class-level variables
    private LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because onStartCommand and onDestroy write this on the main thread while
     * onHandleIntent reads it on the worker thread; once set it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelRequested;//set when cancellation is requested
    /**
     * In-memory copy of the last status; the broadcast methods read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * object used when expanding a new playlist
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * object used when loading or saving a playlist
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * currently-loaded playlist (if any)
     */
    private static Playlist currentPlaylist;

    /**
     * returns null if there is NOT currently a loaded playlist; else returns the playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance and is visible to any caller in
        // the same process.
        return currentPlaylist;
    }

    /**
     * Also called by the loaded and expanded broadcast helpers just before they send.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audioplayer_1606321385_6b67793ccf_PlaylistManager() {
        super("Audioplayer_1606321385_6b67793ccf_PlaylistManager");
    }

    /**
     * creates a new intent to load a new playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service with the LOAD action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606321385_6b67793ccf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);//0 disables the age check
        return intent;
    }

    /**
     * Reads the persisted status, so it works while the service is not running and reflects
     * whatever status was written last.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return "com.melrefen.tusa.Audioplayer_1606321385_6b67793ccf.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any request is handled; these broadcasts stay inside
        // the app process.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a running write is left to finish; in every other state a pending or
        // running file operation is marked cancelled.
        if (PlaylistStatus.SAVING != status) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // The expander is cancelled regardless of status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * handles the requests to load, expand and save the playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, which is ignored.
        if (intent != null) {
            {
                final String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
                    setStatus(PlaylistStatus.LOADING);//this is the only time it should be "LOADING"
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Without the extra, a file older than 24 hours (86,400,000 ms) counts as
                    // stale.
                    final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);// 24 hours
                    // A null or empty filename goes straight to ERROR_LOADING without touching the
                    // file system.
                    if (filename != null && !"".equals(filename)) {
                        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                        // Cancellation wins over the result: even a successfully read playlist is
                        // reported as CANCELLED_LOADING.
                        if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (playlist != null) {
                            // immediately send the PLAYLIST_LOADED broadcast.
                            broadcastPlaylistLoadedIfNotCancelled(filename, playlist);
                        } else {
                            // Carries the status loadPlaylist left behind, such as NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
            }
            {
                final String action = intent.getAction();
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expanding needs an existing playlist to copy id, title and metadata from;
                    // without one the request fails with no filename or id in the error.
                    if (currentPlaylist != null) {
                        // Captured before expanding, because a successful expansion replaces
                        // currentPlaylist and the error broadcasts must still name the original
                        // id.
                        final String playlistID = currentPlaylist.id;
                        final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving also requires EXTRA_SAVE_AFTER_EXPANDING to be true.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist newPlaylist = null;
                        // Checked before any resources are read, so a cancel that arrived first
                        // skips the work.
                        if (cancelRequested) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            return;
                        } else
                            //do the expanding
                            if (currentPlaylist != null) {
                                Resources resources = getResources();
                                if (resources != null) {
                                    // Stored in the field so onStartCommand and onDestroy can
                                    // cancel it while expand runs.
                                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                    if (expander != null) {
                                        // The four arrays come from resource ids supplied by the
                                        // caller and are passed to expand together.
                                        String[] filenames = resources.getStringArray(filesResID);
                                        String[] titles = resources.getStringArray(titlesResID);
                                        String[] descriptions = resources.getStringArray(descriptionsResID);
                                        String[] trackTypes = resources.getStringArray(trackTypesResID);
                                        expander.author = currentPlaylist.author;
                                        expander.artwork = currentPlaylist.artwork;
                                        expander.description = currentPlaylist.description;
                                        expander.category = currentPlaylist.category;
                                        newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        // A cancelled expander is reported as cancelled even if it produced a
                        // playlist.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistID);
                            return;
                        } else if (newPlaylist != null) {
                            // Order: status EXPANDED, then AudioService gets the playlist, then
                            // the broadcast helper makes it the current playlist and notifies
                            // listeners.
                            setStatus(PlaylistStatus.EXPANDED);
                            //hand the playlist over to the audio service
                            AudioService.onPlaylistExpanded(newPlaylist);
                            broadcastPlaylistExpandedIfNotCancelled(newPlaylist);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                            return;
                        }
                        //save the newly created playlist, if requested to do so.
                        if (saveAfterExpanding) {
                            // By this point newPlaylist is also currentPlaylist.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                }
            }
            {
                final String action = intent.getAction();
                if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // currentPlaylist is read once here, so the save works on a single reference
                    // even if another caller replaces the static field.
                    Playlist playlistToSave = currentPlaylist;//make note of the playlist to save
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(playlistToSave, filename);
                }
            }
            {
                final String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                    //cancellation is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the cancel intent is queued, so it reaches a
                // load, expand or save already running on the worker thread.
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels the file and expander
                // again where their state allows.
                stopSelf();
            }
        }
        // The cancel intent is still queued and then ignored by onHandleIntent; other actions are
        // queued as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so a cancel request can mark it cancelled during read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled or failed read returns null and leaves the status as LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    //loading has been stopped; nothing to return
                } else {
                    long age = now - playlistFile.timestamp;
                    // Example with the 24-hour default: a file saved 2 hours ago has age
                    // 7,200,000, within 86,400,000, so it is FRESH; a timestamp in the future
                    // gives a negative age and is STALE; maxAge 0 accepts any age.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        //hand the newly-loaded playlist over to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @param playlistToSave playlist we are going to save
     * @param filename       filename to save to
     */
    private void savePlaylist(Playlist playlistToSave, final String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without writing
        // anything.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel can mark this write cancelled, although onDestroy
            // leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * reads the last saved status from preferences; UNKNOWN if none was saved.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
            // getString's default is not used because contains was checked; valueOf needs the
            // stored text to be a PlaylistStatus name, which saveStatus guarantees by writing
            // name().
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * remembers the given <code>status</code> and saves it into preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        //member-level variable, then put in shared prefs so other components can read it.
        this.status = status;
        // The field feeds the broadcasts; the preference lets other components read the status
        // through the static getters.
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(final String name, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * makes the given <code>playlist</code> the current one and broadcasts that it was loaded
     */
    private void broadcastPlaylistLoadedIfNotCancelled(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers calling getCurrentPlaylist
            // see the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // status is the field set by the earlier setStatus calls, so receivers get the reason
            // for the failure.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcaster.sendBroadcast(intent);
    }

    /**
     * makes the given <code>playlist</code> the current one and broadcasts that it was expanded
     */
    private void broadcastPlaylistExpandedIfNotCancelled(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * broadcasts an error together with the current status
     *
     * @param filename   can be null
     * @param playlistID can be null
     */
    private void broadcastError(final String filename, final String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status, so receivers can tell cancellation, missing
        // file and failure apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcaster.sendBroadcast(intent);
    }
}
