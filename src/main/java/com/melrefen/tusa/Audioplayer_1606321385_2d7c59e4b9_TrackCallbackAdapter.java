/*
 * Forwards track results to the activity's handleTrackResult for the stored item, and stores a
 * message on the activity only for codes -3 and -1.
 */
package com.melrefen.tusa;

final class Audioplayer_1606321385_2d7c59e4b9_TrackCallbackAdapter implements TrackRequest.PlayerCallback
{
	final Audioplayer_1606321385_6b67793ccf outer;
	final AudioItem item;

	Audioplayer_1606321385_2d7c59e4b9_TrackCallbackAdapter(Audioplayer_1606321385_6b67793ccf activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult result)
	{
		this.outer.handleTrackResult(this.item, result);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		// Other codes are dropped, and each accepted message overwrites the previous one.
		if ((code == -3) || (code == -1))
			this.outer.lastMessage = message;
	}
}
