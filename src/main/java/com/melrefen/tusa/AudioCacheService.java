/*
 * Keeps one AudioCacheMap as the current cache and coordinates separate services that download
 * audio files and load, save or update cache files, reacting to their local broadcasts. Callers
 * reach it through the binder or through start intents to request downloads, deletions,
 * cancellations and cache switches; the service updates item status in the current map, sends work
 * to FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and relays the
 * outcomes as AudioCache broadcasts. A static registry maps cache file names to maps, so a map can
 * be fetched by name anywhere in the process. activeDownloads and pendingDownloads track sent
 * downloads; when the count reaches zero the service saves if there are changes newer than the
 * last save, then leaves the foreground. Receivers are registered in onCreate and unregistered in
 * onDestroy, which also saves pending changes before dropping the current map.
 */
package com.melrefen.tusa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A bound, background service that accumulates information about cached audio files. */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Returns DEFAULT_CACHE_SIZE, which is passed as the first constructor argument of every
     * AudioCacheMap this service creates: the field initializer, onCreate and setCurrentFile.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Static, so it outlives any one service instance; it is created lazily by registerCache and
     * stays null until the first registration. As a ConcurrentHashMap it rejects null keys and
     * values, and registerCache checks both before calling it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Name of the cache file the current map belongs to; it stays empty until openCache runs.
     * While it is empty, openCache switches with merge so entries gathered before any file was
     * opened carry over to the first file.
     */
    private String currentFilename = "";
    /**
     * Stamped by statusCallback and by completed loads; compared against lastSaveTime by
     * hasPendingChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the save in flight started; copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name being saved right now, or empty. startSave refuses a second save of the same name while
     * this matches, and every saver outcome for this name resets it.
     */
    private String savingFilename;
    /**
     * Name being loaded right now, or empty. loadFile refuses a second load of the same name while
     * this matches; the loader receiver resets it on a matching result.
     */
    private String loadingFilename;
    /**
     * When non-empty, each saver outcome for the save in flight passes this name to loadFile and
     * then clears it; loadFile and a matching LOADED also clear it.
     */
    private String pendingFilename = "";
    /**
     * URIs whose downloads were sent but have not finished. Kept null rather than empty: each
     * receiver path that removes the last entry sets it back to null, and addPending recreates it.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Number of sent downloads still running; the service leaves the foreground when it drops to
     * zero, and receivers clamp it so it never goes below zero.
     */
    private int activeDownloads;
    /**
     * One builder shared by the start notification and all progress updates, so text and progress
     * set by one build carry over into the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional external listener; statusCallback forwards each status change to it after
     * broadcasting.
     */
    private AudioCacheApi.StatusListener statusListener;
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Every call puts the service in the foreground under the same notification id that PROGRESS
     * updates later replace, so only one download notification is shown however many downloads
     * run.
     */
    private void startDownloadForeground(final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored; a null cache removes the name, so passing null
     * unregisters. Re-registering a name replaces the earlier map.
     */
    public static void registerCache(final String cacheName, final AudioCacheMap cache) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(cacheName, cache);
                } else {
                    cacheRegistry.remove(cacheName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or for an unregistered
     * name; setCurrentFile and the loader receiver treat null as not registered.
     */
    public static AudioCacheMap getCache(final String cacheName) {
        AudioCacheMap cache = null;
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheRegistry != null) {
                cache = cacheRegistry.get(cacheName);
            }
        }
        return cache;
    }

    /**
     * Writes a flag under the key from getNotFoundKey into the private preferences named after
     * this class; ensureLoaded reads the same file and key and skips the loader for a flagged
     * name. A null or empty name writes nothing.
     */
    private static void markNotFound(final Context context, final String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(getNotFoundKey(cacheName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name first, so it can be fetched by that name once the saver
     * runs, then records the name and start time and starts the saver as a foreground service. A
     * second request for the name already being saved is dropped, and saveStartTime keeps the
     * first start.
     */
    private void startSave(final String cacheName, final AudioCacheMap cache) {
        if (cacheName != null && cacheName.length() > 0 && cache != null && !cacheName.equals(savingFilename)) {
            final Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
            registerCache(cacheName, cache);
            cacheSaver.putExtra("com.melrefen.tusa.extra.FILENAME", cacheName);
            savingFilename = cacheName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, cacheSaver);
        }
    }

    /**
     * An unregistered name gets a fresh map that is registered at once and filled asynchronously
     * by the loader; with merge set it starts with the entries of the outgoing map. A registered
     * map is reused and given this service's listeners, and with merge set it takes the entries of
     * the outgoing map.
     */
    private void setCurrentFile(final String toCache, final boolean merge) {
        AudioCacheMap toMap = getCache(toCache);
        if (toMap == null) {
            // The outgoing map is captured before currentCache is replaced, because merge must
            // copy from it.
            final AudioCacheMap fromMap = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (merge && fromMap != null) currentCache.mergeFrom(fromMap);
            currentCache.statusListener = statusCallback;
            // Registering before loadFile means that when the LOADED broadcast for this name
            // arrives, setCurrentFile finds this map in the registry and takes the reuse branch
            // instead of creating another map.
            registerCache(toCache, currentCache);
            loadFile(toCache);
        } else {
            toMap.deleteListener = deleteListener;
            toMap.statusListener = statusCallback;
            // The identity check keeps a map from merging into itself when the name is already
            // registered to the current map.
            if (merge && currentCache != null && toMap != currentCache) {
                toMap.mergeFrom(currentCache);
            }
            currentCache = toMap;
        }
        // Set last, so the receivers compare results against the new name only after the map is in
        // place.
        currentFilename = toCache;
    }

    /**
     * The preference key is the name with a prefix, for example "songs" gives "notfound_songs".
     */
    private static String getNotFoundKey(final String cacheName) {
        return "notfound_" + cacheName;
    }

    /**
     * Used when the last download finishes and in onDestroy; with no change since the last save it
     * does nothing.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, currentCache);
        }
    }

    /**
     * Tells listeners a requested URI needs no download because its file already exists at toPath.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.melrefen.tusa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrefen.tusa.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrefen.tusa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasPendingChanges() {
        // lastChangeTime is stamped by status changes and completed loads; lastSaveTime is set only
        // when a SAVED broadcast matches savingFilename, to the time that save started. Example:
        // change at 1000 and save started at 1500 gives false; another change at 1600 gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. It posts to the "audio_cache" channel, which onCreate creates on
     * Android O and later. Ongoing and alert-once, so repeated progress updates replace the
     * notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever map the given name was registered to before;
     * startSave re-registers the name to the current map.
     */
    private void saveCache(final String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Creates the set on first use; adding a URI that is already pending leaves the set unchanged.
     */
    private void addPending(final String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Uses startService, unlike the saver, which is started in the foreground. A null or empty
     * name, or the name already loading, starts nothing; otherwise the name becomes
     * loadingFilename until the loader reports back.
     */
    final void loadFile(final String cacheName) {
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(loadingFilename)) {
            final Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
            cacheLoader.putExtra("com.melrefen.tusa.extra.FILENAME", cacheName);
            loadingFilename = cacheName;
            startService(cacheLoader);
            if (cacheName.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * These item setters delegate to the current map and do nothing after onDestroy has cleared
     * it; status changes they cause come back through statusCallback.
     */
    @Override
    public final void setItemPosition(final String from, final int position) {
        if (currentCache != null) currentCache.setPosition(from, position);
    }

    @Override
    public final void updateItem(final String from, final int position, final CacheItem.Status status) {
        if (currentCache != null) currentCache.updateItem(from, position, status);
    }

    @Override
    public final void setItemStatus(final String from, final CacheItem.Status status) {
        if (currentCache != null) currentCache.setStatus(from, status);
    }

    /**
     * Sent both for finished downloads and for updater results, with the source URI and the local
     * file path.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.melrefen.tusa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrefen.tusa.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrefen.tusa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemPinned(final String from, final boolean pinned) {
        if (currentCache != null) currentCache.setPinned(from, pinned);
    }

    /**
     * Returns true when the URI is already pending or its cached file exists, and also when a new
     * download is sent; it returns false with no status change if there is no current map, no URI
     * or no network. A preload skips the cached-file check and downloads again. Example:
     * downloadAudio on a cached URI whose file exists sets READY, broadcasts ALREADY_IN_CACHE and
     * returns true; if the file was removed, the URI is queued for a new download.
     */
    @Override
    public final boolean startDownload(final String fromUri, final boolean isPreload, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        boolean success = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!isPreload && currentCache.isCached(fromUri)) {
                final String cachedPath = currentCache.getFilePath(fromUri);
                if (new File(cachedPath).exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, cachedPath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory if it is missing; the result of mkdirs is not
                // checked.
                new File(currentCache.getDirectory()).mkdirs();
                // The new target path is stored on the item first, so getFilePath below returns it
                // as TO_PATH.
                final String toPath = currentCache.createTargetPath(fromUri);
                currentCache.setTargetPath(fromUri, toPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.melrefen.tusa.extra.FROM_URI", fromUri);
                intent.putExtra("com.melrefen.tusa.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.melrefen.tusa.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.melrefen.tusa.extra.AUTOPLAY", autoplay);
                // Lets the receiver tell whether a result belongs to the cache file that is
                // current when it arrives, since openCache may switch files while the download
                // runs.
                intent.putExtra("com.melrefen.tusa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.melrefen.tusa.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.melrefen.tusa.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.melrefen.tusa.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.melrefen.tusa.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Only a download that is sent adds one to activeDownloads; the receivers below
                // lower the count.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                // The foreground call comes before startService, and the URI becomes pending only
                // after the request is sent.
                startService(intent);
                addPending(fromUri);
                success = true;
            }
        }
        return success;
    }

    @Override
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.melrefen.tusa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrefen.tusa.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrefen.tusa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra, so listeners cannot tie this error to a URI;
     * broadcastErrorMessage is the form that names one.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.melrefen.tusa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrefen.tusa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void ensureLoaded(final String cacheName) {
        if (cacheName.length() > 0) {
            boolean notFound = false;
            final SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(getNotFoundKey(cacheName), false);
            }
            if (!notFound && !cacheName.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.melrefen.tusa.extra.FILENAME", cacheName);
                intent.putExtra("com.melrefen.tusa.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Sends the same ERROR action as broadcastError, but with the URI in FILE and a message.
     */
    final void broadcastErrorMessage(final String fromUri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.melrefen.tusa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrefen.tusa.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melrefen.tusa.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void openCache(final String toCache) {
        if (toCache.length() > 0) {
            if (currentCache != null) {
                if (toCache.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(toCache, true);
                    return;
                }
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            setCurrentFile(toCache, false);
        }
    }

    /**
     * Null-tolerant: false when nothing is pending or the URI is null.
     */
    final boolean isPending(final String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public final boolean downloadAudio(final String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.Status status = currentCache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.melrefen.tusa.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.melrefen.tusa.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.melrefen.tusa.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.melrefen.tusa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteItem(final String fromUri) {
        boolean success = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()) {
            if (currentCache.isCached(fromUri)) {
                final String path = currentCache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // The callback reads the currentCache field when it runs, so it updates
                        // whichever map is current at that time.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    currentCache.setPinned(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        currentCache.setPinned(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    @Override
    public final CacheItem getCacheItem(final String fromUri) {
        return currentCache != null ? currentCache.getCacheItem(fromUri) : CacheItem.empty();
    }

    /**
     * These lookups fall back to false or an empty string when there is no current map.
     */
    @Override
    public final boolean isItemLoaded(final String fromUri) {
        return currentCache != null && currentCache.isLoaded(fromUri);
    }

    @Override
    public final boolean isItemCached(final String fromUri) {
        return currentCache != null && currentCache.isCached(fromUri);
    }

    @Override
    public final String getItemPath(final String fromUri) {
        return currentCache != null ? currentCache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getItemFileName(final String fromUri) {
        return currentCache != null ? currentCache.getFileName(fromUri) : "";
    }

    /**
     * Announces that the named cache file finished loading, whether by plain load or by merge and
     * delete.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.melrefen.tusa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrefen.tusa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, with the affected file name.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.melrefen.tusa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrefen.tusa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Set in onCreate; all broadcasts and receivers go through it, so they stay inside this
     * process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)(getSystemService(NOTIFICATION_SERVICE));
        // Channels exist only from Android O; this one is low importance, hidden on the lock
        // screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // The field initializer normally provides a map already; this covers a null map or the
        // shared EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The field initializer runs before statusCallback is assigned, so the initial map has no
        // status listener until this line.
        currentCache.statusListener = statusCallback;
        // Each receiver is registered only while its field is null, so a repeated onCreate cannot
        // register it twice.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.melrefen.tusa.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.melrefen.tusa.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.melrefen.tusa.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.melrefen.tusa.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.melrefen.tusa.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.melrefen.tusa.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.melrefen.tusa.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.melrefen.tusa.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resets the save marker so a first startSave is not refused because of an old
                // name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.melrefen.tusa.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.melrefen.tusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.melrefen.tusa.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.melrefen.tusa.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Resets the load marker in the same way for loadFile.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.melrefen.tusa.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.melrefen.tusa.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.melrefen.tusa.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves before the map is dropped, since startSave needs currentCache.
        saveIfChanged();
        if (currentCache != null) {
            // Detaches the listeners so the map, which stays in the static registry, no longer
            // calls back into this instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.melrefen.tusa.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.melrefen.tusa.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file name.
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) file = currentFilename;
            // With ONLY_IF_CHANGED set, the save runs only if hasPendingChanges is true; without
            // it, it always runs.
            if (!intent.getBooleanExtra("com.melrefen.tusa.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.melrefen.tusa.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) file = currentFilename;
            loadFile(file);
        } else if (action.equals("com.melrefen.tusa.AudioCache.action.SET_ITEM")) {
            // This action is not handled here.
        } else if (action.equals("com.melrefen.tusa.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed as isPreload, so OVERWRITE true skips the cached-file
            // shortcut and downloads again.
            startDownload(intent.getStringExtra("com.melrefen.tusa.extra.FROM_URI"), intent.getBooleanExtra("com.melrefen.tusa.extra.OVERWRITE", false), intent.getBooleanExtra("com.melrefen.tusa.extra.AUTOPLAY", false), intent.getParcelableExtra("com.melrefen.tusa.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.melrefen.tusa.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.melrefen.tusa.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Handles each downloader outcome. A result counts only if it was started for the current
     * cache file or its URI is loaded in the current map. Receivers are unregistered before
     * currentCache is cleared, so the map is never null here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.melrefen.tusa.extra.AUDIO_CACHE_FILENAME");
            // A null AUDIO_CACHE_FILENAME never matches, so such results rely on the isLoaded
            // check.
            final boolean isCurrentFilename = filename != null && filename.equals(currentFilename);
            if ("com.melrefen.tusa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrefen.tusa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentCache.isLoaded(fromUri))) {
                    final String toPath = intent.getStringExtra("com.melrefen.tusa.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending even if this service did not send it, for example
                    // after a cache switch.
                    addPending(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.melrefen.tusa.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.melrefen.tusa.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.melrefen.tusa.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // A plain if, not else if; DOWNLOADING and DOWNLOADED are different actions, so at
            // most one branch runs.
            if ("com.melrefen.tusa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrefen.tusa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || currentCache.isLoaded(fromUri)) {
                        final String toPath = intent.getStringExtra("com.melrefen.tusa.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.melrefen.tusa.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.melrefen.tusa.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so playback simply
                                    // does not start.
                                    autoplay.send();
                                } catch (final PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set. Example: a result for
                        // the current file, or for another file whose URI is pending, counts
                        // against activeDownloads; one for another file with no pending URI does
                        // not.
                        final boolean isPreload = !isCurrentFilename && !isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (!isPreload) {
                            --activeDownloads;
                            // Clamping keeps the count at zero. The save runs before
                            // stopForeground(true), which also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file is handed to AudioCacheUpdater so that file
                    // records it. All original extras, including AUTOPLAY and AUTOPLAY_INTENT, go
                    // with the request; AUTOPLAY is turned off when it already ran above.
                    if (!isCurrentFilename) {
                        // update the cache in the background.
                        final String toPath = intent.getStringExtra("com.melrefen.tusa.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            final Intent updateIntent = new Intent("com.melrefen.tusa.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.melrefen.tusa.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.melrefen.tusa.extra.KEY", fromUri);
                            updateIntent.putExtra("com.melrefen.tusa.extra.PATH", toPath);
                            if (currentCache.isLoaded(fromUri)) updateIntent.putExtra("com.melrefen.tusa.extra.AUTOPLAY", false);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.melrefen.tusa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrefen.tusa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentCache.isLoaded(fromUri))) {
                    final long progress = intent.getLongExtra("com.melrefen.tusa.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.melrefen.tusa.extra.TOTAL_BYTES", 0);
                    String toFileName;
                    final String toPath = intent.getStringExtra("com.melrefen.tusa.extra.TO_PATH");
                    if (toPath == null) {
                        toFileName = "";
                    } else {
                        int fileOffset = toPath.lastIndexOf('/');
                        if (fileOffset < 0) {
                            fileOffset = toPath.lastIndexOf('\\');
                        }
                        if (fileOffset >= 0) {
                            toFileName = toPath.substring(fileOffset + 1);
                        } else {
                            toFileName = toPath;
                        }
                    }
                    final Notification notification = getNotificationBuilder().setContentText(toFileName).setProgress((int)total, (int)progress, false).build();
                    // Reusing the foreground notification id replaces the notification instead of
                    // adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.melrefen.tusa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrefen.tusa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentCache.isLoaded(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.melrefen.tusa.FileDownloader.broadcast.ERROR".equals(action)) {
                // Like CANCELLED, but it also reports the error before releasing the count.
                final String fromUri = intent.getStringExtra("com.melrefen.tusa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || currentCache.isLoaded(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String message = intent.getStringExtra("com.melrefen.tusa.extra.ERROR_MESSAGE");
                    // A non-empty message goes out with the URI; otherwise broadcastError sends
                    // an empty FILE.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fromUri, message);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests sent for other cache files. SAVED always
     * broadcasts DOWNLOADED and runs autoplay if asked; every action releases the count only if
     * the URI is still pending, so a result whose URI was already handled by
     * FileDownloaderReceiver does not lower activeDownloads a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.melrefen.tusa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrefen.tusa.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String path = intent.getStringExtra("com.melrefen.tusa.extra.PATH");
                    if (intent.getBooleanExtra("com.melrefen.tusa.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.melrefen.tusa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.melrefen.tusa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrefen.tusa.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.melrefen.tusa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melrefen.tusa.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load is accepted only for the current file; a
     * MERGE_AND_DELETE load from ensureLoaded folds another file into the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrefen.tusa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Example: with current "new", ensureLoaded("old") leads here. The map
                    // registered as "old" takes in the current entries, becomes current and is
                    // registered as "new"; the file "old" is deleted, flagged not found and
                    // unregistered, so ensureLoaded("old") does nothing next time. Nothing happens
                    // unless a map is registered under the name.
                    if (intent.getBooleanExtra("com.melrefen.tusa.extra.MERGE_AND_DELETE", false)) {
                        // If this cache file exists and is different from the current one, merge and delete.
                        boolean success = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            final AudioCacheMap loaded = getCache(filename);
                            if (loaded != null) {
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = statusCallback;
                                if (loaded != currentCache && currentCache != null) {
                                    loaded.mergeFrom(currentCache);
                                }
                                currentCache = loaded;
                                registerCache(currentFilename, currentCache);
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(final boolean success) {
                                            // The outcome of deleting the merged file is ignored.
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping the change time makes hasPendingChanges true, so the next
                            // save writes the merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED for a name that is no longer current is ignored and leaves
                        // loadingFilename unchanged. For the current name, setCurrentFile finds
                        // the registered map and merges the current entries into it if they are
                        // different maps.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.melrefen.tusa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.melrefen.tusa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
                if (intent.getBooleanExtra("com.melrefen.tusa.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.melrefen.tusa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
                // Errors from merge loads are dropped silently; only a failure of the load in
                // flight is reported.
                if (!intent.getBooleanExtra("com.melrefen.tusa.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver outcomes. Each outcome is accepted only for the save in flight: it clears
     * savingFilename, so the same name can be saved again, and it starts the load waiting in
     * pendingFilename. Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.melrefen.tusa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
                // Only the save in flight is acknowledged; lastSaveTime takes the time it started,
                // so a change made while it ran is still saved later.
                if (filename != null && filename.equals(savingFilename)) {
                    final Intent broadcastIntent = new Intent();
                    lastSaveTime = saveStartTime;
                    broadcastIntent.setAction("com.melrefen.tusa.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.melrefen.tusa.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.melrefen.tusa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.melrefen.tusa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.melrefen.tusa.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Declared before currentCache because field initializers run in textual order, so the map
     * created below receives this listener rather than null. It reports deletions carried out by a
     * map.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the delete listener only; statusCallback is declared after this line and is
     * attached in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Each change stamps lastChangeTime, which makes hasPendingChanges true until a save started
     * later completes. It then broadcasts STATUS_CHANGE with the status name and the URI, and
     * forwards the change to statusListener if one is set.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String fromUri, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.melrefen.tusa.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.melrefen.tusa.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.melrefen.tusa.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null) statusListener.onStatusChanged(fromUri, status);
        }
    };
}
