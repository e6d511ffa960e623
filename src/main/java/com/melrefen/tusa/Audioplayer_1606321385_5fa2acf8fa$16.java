package com.melrefen.tusa;

/**
 * Passes the download result for the captured item back to the activity.
 */
final class Audioplayer_1606321385_5fa2acf8fa$16
  implements TrackRequest.PlayerCallback
{
  final Audioplayer_1606321385_6b67793ccf this$0;
  final AudioItem val$item;

  Audioplayer_1606321385_5fa2acf8fa$16(Audioplayer_1606321385_6b67793ccf activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackResult(TrackResult result)
  {
    this.this$0.handleTrackResult(this.val$item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    // Only codes -3 and -1 keep the message, and every other status code is dropped.
    if ((code == -3) || (code == -1))
      this.this$0.lastMessage = message;
  }
}
