package com.melrefen.tusa;

/**
 * Fallback when no track info is available: the title and file name come from the item, and every
 * other field is blank.
 */
final class Audioplayer_1606321385_5fa2acf8fa$18
  implements Runnable
{
  final Audioplayer_1606321385_5fa2acf8fa this$0;
  final AudioItem val$item;

  Audioplayer_1606321385_5fa2acf8fa$18(Audioplayer_1606321385_5fa2acf8fa activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1606321385_5fa2acf8fa.access$5300(this.this$0);
    Audioplayer_1606321385_5fa2acf8fa.access$5500(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackFileName = this.val$item.fileName;
    Audioplayer_1606321385_5fa2acf8fa.access$5100(this.this$0);
    this.this$0.trackInfoLoaded = true;
    // Runs after every field is assigned, so the dialog never shows stale values from an earlier
    // track.
    this.this$0.showDialog(2);
  }
}
