package com.melrefen.tusa;

/**
 * Fills the track fields for the captured item once its info arrives, then shows dialog 2.
 */
final class Audioplayer_1606321385_5fa2acf8fa$17
  implements TrackInfoCallback
{
  final Audioplayer_1606321385_6b67793ccf this$0;
  final AudioItem val$item;

  Audioplayer_1606321385_5fa2acf8fa$17(Audioplayer_1606321385_6b67793ccf activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    this.this$0.removeTrackDialog();
    this.this$0.trackTitle = this.val$item.title;
    // A null info leaves artist, album and genre as empty strings, never null.
    if (info != null)
    {
      this.this$0.trackArtist = info.artist;
      this.this$0.trackAlbum = info.album;
      this.this$0.trackGenre = info.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$item.description;
    this.this$0.updateTrackDialogStrings();
    this.this$0.trackDialogRequested = true;
    this.this$0.dismissTrackInfoDialog();
    // All track fields are set before showDialog(2), so the dialog reads the new values.
    this.this$0.showDialog(2);
  }
}
