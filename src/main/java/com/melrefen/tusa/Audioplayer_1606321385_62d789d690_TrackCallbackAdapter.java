/*
 * Passes a track request's result, together with its item, to the activity's handleTrackResult. It
 * keeps the text of messages of type -3 or -1 in lastMessage and drops every other message type.
 */
package com.melrefen.tusa;

final class Audioplayer_1606321385_62d789d690_TrackCallbackAdapter
        implements TrackRequest.PlayerCallback {
    final Audioplayer_1606321385_6b67793ccf outer;
    final AudioItem item;

    @Override
    public final void onTrackResult(TrackResult trackResult) {
        this.outer.handleTrackResult(this.item, trackResult);
    }

    @Override
    public final void onMessage(String message, int messageType) {
        // A later message of either type overwrites the one kept before.
        if (messageType == -3 || messageType == -1) {
            this.outer.lastMessage = message;
        }
    }

    Audioplayer_1606321385_62d789d690_TrackCallbackAdapter(Audioplayer_1606321385_6b67793ccf outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }
}
