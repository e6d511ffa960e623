package com.melrefen.tusa;

/** The outcome of a TrackRequest: the track's cached file, or null when there is none. */
final class TrackResult {
    final String file;

    TrackResult(final String file) {
        this.file = file;
    }
}
