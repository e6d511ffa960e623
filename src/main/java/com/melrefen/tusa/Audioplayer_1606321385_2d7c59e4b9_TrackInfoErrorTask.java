/*
 * Ends a failed track-info read on the given activity: it removes dialog 3 and shows
 * unable_to_get_track_info as a long toast, so it must run on the UI thread.
 */
package com.melrefen.tusa;

import android.widget.Toast;

final class Audioplayer_1606321385_2d7c59e4b9_TrackInfoErrorTask implements Runnable
{
	final Audioplayer_1606321385_6b67793ccf outer;

	Audioplayer_1606321385_2d7c59e4b9_TrackInfoErrorTask(Audioplayer_1606321385_6b67793ccf activity)
	{
		this.outer = activity;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Dialog 3 is removed before the toast shows.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
