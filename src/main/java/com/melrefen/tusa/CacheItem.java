package com.melrefen.tusa;

/** What the audio cache knows of one audio URI. */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public boolean pinned;
    /** playback position, in milliseconds */
    public int position;
    /** the cached file, or "" while the URI has none */
    public String path = "";

    /** What the cache answers for a URI it does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.status = status;
        item.pinned = pinned;
        item.position = position;
        item.path = path;
        return item;
    }
}
