package com.melrefen.tusa;

/**
 * Info display when no TrackInfo is available: title and description only, the rest blank.
 */
final class Audioplayer_1606321385_62d789d690$18
        implements Runnable {
    final Audioplayer_1606321385_6b67793ccf this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.removeTrackDialog();
        // Reset here runs before the fields are set, unlike the TrackInfo callback.
        this.this$0.dismissTrackInfoDialog();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackDialogStrings();
        this.this$0.trackDialogRequested = true;
        this.this$0.showDialog(2);
    }

    Audioplayer_1606321385_62d789d690$18(Audioplayer_1606321385_6b67793ccf this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
