/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a file through a
 * PlaylistFile, checks its age and keeps the result in the static loadedPlaylist. An expand turns
 * that kept playlist into a fuller one built from four string-array resources, may save it, and
 * then replaces the kept playlist. A save writes the kept playlist. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static is* helpers can
 * answer from any context. A cancel request acts in onStartCommand on the main thread by flagging
 * the running loader and expander.
 */
package com.melrefen.tusa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606321385_62d789d690_PlaylistManager extends IntentService {
	// Broadcast Actions
	static final String ACTION_ERROR = "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager.broadcast.ERROR";
	/**
	 * Carries the filename and playlist id; receivers get the playlist itself through
	 * getLoadedPlaylist, because only the id travels in the intent.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the filename and the status name that loadPlaylist left, such as STALE, NOT_FOUND or
	 * ERROR_LOADING, so receivers can tell why nothing loaded.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Intent Actions
	private static final String ACTION_LOAD = "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager.action.SAVE";
	/**
	 * A cancel intent does its work in onStartCommand; onHandleIntent only takes it off the queue.
	 */
	private static final String ACTION_CANCEL = "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager.action.CANCEL";

	// Intent extra keys
	static final String PLAYLIST_EXTRA_KEY_FILENAME = "com.melrefen.tusa.PlaylistManager.extra.FILENAME";
	/**
	 * The four resource-id extras name the string arrays that an expand request reads.
	 */
	private static final String PLAYLIST_EXTRA_KEY_FILES_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_KEY_TITLES_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_KEY_TRACK_TYPES_RES_ID = "com.melrefen.tusa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long. createLoadIntent sends 0, which means no age limit, while a load intent
	 * without this extra gets a one-day limit.
	 */
	private static final String PLAYLIST_EXTRA_KEY_MAX_AGE_MILLISECS = "com.melrefen.tusa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PLAYLIST_EXTRA_KEY_PLAYLIST_ID = "com.melrefen.tusa.PlaylistManager.extra.PLAYLIST_ID";
	static final String PLAYLIST_EXTRA_KEY_STATUS = "com.melrefen.tusa.PlaylistManager.extra.STATUS";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String PLAYLIST_EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.melrefen.tusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preference keys
	private static final String PREF_STATUS_KEY = "STATUS";
	/**
	 * Status lives in its own preferences file, so readStatus can read it with only a
	 * ContextWrapper, even when no service instance exists.
	 */
	private static final String PREFS_FILE_KEY = "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager";

	// Settable and readable from many threads, so make volatile
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reused for reading and for writing: savePlaylist replaces it with a writer, which is why
	 * onDestroy leaves it alone during SAVING.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by a cancel intent and checked by the worker thread between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a stopped service instance and is shared with the static getter and
	 * setter. Load and expand replace it; expand and save read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Every broadcast method uses it, and onCreate sets it before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Prefix shared by the names of this service's actions and broadcasts
	 */
	public static String getActionPrefix()
	{
		return "com.melrefen.tusa.Audioplayer_1606321385_62d789d690.PlaylistManager.";
	}
	
	
	/**
	 * Names the worker thread after the service
	 */
	public Audioplayer_1606321385_62d789d690_PlaylistManager() {
		super("Audioplayer_1606321385_62d789d690_PlaylistManager");
	}

	/**
	 * Create an intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component class makes the intent reach this service.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1606321385_62d789d690_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_KEY_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist, so a file of any age loads.
		intent.putExtra(PLAYLIST_EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Is the playlist being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The three is* checks read the persisted status, not the field, so they work from any
		// component and still report the last status written after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist being loaded or expanded?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is the playlist being saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Loads the playlist from the given filename unless the file was
	 * written more than maxAgeMillisecs before the current time.
	 * Returns null if it is stale or could not be loaded.
	 * 
	 * @param filename the file containing the playlist
	 * @param maxAgeMillisecs the maximum age of the loaded playlist, in
	 *    milliseconds.  If zero, no maximum
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before reading, so onStartCommand and onDestroy can cancel this read
		// from the main thread.
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so the read's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				// A read that ends cancelled or failed without throwing sets no status here and
				// returns null; onHandleIntent then decides from the cancel markers.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					// With maxAgeMillisecs 86400000 and a timestamp 3600000 ms in the past, age is
					// 3600000 and the playlist is FRESH. A timestamp in the future gives a
					// negative age and counts as STALE. A limit of 0 skips both tests.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	/**
	 * Reads the last status written to the shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE_KEY, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS_KEY)) {
			String statusStr = sharedPrefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * When this service starts, instantiate the broadcaster
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Handle any cases where the secondary thread is stopped
	 */
	@Override
	public void onDestroy() {
		// Unless a save is in progress, cancel any load or expansion
		// that is still running when the service is stopped
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			// During SAVING this field holds the writer created by savePlaylist, so the status
			// test keeps the write from being flagged.
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * Handle all incoming intents
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one intent at a time, so load,
		// expand and save requests never overlap.
		if (intent != null) {
			String action = intent.getAction();
			// Load a playlist from a file
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				// LOADING is set before validation so status readers see the request as in
				// progress; a bad filename overwrites it at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_EXTRA_KEY_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(
						PLAYLIST_EXTRA_KEY_MAX_AGE_MILLISECS,
						86400000L);
				// For a missing or empty filename, the error broadcast carries ERROR_LOADING, and
				// it carries the filename extra only when the filename is the empty string.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three markers counts, because a cancel intent flags all of them from
				// the main thread while this read runs. The cancel wins even if a playlist was
				// read.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist == null) {
					// Reached for STALE, NOT_FOUND or ERROR_LOADING, or for a read that failed
					// without throwing, in which case the status sent is still LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(PLAYLIST_EXTRA_KEY_STATUS, status.name());
					notLoadedIntent.putExtra(PLAYLIST_EXTRA_KEY_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
				else if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so that a receiver calling getLoadedPlaylist
					// finds it.
					loadedPlaylist = playlist;
					loadedIntent.putExtra(PLAYLIST_EXTRA_KEY_FILENAME, filename);
					loadedIntent.putExtra(PLAYLIST_EXTRA_KEY_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion works on whatever the last load or expand stored; if nothing is
				// stored, it goes straight to ERROR_EXPANDING.
				Playlist rawPlaylist = loadedPlaylist;
				if (rawPlaylist != null) {
					playlistId = rawPlaylist.id;
					// An absent id defaults to 0, which Resources.getStringArray rejects with
					// NotFoundException, so the sender must supply all four.
					int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_KEY_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_KEY_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_EXTRA_KEY_FILENAME);
					// Auto-save is off for an empty filename. A null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean autoSave = "".equals(filename) ? false
							: intent.getBooleanExtra(
									PLAYLIST_EXTRA_KEY_SAVE_AFTER_EXPANDING,
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					}
					else if (rawPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// Only the id and title go to the constructor; the other metadata is
							// copied onto the expander before expand runs.
							playlistExpander = new Playlist.PlaylistExpander(
									rawPlaylist.id, rawPlaylist.title);
							if (playlistExpander != null) {
								String[] files = r
										.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);
								playlistExpander.description = rawPlaylist.description;
								playlistExpander.artwork = rawPlaylist.artwork;
								playlistExpander.author = rawPlaylist.author;
								playlistExpander.category = rawPlaylist.category;
								// The arrays go in the order files, titles, descriptions, track
								// types, and build turns the expanded data into the new Playlist.
								playlist = playlistExpander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel that arrives during expand wins even
					// if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the raw playlist, so a later save or expand works on the
							// expanded one.
							loadedPlaylist = playlist;
							expandedIntent.putExtra(PLAYLIST_EXTRA_KEY_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast on the same worker thread, and
						// moves the status on to SAVING and then to SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever the last load or expand stored; only the filename comes from the
				// intent.
				final Playlist rawPlaylist = loadedPlaylist;
				String filename = intent.getStringExtra(PLAYLIST_EXTRA_KEY_FILENAME);
				savePlaylist(rawPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * On a cancel intent, cancel any running load or expansion and stop
	 * the service, then call onStartCommand of the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can flag work the worker
		// thread is doing now. The cancel intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the given playlist to the given filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails before any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared loader field, which the SAVING check in onDestroy protects
			// and a cancel intent can still flag.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					// SAVED is set before the broadcast, so receivers that read the status see
					// SAVED.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status to the given value and saves it to persistent storage
	 */
	private void setStatus(PlaylistStatus status) {
		// Sets the field first, then the preferences: broadcastError reads the field, and the is*
		// helpers read the preferences.
		this.status = status;
		putStatus(PREF_STATUS_KEY, status);
	}

	/**
	 * Broadcast a signal that saving is complete
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(ACTION_PLAYLIST_SAVED);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(PLAYLIST_EXTRA_KEY_FILENAME, filename);
		broadcaster.sendBroadcast(statusIntent);
	}

	/**
	 * Write a status to persistent storage
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE_KEY, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends ACTION_ERROR with the current status name, so callers must set the failure status
	 * first. The filename and playlist id are added only when non-null, so load errors carry the
	 * file and expand errors carry the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(PLAYLIST_EXTRA_KEY_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(PLAYLIST_EXTRA_KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_EXTRA_KEY_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}


	/**
	 * Remember the most recent playlist that has been loaded or expanded
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Replaces the playlist that the next expand or save uses.
		Audioplayer_1606321385_62d789d690_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Get the most recent playlist that has been loaded or expanded
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
}
