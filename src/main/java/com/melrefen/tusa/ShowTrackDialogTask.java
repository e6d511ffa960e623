/*
 * Runnable that fills the outer activity's track fields from an AudioItem alone, blanking artist,
 * album, genre and comment. It sets the strings before updateTrackDialogStrings runs, then removes
 * dialog 3 and the track dialogs and shows dialog id 2.
 */
package com.melrefen.tusa;

final class ShowTrackDialogTask implements Runnable 
{
	final Audioplayer_1606321385_6b67793ccf outer;
	private final AudioItem item;
	
	ShowTrackDialogTask(Audioplayer_1606321385_6b67793ccf outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		outer.removeDialog(3);
		outer.removeTrackDialog();
		outer.dismissTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackDialogStrings();
		outer.trackDialogRequested = true;
		outer.showDialog(2);
	}
}
