/*
 * Resets the activity's track-dialog fields from the item alone, with artist, album, genre and
 * comment blank, then shows dialog 2 in place of dialog 3. It matches the info callback's
 * null-TrackInfo case, except that dismissTrackInfoDialog runs before the fields are set, not
 * after.
 */
package com.melrefen.tusa;

/**
 * Info display when no TrackInfo is available: title and description only, the rest blank.
 */
final class Audioplayer_1606321385_62d789d690_ShowTrackDialogTask
        implements Runnable {
    final Audioplayer_1606321385_6b67793ccf outer;
    final AudioItem item;

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.removeTrackDialog();
        this.outer.dismissTrackInfoDialog();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackDialogStrings();
        this.outer.trackDialogRequested = true;
        this.outer.showDialog(2);
    }

    Audioplayer_1606321385_62d789d690_ShowTrackDialogTask(Audioplayer_1606321385_6b67793ccf outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }
}
