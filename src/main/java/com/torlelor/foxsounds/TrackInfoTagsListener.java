/*
 * Receives an item's tag data and opens the track-info dialog. It removes dialog 3 and the
 * progress, takes the title and description from the item and artist, album and year from the
 * tags. It then refreshes the view and shows dialog 2.
 */
package com.torlelor.foxsounds;

/**
 * {@link TrackInfoListener} implementation.
 */
final class TrackInfoTagsListener implements TrackInfoListener
{
	TrackInfoTagsListener(Audio218687 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	final Audio218687 owner;
    final AudioItem item;
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.dismissTrackProgress();
		owner.trackTitle = item.title;
		// A null trackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}
}
