package com.melrefen.tusa;

final class Audioplayer_1606321385_2d7c59e4b9$17 implements TrackInfoCallback
{
	final Audioplayer_1606321385_2d7c59e4b9 outer;
	final AudioItem item;

	Audioplayer_1606321385_2d7c59e4b9$17(Audioplayer_1606321385_2d7c59e4b9 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before any field is set. Dialog 2 is shown only after all fields and
		// showTrackInfo are set.
		this.outer.removeDialog(3);
		Audioplayer_1606321385_2d7c59e4b9.access$5300(this.outer);
		// Title and file always come from the item, not from the info.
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
		this.outer.trackFile = this.item.file;
		Audioplayer_1606321385_2d7c59e4b9.access$5100(this.outer);
		this.outer.showTrackInfo = true;
		Audioplayer_1606321385_2d7c59e4b9.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
