package com.melrefen.tusa;

/** Told, on the main thread, of the tags read from a track's file. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
