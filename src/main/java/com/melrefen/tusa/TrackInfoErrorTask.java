/*
 * Runnable that removes dialog id 3 and shows the unable_to_get_track_info string as a long toast,
 * using the outer activity as the context.
 */
package com.melrefen.tusa;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable 
{
	final Audioplayer_1606321385_6b67793ccf outer;
	TrackInfoErrorTask(Audioplayer_1606321385_6b67793ccf outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run() 
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
