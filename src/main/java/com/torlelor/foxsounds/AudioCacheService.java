package com.torlelor.foxsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	private static final String PREFS_NAME = "AudioCacheService";

	LocalBroadcastManager localBroadcastManager;
	private static final int NOTIFICATION_ID = R.id.audio_download_notification;
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	// Pending downloads
	private int activeDownloads;
	private Set<String> pendingDownloads;

	// Current cache
	String currentFilename = ""; // Filename of current cache
	private long lastRequestTime; // Time of last change
	private long lastSaveTime; // Time of last save

	// The cache currently being loaded, if any
	private String loadingFilename;

	// The cache currently being saved, if any
	private String savingFilename;

	// Pending cache load filename, if any
	private String pendingLoadFilename = "";

	// FileDownloader broadcast receiver
	private FileDownloaderReceiver downloaderReceiver;
	// AudioCacheSaver broadcast receiver (to receive save-completed events)
	private AudioCacheSaverReceiver saverReceiver;
	// AudioCacheLoader broadcast receiver (to receive load-completed events)
	private AudioCacheLoaderReceiver loaderReceiver;
	// AudioCacheUpdater broadcast receiver (to receive update-completed events)
	private AudioCacheUpdaterReceiver updaterReceiver;

	/** Global collection of caches; caches are reused to avoid reloading */
	private static Map<String,AudioCacheMap> cacheMaps;

	/** Listener for file deletion results */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String key, String path, boolean result) {
			if (result) {
				// Successfully-deleted
				broadcastDeleted(key, path);
			}
			else {
				// Failure to delete the specified file
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/** The current cache map: all current calls are applied to this map. */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	private StatusChangeListener cacheStatusListener = new StatusChangeListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			// This timestamp is what hasPendingSave compares against lastSaveTime. Every status
			// change therefore marks the cache as needing a save.
			lastRequestTime = System.currentTimeMillis();
			// Broadcast the status change
			broadcastStatusChanged(key, status);
			// Call our internal status listener
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/** Test whether the specified filename was previously confirmed as not found. */
	static boolean isFileNotFound(Context context, String filename) {
		// An empty name returns false without touching preferences. The key prefix must match the
		// one markFileNotFound writes.
		boolean result = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	/** Initialize the service */
	@Override
	public void onCreate() {
		super.onCreate();
		// Grab references to the various "services"
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		running = this;
		AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();
		// Notifications (for the foreground service)
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. On older versions the compat builder
		// ignores the channel ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Start up a cache
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cache.statusListener = cacheStatusListener;
		// Broadcast receivers (various internal events we're interested in)
		if (downloaderReceiver == null) {
			// Register the file downloader broadcasts
			IntentFilter intentFilter = new IntentFilter("com.example.foxsounds.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.foxsounds.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.foxsounds.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.foxsounds.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.foxsounds.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			// Register cache-related broadcasts (saver)
			IntentFilter intentFilter = new IntentFilter("com.example.foxsounds.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.foxsounds.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.foxsounds.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = ""; // (no cache being saved)
			}
		}
		if (loaderReceiver == null) {
			// Register cache-related broadcasts (loader)
			IntentFilter intentFilter = new IntentFilter("com.example.foxsounds.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.foxsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.foxsounds.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.foxsounds.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = ""; // (no cache being loaded)
			}
		}
		if (updaterReceiver == null) {
			// Register cache-related broadcasts (updater)
			IntentFilter intentFilter = new IntentFilter("com.example.foxsounds.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.foxsounds.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.foxsounds.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/** Dispatch the requested action */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM only bring the service up; they dispatch nothing. Unknown actions are
		// ignored the same way.
		if (!action.equals("com.example.foxsounds.AudioCache.action.START")) {
			if (action.equals("com.example.foxsounds.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.example.foxsounds.extra.FILENAME");
				// Fall back to the current cache
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
				// With ONLY_IF_CHANGED set, the save is skipped unless a status change happened
				// after the last successful save.
				if (!intent.getBooleanExtra("com.example.foxsounds.extra.ONLY_IF_CHANGED", false) || hasPendingSave()) {
					queueSave(filename);
				}
			}
			else if (action.equals("com.example.foxsounds.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.example.foxsounds.extra.FILENAME");
				startLoading((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0
						? currentFilename : filename);
			}
			else if (!action.equals("com.example.foxsounds.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.example.foxsounds.AudioCache.action.DOWNLOAD")) {
					startDownload(intent.getStringExtra("com.example.foxsounds.extra.FROM_URI"),
							intent.getBooleanExtra("com.example.foxsounds.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.example.foxsounds.extra.AUTOPLAY", false),
							intent.getParcelableExtra("com.example.foxsounds.extra.AUTOPLAY_INTENT"));
				}
				else if (action.equals("com.example.foxsounds.AudioCache.action.DELETE")) {
					deleteFile(intent.getStringExtra("com.example.foxsounds.extra.FROM_URI"));
				}
			}
		}
		// The system does not restart this service on its own after it is killed.
		return START_NOT_STICKY;
	}

	/** Get notification builder */
	private NotificationCompat.Builder getNotificationBuilder() {
		// A single builder is reused. Text and progress set on it carry over to later
		// notifications unless they are overwritten, which is why startDownload resets the text to
		// "".
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The {@code onBind} method returns a binder which the client uses
	 * to get a handle on the current service instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	/** Receiver for cache updater events */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.foxsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.foxsounds.extra.KEY");
				if (key != null && key.length() > 0) {
					String filePath = intent.getStringExtra("com.example.foxsounds.extra.PATH");
					// See if we have an "auto-play" intent we should send
					if (intent.getBooleanExtra("com.example.foxsounds.extra.AUTOPLAY", false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.foxsounds.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// (nothing to do but give up)
							}
						}
					}
					// Only keys this instance still holds as pending change the counter.
					// Completions it never queued are forwarded without touching activeDownloads
					// or the foreground state.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Forward the message
						broadcastDownloaded(key, filePath);
						// Reduce pending download count; if it reaches zero,
						// save the cache and leave the foreground
						activeDownloads--;
						// When the last tracked download ends, the cache is saved (only if
						// something changed) and the foreground notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							savePendingCache();
							stopForeground(true);
						}
					}
					else {
						// Not in download queue: just broadcast the download completion
						broadcastDownloaded(key, filePath);
					}
				}
				return;
			}
			else if ("com.example.foxsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.foxsounds.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Reduce pending download count; if it reaches zero,
						// save the cache and leave the foreground
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							savePendingCache();
							stopForeground(true);
						}
					}
				}
				return;
			}
			else if ("com.example.foxsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.foxsounds.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Reduce pending download count; if it reaches zero,
						// save the cache and leave the foreground
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							savePendingCache();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	/** Receiver for file downloader events */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Is the intent for the current cache?
			String intentFilename = intent.getStringExtra("com.example.foxsounds.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing. In that case events are still handled when the
			// current cache tracks the key, but the updater branch below is skipped.
			boolean intentForCurrentCache = (intentFilename != null ?
					intentFilename.equals(currentFilename) : false);

			// Just started downloading
			if ("com.example.foxsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// Update its status
					if (intentForCurrentCache || cache.isTracked(fileName)) {
						String filePath = intent.getStringExtra("com.example.foxsounds.extra.TO_PATH");
						cache.setStatus(fileName, CacheItem.Status.DOWNLOADING);
						// Broadcast downloader download event
						addPendingDownload(fileName);
						broadcastDownloading(fileName, filePath);
					}
				}
			}

			// File completely downloaded
			if ("com.example.foxsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// Update its status
					if (intentForCurrentCache || cache.isTracked(fileName)) {
						String filePath = intent.getStringExtra("com.example.foxsounds.extra.TO_PATH");
						cache.setPinned(fileName, true);
						cache.setStatus(fileName, CacheItem.Status.DOWNLOADED);
						// See if we have an "auto-play" intent we should send
						if (intent.getBooleanExtra("com.example.foxsounds.extra.AUTOPLAY", false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.foxsounds.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// (nothing to do but give up)
								}
							}
						}
						// Decide whether to decrement active download count
						boolean opMatch = intentForCurrentCache;
						if (!opMatch) {
							opMatch = isPendingDownload(fileName);
						}
						// The key leaves the pending set before DOWNLOADED is broadcast, so
						// listeners that react to it already see isPendingDownload(key) as false.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fileName);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Broadcast downloader download event
						broadcastDownloaded(fileName, filePath);
						if (opMatch) {
							// Reduce pending download count; if it reaches zero,
							// save the cache and leave the foreground
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								savePendingCache();
								stopForeground(true);
							}
						}
					}
					// Runs even when the block above has already updated the current cache. A key
					// that the current cache tracks, but that was requested under another cache
					// name, is recorded in both.
					if (!intentForCurrentCache) {
						// Download belongs to another cache: let the updater record it there
						String filePath = intent.getStringExtra("com.example.foxsounds.extra.TO_PATH");
						if (intentFilename != null && intentFilename.length() > 0 &&
								fileName != null && fileName.length() > 0 &&
								filePath != null && filePath.length() > 0) {
							Intent updaterIntent = new Intent("com.example.foxsounds.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							// Pass through the downloader's extras
							if (intent != null) {
								// Copies the downloader's extras, including AUTOPLAY and
								// AUTOPLAY_INTENT, so that the updater's SAVED broadcast can still
								// trigger auto-play.
								updaterIntent.putExtras(intent.getExtras());
							}
							// Put *these* values in last, to make sure they
							// are *not* overwritten.
							updaterIntent.putExtra("com.example.foxsounds.extra.AUDIO_CACHE_FILENAME",
									intentFilename);
							updaterIntent.putExtra("com.example.foxsounds.extra.KEY", fileName);
							updaterIntent.putExtra("com.example.foxsounds.extra.PATH", filePath);
							if (cache.isTracked(fileName)) {
								// The block above has sent the auto-play intent already
								updaterIntent.putExtra("com.example.foxsounds.extra.AUTOPLAY", false);
							}
							// On Android O and later, the service started here must call
							// startForeground soon after it starts.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}

			// Download progress
			if ("com.example.foxsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// Update its status
					if (intentForCurrentCache || cache.isTracked(fileName)) {
						long downloadedBytes = intent.getLongExtra("com.example.foxsounds.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.example.foxsounds.extra.TOTAL_BYTES", 0);
						// Get file name of download file
						String text = "";
						// Takes the part after the last '/', or after the last '\\' if there is no
						// '/'. For example, "/a/b/x.mp3" gives "x.mp3". A path with no separator
						// is shown whole.
						String filePath = intent.getStringExtra("com.example.foxsounds.extra.TO_PATH");
						if (filePath != null) {
							text = filePath;
							int slashIndex = text.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = text.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								text = text.substring(slashIndex + 1);
							}
						}
						// Show download progress in our notification
						NotificationCompat.Builder builder = getNotificationBuilder();
						Notification notification = builder
								.setContentText(text)
								.setProgress((int)totalBytes, (int)downloadedBytes, false)
								.build();
						// Uses the same ID as startForeground, so this updates the foreground
						// notification in place instead of adding another one.
						notificationManager.notify(NOTIFICATION_ID, notification);
					}
				}
			}

			// Download cancelled
			if ("com.example.foxsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// Update its status
					if (intentForCurrentCache || cache.isTracked(fileName)) {
						cache.setStatus(fileName, CacheItem.Status.CANCELLED);
						// Decide whether to decrement active download count
						boolean opMatch = intentForCurrentCache;
						if (!opMatch) {
							opMatch = isPendingDownload(fileName);
						}
						if (opMatch) {
							// Cancelled pending download
							if (pendingDownloads != null) {
								pendingDownloads.remove(fileName);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							// Reduce pending download count; if it reaches zero,
							// save the cache and leave the foreground
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								savePendingCache();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			// Error downloading file
			if ("com.example.foxsounds.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					// Error occurred: set status to error
					if (intentForCurrentCache || cache.isTracked(fileName)) {
						cache.setStatus(fileName, CacheItem.Status.ERROR);
						// (see if we have an error message)
						String message = intent.getStringExtra("com.example.foxsounds.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							// We have an error message: broadcast it
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.example.foxsounds.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.example.foxsounds.extra.FILE", message);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else {
							// No error message: just broadcast a generic error
							broadcastError();
						}
						// Decide whether to decrement active download count
						boolean opMatch = intentForCurrentCache;
						if (!opMatch) {
							opMatch = isPendingDownload(fileName);
						}
						if (opMatch) {
							// Error pending download
							if (pendingDownloads != null) {
								pendingDownloads.remove(fileName);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							// Reduce pending download count; if it reaches zero,
							// save the cache and leave the foreground
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								savePendingCache();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
		}
	}

	/** Receiver for cache load events */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Cache load completed (successfully)
			if ("com.example.foxsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// With the "merge-and-delete" flag, the loaded cache becomes the
					// current one and its file is deleted afterwards
					boolean mergeAndDeleteFlag = intent.getBooleanExtra("com.example.foxsounds.extra.MERGE_AND_DELETE", false);
					if (mergeAndDeleteFlag) {
						// Skipped when the loaded file is already the current cache, since merging
						// a cache into itself and deleting its own file would lose it.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
							// Try to grab the loaded cache
							AudioCacheMap audioCache = findCache(fileName);
							// Got a cache; store it as current, importing any entries from current cache
							if (audioCache != null) {
								if (audioCache != null) {
									// (listeners are not persisted, so set them up)
									audioCache.deleteListener = deleteListener;
									audioCache.statusListener = cacheStatusListener;
									if (audioCache != cache) {
										if (cache != null) {
											// The loaded map takes in the current cache's entries
											// before it replaces the current cache.
											audioCache.mergeFrom(cache);
										}
									}
									cache = audioCache;
									registerCache(currentFilename, cache);
								}
								// Delete the loaded cache file
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onResult(boolean result) {
										}
									});
									deleteTask.execute(path);
								}
								// Recorded so that isFileNotFound reports this merged-away file
								// from now on.
								markFileNotFound(AudioCacheService.this, fileName);
								// Remove from list of registered caches
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									// Removed from the pool so that findCache no longer returns
									// the merged map under its old name.
									cacheMaps.remove(fileName);
								}
								// Update last change time
								lastRequestTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else {
						// Normal cache load completed
						if (fileName.equals(currentFilename)) {
							// loadingFilename is cleared only after this call. If switchCache
							// finds no registered map and calls startLoading for the same name,
							// the name still equals loadingFilename, so no second load starts.
							switchCache(fileName, true);
							// See if we have a saved pending filename that matches
							if (fileName.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}
							// Update last change time
							lastRequestTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// This load is complete
							loadingFilename = "";
						}
						else if (fileName.equals(loadingFilename)) {
							// Another cache was loaded and registered: report it, as the other
							// outcomes of the cache being loaded are, and end this load
							broadcastLoaded(fileName);
							loadingFilename = "";
						}
					}
				}
				return;
			}
			// Cache load cancelled
			else if ("com.example.foxsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FILENAME");
				if (fileName != null) {
					// Report only if it was the cache being loaded
					if (fileName.equals(loadingFilename)) {
						broadcastCancelled(fileName);
						loadingFilename = "";
					}
				}
				return;
			}
			// File does not exist in the cache
			else if ("com.example.foxsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FILENAME");
				boolean mergeAndDeleteFlag = intent.getBooleanExtra("com.example.foxsounds.extra.MERGE_AND_DELETE", false);
				if (mergeAndDeleteFlag) {
					// Remember that this file does not exist
					markFileNotFound(AudioCacheService.this, fileName);
				}
				else {
					// Present as an error only if it was the cache being loaded
					if (fileName != null && fileName.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
			// Error loading cache
			else if ("com.example.foxsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FILENAME");
				// Errors of a "merge-and-delete" load are ignored
				boolean mergeAndDeleteFlag = intent.getBooleanExtra("com.example.foxsounds.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDeleteFlag) {
					// Present as an error only if it was the cache being loaded
					if (fileName != null && fileName.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
		}
	}

	/** Receiver for cache save events */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Cache save completed (successfully)
			if ("com.example.foxsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FILENAME");
				// Broadcasts for any name other than the one being saved are ignored. A successful
				// save updates lastSaveTime, so hasPendingSave stays false until the next status
				// change.
				if (fileName != null && fileName.equals(savingFilename)) {
					// Update last save time
					lastSaveTime = System.currentTimeMillis();
					// Forward the broadcast message
					Intent callIntent = new Intent();
					callIntent.setAction("com.example.foxsounds.AudioCache.broadcast.SAVED");
					callIntent.addCategory(Intent.CATEGORY_DEFAULT);
					callIntent.putExtra("com.example.foxsounds.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(callIntent);
					// This save is complete
					savingFilename = "";
					// See if we have a saved pending filename for load
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoading(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				return;
			}
			// Cache save cancelled
			else if ("com.example.foxsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastCancelled(fileName);
					// This save is complete
					savingFilename = "";
					// See if we have a saved pending filename for load
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoading(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				return;
			}
			// Error saving cache
			else if ("com.example.foxsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.foxsounds.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastError();
					// This save is complete
					savingFilename = "";
					// See if we have a saved pending filename for load
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoading(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
				return;
			}
		}
	}

	/** Get the initial size of a cache */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/** Add the file intended for download into the pending download set */
	private void addPendingDownload(String fileName) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fileName);
	}

	/** Test whether the specified file is intended for download but not yet downloaded */
	final boolean isPendingDownload(String fileName) {
		return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
	}

	/** Add specified file to current cache */
	public final boolean requestDownload(String fileName) {
		return startDownload(fileName, false, false, null);
	}

	/**
	 * Start downloading a media file into the current cache. This shows
	 * a foreground notification while the download runs.
	 * <p>
	 * (This method call is non-blocking; download happens in background.)
	 *
	 * @param uriString
	 * The URI (String) from which to download the file.
	 *
	 * @param overwrite
	 * Pass {@code true} to download even if the file is already in the
	 * cache, {@code false} to keep an existing cached file.
	 *
	 * @param autoPlay
	 * Pass {@code true} if {@code startPlaying} is to be sent
	 * upon download completion
	 *
	 * @param startPlaying
	 * A {@link PendingIntent} that, if non-null, will be "sent"
	 * on download completion.
	 *
	 * @return
	 * {@code true} if the file is pending, cached or requested, {@code false}
	 * if not (e.g., offline, cache not active).
	 */
	public final boolean startDownload(String uriString, boolean overwrite, boolean autoPlay, final PendingIntent startPlaying) {
		// If already in progress, ignore
		if (isPendingDownload(uriString)) {
			// A repeat request returns true without incrementing activeDownloads, so a key is
			// counted once while it is pending.
			return true;
		}
		// No pending download -- go ahead and start a new one
		showForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());
		if (cache != null) {
			if (uriString != null && uriString.length() > 0) {
				// If it's already in the cache, keep using it
				if (!overwrite && cache.hasEntry(uriString)) {
					String filePath = cache.getFilePath(uriString);
					File file = new File(filePath);
					if (file.exists()) {
						cache.setStatus(uriString, CacheItem.Status.READY);
						broadcastAlreadyInCache(uriString, filePath);
						hideForegroundNotification();
						return true;
					}
				}
				// Not returned above -- perform download
				if (ConnectivityChecker.isOnline()) {
					cache.setStatus(uriString, CacheItem.Status.QUEUED);
					// Create the directory, to make sure it exists
					File cacheDirFile = new File(cache.getDirectory());
					// The mkdirs result is ignored; it returns false when the directory already
					// exists.
					cacheDirFile.mkdirs();
					String fileName = cache.createFileName(uriString);
					cache.setFileName(uriString, fileName);
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.example.foxsounds.extra.FROM_URI", uriString);
					downloadIntent.putExtra("com.example.foxsounds.extra.TO_PATH", cache.getFilePath(uriString));
					downloadIntent.putExtra("com.example.foxsounds.extra.ACCEPT_HEADER", "audio/*");
					// See if we need to play the file once we've got it
					downloadIntent.putExtra("com.example.foxsounds.extra.AUTOPLAY", autoPlay);
					// Set the audio cache filename (to track current vs. previous)
					downloadIntent.putExtra("com.example.foxsounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
					downloadIntent.putExtra("com.example.foxsounds.extra.TIMESTAMP", System.currentTimeMillis());
					if (startPlaying != null) {
						downloadIntent.putExtra("com.example.foxsounds.extra.AUTOPLAY_INTENT", startPlaying);
					}
					downloadIntent.putExtra("com.example.foxsounds.extra.OVERWRITE", false);

					// Reject HTML responses (e.g., error pages)
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra("com.example.foxsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					startService(downloadIntent);
					// Marked pending only after the downloader has been started, so an earlier
					// return leaves nothing pending.
					addPendingDownload(uriString);
					return true;
				}
			}
		}
		hideForegroundNotification();
		return false;
	}

	/**
	 * Delete the cached file of the specified entry.
	 * <p>
	 * (This method call is non-blocking; the broadcast message
	 * is sent once deletion is complete.)
	 *
	 * @param uriString
	 * The uri of the file to be deleted
	 */
	public final boolean deleteFile(String uriString) {
		if (cache != null) {
			// Needs a connection, a non-empty key and an existing entry, and returns false
			// otherwise. An empty path still returns true, with no change made.
			if (uriString != null && uriString.length() > 0 && ConnectivityChecker.isOnline()
					&& cache.hasEntry(uriString)) {
				// Get the current key's file path
				final String path = cache.getFilePath(uriString);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					// When the file is already gone, the entry is reset directly and no DELETED is
					// broadcast.
					if (file.exists()) {
						// Delete it on a background thread
						final AudioCacheMap audioCache = cache;
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							// Runs after deletion finishes, when the service may have gone or
							// switched caches: it updates the map the delete was asked of.
							@Override
							public void onResult(boolean result) {
								if (result) {
									audioCache.setPinned(uriString, false);
									audioCache.setStatus(uriString, CacheItem.Status.READY);
									broadcastDeleted(uriString, path);
								}
								else {
									// Unable to delete the specified file
									broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					}
					else {
						cache.setPinned(uriString, false);
						cache.setStatus(uriString, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/** Get the file path for the specified key, or "" if no cache is active */
	public final String getFilePath(String key) {
		String path = "";
		if (cache != null) {
			path = cache.getFilePath(key);
		}
		return path;
	}

	/** Get just the file name (sans path) stored in the specified entry */
	public final String getFileNameFor(String key) {
		String fileName = "";
		if (cache != null) {
			fileName = cache.getFileNameFor(key);
		}
		return fileName;
	}

	/** Internal listener for cache events */
	private StatusChangeListener statusListener;

	/** Show the persistent notification for downloading */
	private void showForegroundNotification(Notification notification) {
		// Increment download requests, and show our service as "foreground"
		activeDownloads++;
		startForeground(NOTIFICATION_ID, notification);
	}

	/** Take back the notification shown for a request that started no download */
	private void hideForegroundNotification() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	/** Save the current cache if it changed since the last save. */
	private void savePendingCache() {
		// Only save if a change was made after the previous save
		if (hasPendingSave()) {
			System.currentTimeMillis();
			// Saves under currentFilename. When that is empty, startSaving does nothing.
			startSaving(currentFilename, cache);
		}
	}

	/** Queue specified entry for saving */
	final void queueSave(String filename) {
		// Save the current cache under the specified filename (in the background)
		startSaving(filename, cache);
	}

	/** Queue specified entry for saving from the specified cache */
	private void startSaving(String filename, AudioCacheMap audioCache) {
		if (filename != null && filename.length() > 0) {
			if (audioCache != null) {
				// If not already being saved, queue it up
				if (!filename.equals(savingFilename)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					// Store *this* cache, in the pool of caches
					registerCache(filename, audioCache);
					// Queue up the file save
					intent.putExtra("com.example.foxsounds.extra.FILENAME", filename);
					savingFilename = filename;
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/** Whether the cache changed since the last save */
	private boolean hasPendingSave() {
		// Any status change sets lastRequestTime, and a successful save sets lastSaveTime. For
		// example, a change at 5000 ms after a save at 4000 ms gives true. Both start at 0, so
		// this is false until the first change.
		return lastRequestTime > lastSaveTime;
	}

	/** Start loading specified cache */
	final void startLoading(String filename) {
		if (filename != null && filename.length() > 0) {
			// If cache is not already loading, start it
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.foxsounds.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				// See if the current pending filename matches -- if yes, clear it
				if (filename.equals(pendingLoadFilename)) {
					pendingLoadFilename = "";
				}
			}
		}
	}

	/** Register the specified cache entry */
	public static void registerCache(String filename, AudioCacheMap audioCache) {
		// Null or empty names are ignored. A null map removes the entry, because ConcurrentHashMap
		// accepts no null values.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				// This map is static, so registered caches outlive any one service instance and
				// are reused on the next switch.
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			// Still null?
			if (cacheMaps != null) {
				// Delete the entry when no cache is given
				if (audioCache == null) {
					cacheMaps.remove(filename);
				}
				else {
					cacheMaps.put(filename, audioCache);
				}
			}
		}
	}

	/** Get the cache entry with the specified filename */
	public static AudioCacheMap findCache(String filename) {
		AudioCacheMap audioCache = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				audioCache = cacheMaps.get(filename);
			}
		}
		return audioCache;
	}

	/** Switch the active cache, optionally merging the current cache into it */
	final void switchCache(String cacheFileName, boolean mergeCurrent) {
		// Look for a previously-opened version
		AudioCacheMap audioCache = findCache(cacheFileName);

		if (audioCache == null) {
			// No existing version: create a new cache and start loading it
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(cacheFileName, cache);
			// Runs before currentFilename is updated below. When LOADED arrives later it is
			// compared with the new name, which by then is current.
			startLoading(cacheFileName);
		}
		else {
			// Previous version: reuse it
			audioCache.deleteListener = deleteListener;
			audioCache.statusListener = cacheStatusListener; // Forwards cache entry status changes
			// Import the entries of the current cache
			if (mergeCurrent && cache != null && audioCache != cache) {
				audioCache.mergeFrom(cache);
			}
			cache = audioCache;
		}

		currentFilename = cacheFileName;
	}

	/** Get the filesystem path to the directory that the current cache stores files in */
	public final String getCacheDirectory() {
		String cacheDir = "";
		if (cache != null) {
			cacheDir = cache.getDirectory();
		}
		return cacheDir;
	}

	/** Get the {@link CacheItem} for the specified key, or an empty item if no cache is active */
	public final CacheItem getCacheItem(String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	/** The running service, whose current cache the player keeps its positions in */
	private static volatile AudioCacheService running;

	/** The current cache of the running service, or null */
	static AudioCacheMap currentCache() {
		AudioCacheService service = running;
		return service != null ? service.cache : null;
	}

	/** Keep the position the track was left at */
	public final void setPosition(String key, int position) {
		if (cache != null) {
			cache.setPosition(key, position);
		}
	}

	/** Path of a saved file of the current cache */
	public final String getSavePath(String fileName) {
		return new File(getCacheDirectory(), fileName).getPath();
	}

	/** Null-safe wrapper */
	public final boolean isTracked(String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.isTracked(key);
		}
		return result;
	}

	/** Null-safe wrapper */
	public final boolean hasEntry(String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.hasEntry(key);
		}
		return result;
	}

	/** Null-safe wrapper */
	public final void setPinned(String key, boolean pinned) {
		if (cache != null) {
			cache.setPinned(key, pinned);
		}
	}

	/** Null-safe wrapper */
	public final void setFileSize(String key, int size) {
		if (cache != null) {
			cache.setFileSize(key, size);
		}
	}

	/** Null-safe wrapper */
	public final void setStatus(String key, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	/** Null-safe wrapper */
	public final void setStatusAndSize(String key, int size, CacheItem.Status status) {
		if (cache != null) {
			cache.setStatusAndSize(key, size, status);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = ""; // (no cache being saved)
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = ""; // (no cache being loaded)
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save any pending cache before we close down
		savePendingCache();
		// Detach the cache listeners
		if (cache != null) {
			// Maps stay in the static cacheMaps after the service is gone. Detaching the listeners
			// keeps a reused map from calling back into this destroyed instance.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// After this, every wrapper below returns its empty default or does nothing.
		cache = null;
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/** Broadcast that the specified file was downloaded */
	final void broadcastDownloaded(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.foxsounds.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.foxsounds.extra.FROM_URI", filename);
		intent.putExtra("com.example.foxsounds.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that the specified file is being downloaded */
	private void broadcastDownloading(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.foxsounds.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.foxsounds.extra.FROM_URI", filename);
		intent.putExtra("com.example.foxsounds.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that the specified file was already in cache */
	private void broadcastAlreadyInCache(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.foxsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.foxsounds.extra.FROM_URI", filename);
		intent.putExtra("com.example.foxsounds.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that the specified cache was loaded */
	final void broadcastLoaded(String urlOrFileString) {
		Intent intent = new Intent();
		intent.setAction("com.example.foxsounds.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.foxsounds.extra.FILENAME", urlOrFileString);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that the specified cache load or save was cancelled */
	final void broadcastCancelled(String cacheFileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.foxsounds.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.foxsounds.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that the specified file was deleted */
	final void broadcastDeleted(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.foxsounds.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.foxsounds.extra.FROM_URI", filename);
		intent.putExtra("com.example.foxsounds.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that an error occurred */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.foxsounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks an error that is not tied to a file.
		intent.putExtra("com.example.foxsounds.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that an error occurred */
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.foxsounds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.foxsounds.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.foxsounds.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Broadcast that the status of an entry in the cache just changed */
	final void broadcastStatusChanged(String key, CacheItem.Status newStatus) {
		Intent intent = new Intent();
		intent.setAction("com.example.foxsounds.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// newStatus must not be null; it is sent as the enum constant's name.
		intent.putExtra("com.example.foxsounds.extra.STATUS", newStatus.name());
		intent.putExtra("com.example.foxsounds.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Mark the specified filename as not found */
	private static void markFileNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					String key = "notfound_" + filename;
					editor.putBoolean(key, true);
					// apply writes to disk in the background, while the in-memory value updates at
					// once for isFileNotFound.
					editor.apply();
				}
			}
		}
	}
}
