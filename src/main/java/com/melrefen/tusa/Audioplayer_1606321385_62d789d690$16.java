package com.melrefen.tusa;

/**
 * Load callback tied to one item. Results go to handleTrackResult together with that item.
 */
final class Audioplayer_1606321385_62d789d690$16
        implements TrackRequest.PlayerCallback {
    final Audioplayer_1606321385_6b67793ccf this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        this.this$0.handleTrackResult(this.val$item, trackResult);
    }

    @Override
    public final void onMessage(String string, int n) {
        // Only codes -3 and -1 record the message; other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastMessage = string;
        }
    }

    Audioplayer_1606321385_62d789d690$16(Audioplayer_1606321385_6b67793ccf this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
