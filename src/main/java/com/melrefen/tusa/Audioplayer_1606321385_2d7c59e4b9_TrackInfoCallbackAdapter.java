package com.melrefen.tusa;

final class Audioplayer_1606321385_2d7c59e4b9_TrackInfoCallbackAdapter implements TrackInfoCallback
{
	final Audioplayer_1606321385_6b67793ccf outer;
	final AudioItem item;

	Audioplayer_1606321385_2d7c59e4b9_TrackInfoCallbackAdapter(Audioplayer_1606321385_6b67793ccf activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before any field is set. Dialog 2 is shown only after all fields and
		// trackDialogRequested are set.
		this.outer.removeDialog(3);
		this.outer.removeTrackDialog();
		// Title and description always come from the item, not from the info.
		this.outer.trackTitle = this.item.title;
		// A null info clears artist, album and genre, so no earlier track's values remain.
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
