/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a saved file and rejects it as stale
 * when a positive max age is given and exceeded; otherwise it builds a playlist from the file. An
 * expand rebuilds the shared current playlist from four string-array resources and can then save
 * it. A save writes the current playlist to a named file. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so other components can poll progress through the
 * static status helpers. A cancel intent is seen in onStartCommand before it is queued, and the
 * running task honours it through the volatile flag and the storage and expander objects.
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

public class Audioplayer_1606321385_1840b44e41_PlaylistManager extends IntentService
{
	private static final String EXTRA_PREFIX = "com.melrefen.tusa.PlaylistManager.extra"; //$NON-NLS-1$
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+".FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".SAVE_AFTER_EXPANDING";			 //$NON-NLS-1$
	public static final String EXTRA_STATUS = EXTRA_PREFIX+".STATUS"; //$NON-NLS-1$
	
	private static final String PREFS_NAME = "com.melrefen.tusa.Audioplayer_1606321385_1840b44e41.PlaylistManager"; //$NON-NLS-1$
	private static final String STATUS_PREF = "STATUS"; //$NON-NLS-1$
	
	/**
	 * Shared by every instance and by the static accessors. It is replaced when a load or expand
	 * is broadcast, and it is read as the input of expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent is
	 * still using these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistStorage;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the storage reports
	 * itself cancelled or failed. In those last two cases the status is left as the caller set it,
	 * for example LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		PlaylistStatus failureStatus = PlaylistStatus.UNKNOWN;

		playlistStorage = new Playlist.PlaylistFile();

		if(playlistStorage != null)
		{
			try
			{
				// The time is taken before the read. A maxAgeMillis of 86,400,000 with a file
				// stamped 25 hours earlier gives an age of about 90,000,000, so the file is STALE.
				// A timestamp in the future gives a negative age and is also STALE.
				long now = System.currentTimeMillis();
				
				playlistStorage.read(this, filename);

				if(!playlistStorage.isCancelled() && !playlistStorage.isFailed())
				{
					long age = now - playlistStorage.timestamp;
					
					// If max age is > 0 and the file's age is negative or exceeds the max age allowed, return now.
					
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				
					playlist = playlistStorage.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told about the new playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch(FileNotFoundException e)
			{
				failureStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only after one of the exceptions above, so the status names the kind of
			// failure.
			setStatus(failureStatus);
		}
		return playlist;
	}
	
	/**
	 * Passes a max age of 0, which turns the staleness check off. This differs from the 24-hour
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent ret = null;
		
		ret = new Intent(ACTION_LOAD, null, context, Audioplayer_1606321385_1840b44e41_PlaylistManager.class);
		
		ret.putExtra(EXTRA_FILENAME, filename);
		
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return ret;
	}

	public static final String ACTION_PREFIX = "com.melrefen.tusa.Audioplayer_1606321385_1840b44e41.PlaylistManager."; //$NON-NLS-1$
	/**
	 * Default maximum age of a saved playlist file; older files are treated as stale.
	 */
	private static final long MAX_FILE_AGE_MILLISECS = 24*60*60*1000L;
	
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL"; //$NON-NLS-1$

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR"; //$NON-NLS-1$

	private volatile PlaylistStatus status;
	/**
	 * The field feeds this instance's broadcasts and onDestroy, while the preference lets
	 * getStatus answer from any context. Because commit writes synchronously, the value is stored
	 * before the next step runs.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(STATUS_PREF, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
    	if(prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null)
    		{
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
	}
	
    /**
     * Reads the persisted value, so it reports the last status written even after the service has
     * stopped. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
		if(prefs != null)
		{
			if(prefs.contains(STATUS_PREF))
			{
				ret = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return ret;
    }
    
    static boolean isExpanding(ContextWrapper cw)
    {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    /**
     * Only one <code>Playlist</code> instance is kept at a time.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist pl)
    {
    	currentPlaylist = pl;
    }
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1606321385_1840b44e41_PlaylistManager()
	{
		// Superclass argument names this worker thread.
		super("Audioplayer_1606321385_1840b44e41_PlaylistManager"); //$NON-NLS-1$
		// Gives the broadcasts a non-null status to send by name before any setStatus call has
		// run.
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can reach a task that
		// is already running on the worker. The cancel intent is still passed to super and queued,
		// where onHandleIntent ignores it.
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if(playlistStorage != null)
				{
					playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{			
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to 24*60*60*1000 = 86,400,000 ms, and an explicit 0
				// disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FILE_AGE_MILLISECS);
				
				if(!(filename == null || "".equals(filename)))
				{
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the load returns, because the read or the flag may have been
					// cancelled meanwhile. A cancel takes precedence over any playlist that was
					// loaded.
					if(cancelRequested || (playlistStorage != null && playlistStorage.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if(playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						broadcastPlaylistNotLoaded(filename);
					}
					return;
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a replacement made during the expand does
				// not change the input.
				final Playlist unexpandedPlaylist = currentPlaylist;
				
				if(unexpandedPlaylist != null)
				{
					Playlist expandedPlaylist = null;
					
					final String playlistId = unexpandedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename turns saving off. A null filename passes this check and is
					// then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					if(cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if(unexpandedPlaylist != null)
					{
						Resources res = getResources();
						if(res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander( 
									unexpandedPlaylist.id, unexpandedPlaylist.title);
							
							if(playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander copies the metadata from the unexpanded playlist
								// and builds its tracks from the four parallel arrays.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = unexpandedPlaylist.author;
								expander.artwork = unexpandedPlaylist.artwork;
								expander.description = unexpandedPlaylist.description;
								expander.category = unexpandedPlaylist.category;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
							}
						}
					}
					
					// Covers a cancel that arrived while expand was running.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
						
					if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// broadcastPlaylistExpanded also makes the expanded playlist current. The
						// save runs after it, so receivers get EXPANDED before SAVED.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						broadcastPlaylistExpanded(expandedPlaylist);
						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				// Reached only when there is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A save always writes the shared current playlist; the intent supplies only the
				// filename.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);	
				return;
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, but a pending or running read is marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistStorage != null)
		{
			if(playlistStorage.isPending() || playlistStorage.isRunning())
			{
				playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so receivers see the loaded playlist through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
		// the storage reported a failure.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed. The filename and playlist id extras
		// are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING, and an
		// IOException during the write falls through to the same path.
		if(!(playlist == null || filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistFile(playlist);

			if(playlistStorage == null)
			{
				return;
			}
			try
			{
				playlistStorage.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
