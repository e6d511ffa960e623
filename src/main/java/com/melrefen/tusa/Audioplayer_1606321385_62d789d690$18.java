package com.melrefen.tusa;

/**
 * Info display when no TrackInfo is available: title and path only, the rest blank.
 */
final class Audioplayer_1606321385_62d789d690$18
        implements Runnable {
    final Audioplayer_1606321385_62d789d690 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1606321385_62d789d690.access$5300(this.this$0);
        // Reset here runs before the fields are set, unlike the TrackInfo callback.
        Audioplayer_1606321385_62d789d690.resetTrackInfoState(this.this$0);
        this.this$0.trackName = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.comment = "";
        this.this$0.path = this.val$item.path;
        Audioplayer_1606321385_62d789d690.access$5100(this.this$0);
        this.this$0.showingInfo = true;
        this.this$0.showDialog(2);
    }

    Audioplayer_1606321385_62d789d690$18(Audioplayer_1606321385_62d789d690 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
