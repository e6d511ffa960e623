/*
 * Holds the immutable data of one playlist track, set once in the constructor. The player screen
 * uses file as the item's key in the audio cache.
 */
package com.melrefen.tusa;

/** One track of a playlist. */
public class AudioItem {
    public final String title;
    public final String description;
    /** the audio's URI */
    public final String file;
    public final String trackType;

    public AudioItem(final String title, final String description, final String file, final String trackType) {
        this.title = title;
        this.description = description;
        this.file = file;
        this.trackType = trackType;
    }
}
