/*
 * Shows the track-info dialog filled only from the AudioItem's title and description, with artist,
 * album, year and shoutcast cleared. It removes dialog 3 and the track progress before opening
 * dialog 2.
 */
package com.torlelor.foxsounds;

/**
 * Runnable that shows the track info dialog with only the item's own details.
 */
final class TrackInfoFallback implements Runnable
{
	TrackInfoFallback(Audio218687 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	final Audio218687 owner;
    final AudioItem item;
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.dismissTrackProgress();
		// Here the view is refreshed before the fields are set, whereas TrackInfoTagsListener
		// refreshes after setting them.
		owner.refreshTrackInfoView();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
