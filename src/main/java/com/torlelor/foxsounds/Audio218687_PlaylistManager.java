/*
 * Runs playlist work on IntentService's worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a full playlist from string-array resources, SAVE writes the playlist out, and CANCEL
 * stops work. onStartCommand handles CANCEL on the main thread before queuing, so it can interrupt
 * an intent still running in onHandleIntent. The static currentPlaylist is replaced by successful
 * loads and expands and read by expand and save, so EXPAND needs a prior load. Each step's status
 * goes to a volatile field and to SharedPreferences, where other components query it through the
 * static read helpers. Results go out as local broadcasts.
 */
package com.torlelor.foxsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading Playlists from files, and for expanding and saving the
 * loaded Playlist.
 * 
 * @see com.torlelor.foxsounds.Playlist
 * 
 */
public class Audio218687_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that holds the persisted status under PREF_STATUS_KEY.
	 */
	private static final String PREF_PREFIX_KEY = "com.torlelor.foxsounds.Audio218687.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
	
	/** Action IDs: **/

	private static final String ACTION_LOAD = "com.torlelor.foxsounds.Audio218687.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.torlelor.foxsounds.Audio218687.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.torlelor.foxsounds.Audio218687.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.torlelor.foxsounds.Audio218687.PlaylistManager.action.CANCEL";

	/** Parameters: **/

	public static final String EXTRA_FILENAME = "com.torlelor.foxsounds.PlaylistManager.extra.FILENAME";
	/**
	 * These carry resource ids of string arrays, which EXPAND reads with getStringArray and feeds
	 * to the expander.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.torlelor.foxsounds.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.torlelor.foxsounds.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlelor.foxsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlelor.foxsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.torlelor.foxsounds.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * When this extra is absent, LOAD uses a default of 24 hours; zero or less accepts a file of
	 * any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torlelor.foxsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlelor.foxsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.torlelor.foxsounds.PlaylistManager.extra.STATUS";

	/** Broadcast actions: **/

	// Constants related to playlist in broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = "com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.ERROR";


	/** The playlist model being manipulated by the service: **/

	private static Playlist currentPlaylist = null;

	/** Playlist file I/O: **/

	private volatile Playlist.PlaylistFile playlistFile = null;

	/** Playlist expander: **/

	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/** The status of this service: **/

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * currentPlaylist is static, so it outlives a single service instance and is shared with
	 * callers in the package.
	 */
	static void setCurrentPlaylist(Playlist current)
	{
		currentPlaylist = current;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * A flag keeping tracking of service cancellations.
	 */
	private volatile boolean cancelled = false;

	/** Local manager which will send service broadcasts: **/

	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor.
	 */
	public Audio218687_PlaylistManager()
	{
		super("Audio218687_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast sender below relies on this being set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the file state is left alone, so a write in progress is not marked
		// cancelled; in other states an unfinished read or write is.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
		{
			if ((playlistFile.state == Playlist.PlaylistFile.FileState.READING)
					|| (playlistFile.state == Playlist.PlaylistFile.FileState.WRITING))
			{
				// mark an unfinished read or write as cancelled
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		// cancel an unfinished expansion
		if (playlistExpander != null)
		{
			if ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTED)
					|| (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING))
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread, so a cancel reaches the file and expander used by the intent
	 * on the worker thread. The CANCEL intent is still queued afterwards and reaches the empty
	 * branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// handle cancel request as soon as possible
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			Playlist playlist;
			int files_res_id;
			int titles_res_id;
			int descriptions_res_id;
			int track_types_res_id;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] track_types;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60 * 60 * 1000);
				// A null or empty filename skips the read entirely and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, max_age);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded.
					if (cancelled
							|| ((playlistFile != null) && playlistFile
									.isCancelled())
									|| ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // singleton
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}					
					}
					else
					{
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the read ended FAILED without an
						// exception.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into p, so a concurrent replacement does not
				// change the playlist this expansion works on.
				Playlist p = currentPlaylist;
				if (p != null)
				{
					String id = p.id; // must have already loaded the playlist
					playlist = null;
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save_after = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, p.id);
						return;
					}
					else if (p != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(p.id,
									p.name);
							if (playlistExpander != null)
							{
								files = res.getStringArray(
										files_res_id);
								titles = res.getStringArray(
										titles_res_id);
								descriptions = res.getStringArray(
										descriptions_res_id);
								track_types = res.getStringArray(
										track_types_res_id);

								// clue the expander in on what playlist it
								// is working on from the current playlist.
								playlistExpander.flags = (p.flags);
								playlistExpander.duration = (p.duration);
								playlistExpander.timeMillis = (p.timeMillis);
								playlistExpander.tags = (p.tags);

								// The expander may be cancelled from onStartCommand or onDestroy
								// during this call, which the check after this block detects.
								playlist = playlistExpander.expand(files,
										titles, descriptions, track_types).build();
							}
						}
					}
					// if the expansion was cancelled, don't try to
					// write anything to disk
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
					}
					else if (playlist != null)
					{
						// The audio service gets the expanded playlist before the broadcast, and
						// currentPlaylist is replaced before any save.
						setStatus(PlaylistStatus.EXPANDED);

						// hand the current playlist to the audio service
						AudioService.playlistExpanded(playlist);

						// notify local listeners of the expanded playlist
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // singleton
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}

						// Saving runs on this same worker thread and moves the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its own
						// broadcast.
						if (save_after)
						{
							savePlaylist(playlist,
									filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With a null currentPlaylist or a missing filename, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				;
			}
		}
	}

	/**
	 * Loads a Playlist from the given file.
	 * 
	 * @param filename
	 *            name of the Playlist file
	 * @param max_age_millisecs
	 *            the longest acceptable age of the saved playlist, or zero or
	 *            less to accept any age
	 * @return the loaded Playlist object; or a null if the file was not
	 *         readable or current
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist p = null;

		// if there already is a reference to a playlist file, switch it out
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (playlistFile.isCancelled())
				{
					;
				}
				else if (playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)
				{
					// Example: a 24-hour limit of 86,400,000 ms and a file saved 2 hours ago gives
					// an age of 7,200,000, which is accepted. A timestamp in the future gives a
					// negative age, which counts as STALE unless the limit is zero or less.
					final long age = now - playlistFile.timestamp;
					if ((max_age_millisecs <= 0) || ((age >= 0) && (age <= max_age_millisecs)))
					{
						// This is the only path that returns a non-null playlist, and it is the
						// only one that sets FRESH.
						p = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(p);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Success returns early after the SAVED broadcast; bad arguments and write IOExceptions both
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, final String filename)
	{
		if ((p != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(p);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the preference copy serves readStatus
	 * callers in other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREF_STATUS_KEY, status);
	}

	private void storeStatus(final String key, PlaylistStatus status)
	{
		SharedPreferences pref = null;
		SharedPreferences.Editor editor = null;
		pref = getSharedPreferences(PREF_PREFIX_KEY, MODE_PRIVATE);
		if (pref != null)
		{
			editor = pref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_PREFIX_KEY,
				MODE_PRIVATE);
		if ((pref != null) && pref.contains(PREF_STATUS_KEY))
		{
			// Stored values come only from storeStatus as enum names, so valueOf maps them back to
			// the same constant.
			status = PlaylistStatus.valueOf(pref.getString(
					PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both this and isBusySaving count EXPANDING as busy.
	 */
	static boolean isBusyLoading(ContextWrapper context)
	{
		PlaylistStatus current_status = readStatus(context);
		return ((current_status == PlaylistStatus.LOADING) || (current_status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusySaving(ContextWrapper context)
	{
		PlaylistStatus current_status = readStatus(context);
		return ((current_status == PlaylistStatus.SAVING) || (current_status == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio218687_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// createLoadIntent always accepts a saved playlist whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // i.e., don't check age
		return intent;
	}

	private void sendSavedBroadcast(final String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void sendErrorBroadcast(final String filename,
			final String playlist_id)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS reports the status at send time; the filename and playlist id are added
		// only when non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The ACTION_ and BROADCAST_ strings start with this prefix; the EXTRA_ strings do not.
	 */
	public static String getActionPrefix()
	{
		return "com.torlelor.foxsounds.Audio218687.PlaylistManager.";
	}
}
