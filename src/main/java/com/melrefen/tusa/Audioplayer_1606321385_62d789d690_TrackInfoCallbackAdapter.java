package com.melrefen.tusa;

/**
 * Fills outer's info fields from the item and its TrackInfo, then replaces dialog 3 with dialog
 * 2.
 */
final class Audioplayer_1606321385_62d789d690_TrackInfoCallbackAdapter
        implements TrackInfoCallback {
    final Audioplayer_1606321385_6b67793ccf outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.removeTrackDialog();
        this.outer.trackTitle = this.item.title;
        // Without TrackInfo, artist, album and genre are blank; title and description still come from the
        // item.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackDialogStrings();
        this.outer.trackDialogRequested = true;
        this.outer.dismissTrackInfoDialog();
        // The fields are set first, so dialog 2 is built from this item's values.
        this.outer.showDialog(2);
    }

    Audioplayer_1606321385_62d789d690_TrackInfoCallbackAdapter(Audioplayer_1606321385_6b67793ccf outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }
}
