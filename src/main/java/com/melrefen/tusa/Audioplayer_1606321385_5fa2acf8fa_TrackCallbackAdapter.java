/*
 * Adapts player callbacks for one AudioItem into calls on the outer object, forwarding every track
 * result with that item and keeping only some messages.
 */
package com.melrefen.tusa;

final class Audioplayer_1606321385_5fa2acf8fa_TrackCallbackAdapter
  implements TrackRequest.PlayerCallback
{
  final Audioplayer_1606321385_6b67793ccf outer;
  final AudioItem item;

  Audioplayer_1606321385_5fa2acf8fa_TrackCallbackAdapter(Audioplayer_1606321385_6b67793ccf activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackResult(TrackResult result)
  {
    this.outer.handleTrackResult(this.item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    // Only messages with code -3 or -1 are stored; other codes are dropped.
    if ((code == -3) || (code == -1))
      this.outer.lastMessage = message;
  }
}
