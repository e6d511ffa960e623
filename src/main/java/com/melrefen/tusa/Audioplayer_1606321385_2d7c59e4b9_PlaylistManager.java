/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, driven by LOAD, EXPAND and SAVE intents, while CANCEL is acted on at once in
 * onStartCommand. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so the static readStatus helpers can report progress to other
 * components. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE then read, so a successful LOAD or a setCurrentPlaylist call must come first or those
 * requests fail. Results go out as local broadcasts: loaded, not loaded, expanded, saved or error.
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

public class Audioplayer_1606321385_2d7c59e4b9_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
   * EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread sets them while onStartCommand and
   * onDestroy read them on the main thread to stop running work.
   */
  private volatile Playlist.PlaylistFile fileLoader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Sets the max age to 0, which turns off the staleness check in loadPlaylist; the one-day
   * default of 86400000 ms in onHandleIntent applies only when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.action.LOAD", null, context, Audioplayer_1606321385_2d7c59e4b9_PlaylistManager.class);
    intent.putExtra("com.melrefen.tusa.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.melrefen.tusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // This file is also written by putStatus under the same name.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager", Context.MODE_PRIVATE);
    // With no stored value the result stays UNKNOWN; a stored value is a constant name written by
    // putStatus.
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Each of these checks re-reads the stored status, so it reflects the latest setStatus call
   * rather than this class's field.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  public Audioplayer_1606321385_2d7c59e4b9_PlaylistManager()
  {
    super("Audioplayer_1606321385_2d7c59e4b9_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish; only a pending or running load is flagged cancelled,
    // while a running or pending expansion is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null) && ((this.fileLoader.isPending()) || (this.fileLoader.isRunning())))
      this.fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.melrefen.tusa.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.melrefen.tusa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // An empty or missing filename fails at once with ERROR_LOADING, before any loader is
        // created.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loaded = loadPlaylist(filename, maxAge);
        // Cancellation is checked after loading returns, since CANCEL may have arrived on the main
        // thread meanwhile; it wins even over a playlist that did load.
        if ((this.cancelled) || ((this.fileLoader != null) && (this.fileLoader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (loaded != null)
        {
          if (loaded != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = loaded;
            broadcast.putExtra("com.melrefen.tusa.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.melrefen.tusa.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
          // LOADING when the loader ended cancelled or failed without an exception.
          broadcast.putExtra("com.melrefen.tusa.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.melrefen.tusa.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if ("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist original = currentPlaylist;
        Playlist expanded;
        if (original != null)
        {
          String playlistId = original.id;
          int filesResId = intent.getIntExtra("com.melrefen.tusa.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.melrefen.tusa.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.melrefen.tusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.melrefen.tusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.melrefen.tusa.PlaylistManager.extra.FILENAME");
          // Saving needs both a non-empty filename and the flag; a null filename passes this test,
          // but savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.melrefen.tusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (!this.cancelled)
          {
            if (original != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                if (this.expander != null)
                {
                  // The four arrays are read from resource ids that default to 0 when the extras
                  // are missing, and are passed to expand in files, titles, descriptions, track
                  // types order.
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // Metadata other than id and title is copied onto the expander before expand so
                  // the built playlist keeps it.
                  Playlist.PlaylistExpander playlistExpander = this.expander;
                  playlistExpander.description = original.description;
                  playlistExpander.author = original.author;
                  playlistExpander.artwork = original.artwork;
                  playlistExpander.category = original.category;
                  expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
                else
                {
                  expanded = null;
                }
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            // CANCEL arrived before expansion started, so nothing is expanded.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
            expanded = null;
            return;
          }
          // A cancel issued while expand ran is seen here, after it returns, and its result is
          // discarded.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first; currentPlaylist and the PLAYLIST_EXPANDED broadcast
            // follow, then the optional save.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcast.putExtra("com.melrefen.tusa.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding)
              savePlaylist(expanded, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // There is no current playlist to expand, so the error broadcast carries no id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE always writes currentPlaylist; if it is null, savePlaylist broadcasts ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.melrefen.tusa.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      // CANCEL is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // IntentService queues intents to one worker thread, so a CANCEL handled in onHandleIntent
      // would wait behind the work it should stop; here on the main thread it flags the loader and
      // expander right away. The intent is still passed to super and queued, but onHandleIntent
      // has no CANCEL branch.
      if ("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.fileLoader != null)
          this.fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        // stopSelf leads to onDestroy, which again cancels any loader or expander still pending or
        // running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // The loader is stored in the field before reading so CANCEL or onDestroy can flag it
    // mid-read.
    this.fileLoader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.fileLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // now is taken before the read, so time spent reading does not add to the age.
        long now = System.currentTimeMillis();
        this.fileLoader.read(this, filename);
        if ((!this.fileLoader.isCancelled()) && (!this.fileLoader.isFailed()))
        {
          // Example: now 10,000 and timestamp 4,000 give age 6,000; with maxAge 5,000 the file is
          // STALE, as is any timestamp later than now, which gives a negative age.
          long age = now - this.fileLoader.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.fileLoader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // A missing file is reported as NOT_FOUND, apart from other read errors.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Keeping the writer in fileLoader while status is SAVING lets onDestroy leave it running.
      this.fileLoader = new Playlist.PlaylistFile(playlist);
      if (this.fileLoader == null)
        return;
      try
      {
        this.fileLoader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or a write that threw.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field feeds this instance's broadcasts; the preference feeds readStatus callers.
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus right after setStatus sees the new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // STATUS is always included; filename and playlist id only when known.
    broadcast.putExtra("com.melrefen.tusa.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.melrefen.tusa.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.melrefen.tusa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.melrefen.tusa.Audioplayer_1606321385_2d7c59e4b9.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.melrefen.tusa.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }
}
