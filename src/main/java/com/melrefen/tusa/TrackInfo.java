package com.melrefen.tusa;

/** The tags read from a track's file. */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
