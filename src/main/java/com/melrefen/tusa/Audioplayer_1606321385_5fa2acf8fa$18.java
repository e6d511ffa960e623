package com.melrefen.tusa;

/**
 * Fallback when no track info is available: the title and description come from the item, and every
 * other field is blank.
 */
final class Audioplayer_1606321385_5fa2acf8fa$18
  implements Runnable
{
  final Audioplayer_1606321385_6b67793ccf this$0;
  final AudioItem val$item;

  Audioplayer_1606321385_5fa2acf8fa$18(Audioplayer_1606321385_6b67793ccf activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.removeTrackDialog();
    this.this$0.dismissTrackInfoDialog();
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.updateTrackDialogStrings();
    this.this$0.trackDialogRequested = true;
    // Runs after every field is assigned, so the dialog never shows stale values from an earlier
    // track.
    this.this$0.showDialog(2);
  }
}
