/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Callers start it with an action intent (createLoadIntent
 * builds the load one), and onHandleIntent dispatches on the action. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, then sends a loaded,
 * not-loaded, expanded, saved or error broadcast. The playlist from the last successful load or
 * expand sits in a static field that expand and save read, so a load or setCurrentPlaylist must
 * come before them. A cancel intent is caught in onStartCommand on the main thread, where it marks
 * the running file or expander as cancelled.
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

public class Audioplayer_1606321385_5fa2acf8fa_PlaylistManager
        extends IntentService {
    /**
     * Action strings are built from getPackagePrefix, so the intents sent here and the filters of
     * their receivers share one namespace.
     */
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered with the
     * local manager in this process get them.
     */
    static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys are plain literals, not built from getPackagePrefix, so a change to the prefix
     * leaves them as they are.
     */
    static final String EXTRA_FILENAME = "com.melrefen.tusa.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.melrefen.tusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.melrefen.tusa.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.melrefen.tusa.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrefen.tusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The static status readers open this same preferences file, which makes the last status
     * visible outside a running service instance.
     */
    private static final String PrefsFileName = "com.melrefen.tusa.Audioplayer_1606321385_5fa2acf8fa.PlaylistManager";
    private static final String PRF_KEY_STATUS = "STATUS";
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Holds the read or write in progress, so that onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile mPlaylistFile;
    /**
     * Static, so it outlives the service instance; it is set only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    /**
     * Set by a cancel intent and never cleared in this class, so until this instance is destroyed
     * every later load ends as CANCELLED_LOADING and every later expand as CANCELLED_EXPANDING.
     */
    private volatile boolean mCancelled;

    public Audioplayer_1606321385_5fa2acf8fa_PlaylistManager() {
        super("Audioplayer_1606321385_5fa2acf8fa_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return "com.melrefen.tusa.Audioplayer_1606321385_5fa2acf8fa.PlaylistManager.";
    }

    /**
     * A max age of 0L overrides the one-day default in onHandleIntent, so a playlist loaded
     * through this intent is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606321385_5fa2acf8fa_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them can run before onCreate.
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write still running while the status is SAVING is left alone, but a pending or running
        // read is marked cancelled. Any unfinished expander is cancelled whatever the status.
        if (this.mStatus != PlaylistStatus.SAVING && this.mPlaylistFile != null && (this.mPlaylistFile.isPending() || this.mPlaylistFile.isRunning())) {
            this.mPlaylistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.mPlaylistExpander != null && (this.mPlaylistExpander.isPending() || this.mPlaylistExpander.isRunning())) {
            this.mPlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The current status name tells receivers which step failed. The filename and id are added
     * only when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.mStatus.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.mBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Reads the file, stops on cancel or a failed read, applies the age limit, then builds the
     * playlist, stores FRESH and notifies AudioService before the caller broadcasts. On a
     * cancelled or failed read it returns null without touching the status, so LOADING is left in
     * place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        this.mPlaylistFile = new Playlist.PlaylistFile();
        if (this.mPlaylistFile != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.mPlaylistFile.read(this, filename);
                if (this.mPlaylistFile.isCancelled() || this.mPlaylistFile.isFailed()) {
                    return null;
                }
                // For example, with a timestamp of 1,000, now at 90,000,000 and a max age of
                // 86,400,000, the age is 89,999,000, which exceeds the limit and gives STALE. A
                // negative age, meaning a timestamp later than now, is also STALE.
                long age = now - this.mPlaylistFile.timestamp;
                // A non-positive maximum age accepts a playlist of any age.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = this.mPlaylistFile.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored string that names no PlaylistStatus
     * constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PrefsFileName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PRF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PRF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before the
     * broadcast that follows it is sent.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PrefsFileName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Every status change in this class goes through here, which keeps the field and the stored
     * value in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.mStatus = status;
        this.putStatus(PRF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        this.mBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * IntentService hands intents to this method one at a time on a single worker thread, so
     * loads, expands and saves never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // read, and a rejected filename still overwrites it with ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day (86,400,000 ms).
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist p = this.loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked only after the load. A playlist that loadPlaylist has
                // already marked FRESH and passed to AudioService is still reported as
                // CANCELLED_LOADING if the cancel flag was raised meanwhile, and currentPlaylist
                // then stays unchanged.
                if (!this.mCancelled && (this.mPlaylistFile == null || !this.mPlaylistFile.isCancelled()) && (this.mPlaylistExpander == null || !this.mPlaylistExpander.isCancelled())) {
                    if (p != null) {
                        if (p != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated just before the loaded broadcast, so a
                            // receiver reacting to it can already call getCurrentPlaylist.
                            currentPlaylist = p;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            this.mBroadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING after a failed read.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.mStatus.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.mBroadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                if (p != null) {
                    boolean saveAfterExpanding = false;
                    String playlistId = p.id;
                    // Each id is passed to getStringArray, so the caller must supply all four; the
                    // 0 default is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only by the flag together with a filename that is not
                    // empty. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel raised before the expand starts skips building the expander
                    // entirely.
                    if (this.mCancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            // The expander receives the source playlist's id, title, author,
                            // description and artwork, so the expanded playlist keeps that
                            // metadata; the four arrays are passed to expand in the same order as
                            // their ids.
                            this.mPlaylistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (this.mPlaylistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.mPlaylistExpander;
                                playlistExpander.title = p.title;
                                playlistExpander.author = p.author;
                                playlistExpander.description = p.description;
                                playlistExpander.artwork = p.artwork;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while expand runs is detected only here, after it
                    // returns, and is reported with the id captured before expanding.
                    if (this.mPlaylistExpander != null && this.mPlaylistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before the broadcast and
                        // before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later save or expand acts on
                            // the expanded version.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.mBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs in this same call on the worker thread, so the status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and
                            // the saved broadcast follows the expanded one.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // With no current playlist, the error carries neither a filename nor an id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load, expand or setCurrentPlaylist left; if that is
                // null, savePlaylist reports ERROR_SAVING.
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(p, filename);
                return;
            }
            // Cancellation is handled in onStartCommand.
            ACTION_CANCEL.equals(action);
        }
    }

    /**
     * Checks its input, wraps the playlist in a PlaylistFile and writes it. Success gives SAVED
     * plus a saved broadcast, and an IOException gives ERROR_SAVING plus an error broadcast; any
     * other exception propagates.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Storing the write in the shared field lets onStartCommand see it, while onDestroy leaves
        // it alone because the status is SAVING.
        this.mPlaylistFile = new Playlist.PlaylistFile(p);
        if (this.mPlaylistFile == null) {
            return;
        }
        try {
            this.mPlaylistFile.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while a load or expand is still
        // busy on the worker thread. The cancel intent is still passed to super and queued, where
        // onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.mCancelled = true;
            if (this.mPlaylistFile != null) {
                this.mPlaylistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.mPlaylistExpander != null) {
                this.mPlaylistExpander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancellation of unfinished work.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the stored status instead of the running instance, so any context can
     * call them without binding. Nothing in this class resets the stored value, so it keeps the
     * last status that was written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == Audioplayer_1606321385_5fa2acf8fa_PlaylistManager.getStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1606321385_5fa2acf8fa_PlaylistManager.getStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1606321385_5fa2acf8fa_PlaylistManager.getStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that expand and save act on, without a load through this
     * service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
