package com.melrefen.tusa;

/**
 * Passes the download result for the captured item back to the activity.
 */
final class Audioplayer_1606321385_5fa2acf8fa$16
  implements DownloadTask.AudioCallback
{
  final Audioplayer_1606321385_5fa2acf8fa this$0;
  final AudioItem val$item;

  Audioplayer_1606321385_5fa2acf8fa$16(Audioplayer_1606321385_5fa2acf8fa activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    Audioplayer_1606321385_5fa2acf8fa.access$3300(this.this$0, this.val$item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 keep the message, and every other status code is dropped.
    if ((code == -3) || (code == -1))
      this.this$0.errorMessage = message;
  }
}
