package com.torlelor.foxsounds;

import android.widget.Toast;

/**
 * Runnable that reports a failure to get the track info.
 */
final class TrackInfoFailure implements Runnable
{
	TrackInfoFailure(Audio218687 audio)
	{
		owner = audio;
	}
	final Audio218687 owner;
	/**
	 * Drops dialog 3 and shows a long toast; the track fields are left as they were.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
