package com.melrefen.tusa;

/**
 * Fallback when no track info is available: the title and description come from the item, and every
 * other field is blank.
 */
final class Audioplayer_1606321385_5fa2acf8fa_ShowTrackDialogTask
  implements Runnable
{
  final Audioplayer_1606321385_6b67793ccf outer;
  final AudioItem item;

  Audioplayer_1606321385_5fa2acf8fa_ShowTrackDialogTask(Audioplayer_1606321385_6b67793ccf activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.removeTrackDialog();
    this.outer.dismissTrackInfoDialog();
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackComment = "";
    this.outer.trackDescription = this.item.description;
    this.outer.updateTrackDialogStrings();
    this.outer.trackDialogRequested = true;
    // Runs after every field is assigned, so the dialog never shows stale values from an earlier
    // track.
    this.outer.showDialog(2);
  }
}
