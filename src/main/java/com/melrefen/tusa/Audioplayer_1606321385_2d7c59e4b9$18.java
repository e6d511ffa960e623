package com.melrefen.tusa;

final class Audioplayer_1606321385_2d7c59e4b9$18
	implements Runnable
{
	final Audioplayer_1606321385_2d7c59e4b9 outer;
	final AudioItem item;

	Audioplayer_1606321385_2d7c59e4b9$18(Audioplayer_1606321385_2d7c59e4b9 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback path with no track info. Only title and file are filled in, and the other
		// fields are cleared to empty strings. Unlike the info callback, access$5500 runs before
		// the fields are set.
		this.outer.removeDialog(3);
		Audioplayer_1606321385_2d7c59e4b9.access$5300(this.outer);
		Audioplayer_1606321385_2d7c59e4b9.access$5500(this.outer);
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackFile = this.item.file;
		Audioplayer_1606321385_2d7c59e4b9.access$5100(this.outer);
		this.outer.showTrackInfo = true;
		this.outer.showDialog(2);
	}
}
