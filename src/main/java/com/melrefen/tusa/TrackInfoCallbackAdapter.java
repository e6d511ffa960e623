/*
 * Fills the outer activity's track fields from the item and, when it is present, from the
 * TrackInfo, then shows dialog id 2. A null TrackInfo blanks artist, album and genre instead.
 */
package com.melrefen.tusa;

final class TrackInfoCallbackAdapter implements TrackInfoCallback
{
	final Audioplayer_1606321385_6b67793ccf outer;
	private final AudioItem item;
	
	TrackInfoCallbackAdapter(Audioplayer_1606321385_6b67793ccf outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) 
	{
		outer.removeDialog(3);
		outer.removeTrackDialog();
		outer.trackTitle = item.title;
		if (ti != null) {
			outer.trackArtist = ti.artist;
			outer.trackAlbum = ti.album;
			outer.trackGenre = ti.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackDialogStrings();
		outer.trackDialogRequested = true;
		// The info dialog is dismissed only after the strings are updated, just before the track
		// dialog is shown.
		outer.dismissTrackInfoDialog();
		outer.showDialog(2);
	}
}
