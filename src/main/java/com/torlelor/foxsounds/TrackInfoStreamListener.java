package com.torlelor.foxsounds;

/**
 * {@link TrackLoadEngine.TrackLoadListener} implementation with success and error callbacks.
 */
final class TrackInfoStreamListener implements TrackLoadEngine.TrackLoadListener
{
	TrackInfoStreamListener(Audio218687 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	final Audio218687 owner;
    final AudioItem item;
    
	@Override
	public final void onSuccess(final StreamMetadata track)
	{
		// The loaded track is handed to the owner together with the item it was requested for.
		owner.loadTrackInfo(item, track);
	}

	/**
	 * Only ERROR_PARSE and ERROR_CONNECTION store the uri on the owner; any other code is dropped
	 * without further effect.
	 */
	@Override
	public final void onError(final String uri, final int error)
	{
		// remember this bad uri as being last to have errors
		if ((error == TrackLoadEngine.ERROR_PARSE) || (error == TrackLoadEngine.ERROR_CONNECTION))
		{
			owner.lastBadHtml = uri;
		}
	}
}
