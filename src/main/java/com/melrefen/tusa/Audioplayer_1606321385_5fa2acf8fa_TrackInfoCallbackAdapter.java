/*
 * Receives the tags read for an item's track and loads them into the activity's track-dialog
 * fields, then shows dialog 2 in place of dialog 3. Title and description always come from the
 * item, and the comment field is always blank. updateTrackDialogStrings runs only after every
 * field is set and before showDialog(2).
 */
package com.melrefen.tusa;

final class Audioplayer_1606321385_5fa2acf8fa_TrackInfoCallbackAdapter
  implements TrackInfoCallback
{
  final Audioplayer_1606321385_6b67793ccf outer;
  final AudioItem item;

  Audioplayer_1606321385_5fa2acf8fa_TrackInfoCallbackAdapter(Audioplayer_1606321385_6b67793ccf activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.removeTrackDialog();
    this.outer.trackTitle = this.item.title;
    // A null info leaves artist, album and genre as empty strings, never null.
    if (info != null)
    {
      this.outer.trackArtist = info.artist;
      this.outer.trackAlbum = info.album;
      this.outer.trackGenre = info.genre;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    this.outer.trackComment = "";
    this.outer.trackDescription = this.item.description;
    this.outer.updateTrackDialogStrings();
    this.outer.trackDialogRequested = true;
    this.outer.dismissTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
