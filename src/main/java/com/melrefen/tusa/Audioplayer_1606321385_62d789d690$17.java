package com.melrefen.tusa;

/**
 * Fills this$0's info fields from the item and its TrackInfo, then replaces dialog 3 with dialog
 * 2.
 */
final class Audioplayer_1606321385_62d789d690$17
        implements TrackInfoCallback {
    final Audioplayer_1606321385_6b67793ccf this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.removeTrackDialog();
        this.this$0.trackTitle = this.val$item.title;
        // Without TrackInfo, artist, album and genre are blank; title and description still come from the
        // item.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackGenre = trackInfo.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackDialogStrings();
        this.this$0.trackDialogRequested = true;
        this.this$0.dismissTrackInfoDialog();
        // The fields are set first, so dialog 2 is built from this item's values.
        this.this$0.showDialog(2);
    }

    Audioplayer_1606321385_62d789d690$17(Audioplayer_1606321385_6b67793ccf this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
