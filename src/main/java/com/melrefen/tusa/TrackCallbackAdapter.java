/*
 * Routes a track request's callbacks back to the outer activity: each result is passed on together
 * with the AudioItem this adapter was built for, and messages update lastMessage according to
 * their type.
 */
package com.melrefen.tusa;

final class TrackCallbackAdapter implements TrackRequest.PlayerCallback
{
	final Audioplayer_1606321385_6b67793ccf outer;
	final private AudioItem item;
	
	TrackCallbackAdapter(Audioplayer_1606321385_6b67793ccf outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult trackResult) 
	{
		outer.handleTrackResult(item, trackResult);
	}

	@Override
	public final void onMessage(String message, int messageType) 
	{
		// Only message types -3 and -1 are kept
		if (messageType == -3) {
			outer.lastMessage = message;
		}
		else if (messageType == -1) {
			outer.lastMessage = message;
		}
	}
}
