package com.melrefen.tusa;

import android.app.PendingIntent;

/** What a bound client of AudioCacheService can ask of the audio cache. */
public interface AudioCacheApi {
    /** Told of every status change of a cached item. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setItemPosition(String from, int position);

    void updateItem(String from, int position, CacheItem.Status status);

    void setItemStatus(String from, CacheItem.Status status);

    void setItemPinned(String from, boolean pinned);

    boolean startDownload(String fromUri, boolean isPreload, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void ensureLoaded(String cacheName);

    void openCache(String toCache);

    boolean downloadAudio(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isItemLoaded(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);
}
