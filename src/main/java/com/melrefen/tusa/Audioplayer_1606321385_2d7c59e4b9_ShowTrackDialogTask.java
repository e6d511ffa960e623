package com.melrefen.tusa;

final class Audioplayer_1606321385_2d7c59e4b9_ShowTrackDialogTask
	implements Runnable
{
	final Audioplayer_1606321385_6b67793ccf outer;
	final AudioItem item;

	Audioplayer_1606321385_2d7c59e4b9_ShowTrackDialogTask(Audioplayer_1606321385_6b67793ccf activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback path with no track info. Only title and description are filled in, and the other
		// fields are cleared to empty strings. Unlike the info callback, dismissTrackInfoDialog runs before
		// the fields are set.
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
		this.outer.showDialog(2);
	}
}
