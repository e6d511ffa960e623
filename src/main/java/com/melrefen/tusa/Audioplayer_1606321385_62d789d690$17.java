package com.melrefen.tusa;

/**
 * Fills this$0's info fields from the item and its TrackInfo, then replaces dialog 3 with dialog
 * 2.
 */
final class Audioplayer_1606321385_62d789d690$17
        implements TrackInfoCallback {
    final Audioplayer_1606321385_62d789d690 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1606321385_62d789d690.access$5300(this.this$0);
        this.this$0.trackName = this.val$item.title;
        // Without TrackInfo, artist, album and genre are blank; title and path still come from the
        // item.
        if (trackInfo != null) {
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.genre = trackInfo.genre;
        } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.comment = "";
        this.this$0.path = this.val$item.path;
        Audioplayer_1606321385_62d789d690.access$5100(this.this$0);
        this.this$0.showingInfo = true;
        Audioplayer_1606321385_62d789d690.resetTrackInfoState(this.this$0);
        // The fields are set first, so dialog 2 is built from this item's values.
        this.this$0.showDialog(2);
    }

    Audioplayer_1606321385_62d789d690$17(Audioplayer_1606321385_62d789d690 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
