/*
 * Plays a playlist's tracks with one MediaPlayer at a time and reports to clients through local
 * broadcasts. onStartCommand turns play, pause, stop, next and previous intents into calls on the
 * player; play() picks a source from a downloaded cache file, an asset or the track's uri and
 * calls prepareAsync. onPrepared seeks to a requested or saved position and starts, and
 * onCompletion moves the playlist on. Each state change is mirrored into the playlist's
 * playerState and broadcast, and the position where a track was left is stored in the current
 * offline cache.
 */
package com.torlelor.foxsounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and tells its clients through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Player states; the names travel in broadcasts. */
    public enum State {
        /**
         * setState sends the constant's name, so renaming one changes what receivers get.
         */
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    /**
     * Action names built by the get*Action methods and compared in onStartCommand.
     */
    private static final String ACTION = "com.torlelor.foxsounds.audio.action.";
    private static final String BROADCAST = "com.torlelor.foxsounds.broadcast.";
    private static final String EXTRA = "com.torlelor.foxsounds.extra.";

    /** The playlist that the playlist manager loaded or expanded last. */
    private static volatile Playlist managerPlaylist;

    /** Start position of the next track in milliseconds; 0 starts where the track was left. */
    int trackOffset;
    /**
     * Read only by onCompletion when the playlist has no next track.
     */
    private boolean continuousPlay;
    /**
     * May be null until set or loaded; every method that uses it checks for that.
     */
    private Playlist playlist;
    /**
     * Null whenever released; isPrepared checks it before any call on it.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Compared by identity in play to resume a paused track.
     */
    private AudioItem currentItem;
    /**
     * True only when the player reads the track's uri directly.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one wait is pending; a newer play request replaces it.
     */
    private BroadcastReceiver playlistLoadedReceiver;

    /**
     * Both hooks set the same field, which the waiting receiver reads when PLAYLIST_LOADED
     * arrives.
     */
    static void playlistLoaded(Playlist playlist) {
        managerPlaylist = playlist;
    }

    static void playlistExpanded(Playlist playlist) {
        managerPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients.
        return true;
    }

    @Override
    public void onDestroy() {
        // stop records the position and frees the player before the service goes away.
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // Without a TRACK_INDEX extra, the playlist's current index is played, or 0 when there
            // is no playlist.
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Loading is needed only when both the id and load intent are given and the id differs
            // from the current playlist.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // The receiver is registered before the load is sent so the loaded broadcast can't
                // arrive unheard.
                waitForPlaylist(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"), index);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A canceled load intent is reported, but the receiver stays registered.
                    broadcastError(e.toString());
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // The track is replayed only when the playlist actually moved.
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted after being killed.
        return START_NOT_STICKY;
    }

    /** Plays the track once the playlist manager has loaded the playlist. */
    private void waitForPlaylist(String managerPrefix, final int index) {
        // Unregistering the older waiter means only the latest request's index is played.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: it removes itself on the first broadcast.
                broadcastManager.unregisterReceiver(this);
                playlistLoadedReceiver = null;
                // With no published playlist, the broadcast is ignored.
                if (managerPlaylist != null) {
                    setPlaylist(managerPlaylist);
                    play(index);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        // Lets broadcasts that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An out-of-range index falls back to the first track, e.g. index 7 on a three-track
        // playlist plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Resumes from the paused spot without preparing again, but only for the same AudioItem
        // object.
        if (state == State.Paused && item == currentItem) {
            player.start();
            setState(State.Playing);
            return;
        }
        // Only one player exists at a time; the old one is freed before a new one is made.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.currentCache();
            // A cached file is used only when its entry is DOWNLOADED and the file exists;
            // otherwise the asset or uri is used.
            String cachedPath = cache != null && cache.getItem(item.uri).status == CacheItem.Status.DOWNLOADED
                    ? cache.getFilePath(item.uri) : "";
            streaming = false;
            if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String path = item.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    // Asset paths are relative to the playlist's folder, e.g. folder "sounds" and
                    // uri "fox.mp3" give "sounds/fox.mp3".
                    path = playlist.folder + '/' + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd);
                afd.close();
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Clients learn of the new track before onPrepared fires.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A positive trackOffset wins; otherwise the cache's saved position is used. Example:
        // offset 0, saved 42000, duration 180000 seeks to 42000; a saved 200000 starts at 0.
        int start = trackOffset;
        AudioCacheMap cache = AudioCacheService.currentCache();
        if (start <= 0 && cache != null) {
            start = cache.getItem(currentItem.uri).position;
        }
        if (start > 0 && start < mp.getDuration()) {
            mp.seekTo(start);
        }
        // The offset applies to one track only.
        trackOffset = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track's saved position returns to 0 so it starts from the beginning next
        // time.
        keepPosition(0);
        boolean more = playlist.next(Playlist.Trigger.TRACK_END);
        if (!more && continuousPlay) {
            // The index is reset to -1 before a MANUAL next so playback goes on from the
            // playlist's start.
            playlist.setCurrentIndex(-1);
            more = playlist.next(Playlist.Trigger.MANUAL);
        }
        if (more) {
            release();
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** The current track can't be played. */
    private void fail() {
        release();
        setState(State.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, nowPlayingText));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void pause() {
        // A track still Preparing can't be paused.
        if (state == State.Playing) {
            player.pause();
            keepPosition(player.getCurrentPosition());
            setState(State.Paused);
        }
    }

    private void stop() {
        // The position is only read from a prepared player.
        if (isPrepared()) {
            keepPosition(player.getCurrentPosition());
        }
        release();
        // Skips a repeated STATE_CHANGED broadcast when already stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Records in the offline cache where the current track was left. */
    private void keepPosition(int position) {
        AudioCacheMap cache = AudioCacheService.currentCache();
        // Nothing is stored before the first track has been chosen.
        if (cache != null && currentItem != null) {
            cache.setPosition(currentItem.uri, position);
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's view of the player in step with the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, which receivers' filters must accept.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // A replaced playlist is marked Stopped so it no longer shows as playing; the new one
        // takes the current state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = State.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** When set, playback goes on from the first track after the last one ends. */
    public void setContinuousPlay(boolean continuousPlay) {
        this.continuousPlay = continuousPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        // False once stopped, even though currentItem keeps the last track.
        return currentItem != null && state != State.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The track's length in milliseconds, or -1 before it is prepared. */
    public int getDuration() {
        // Returns -1 while Preparing or Stopped as well as when there is no player.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    private boolean isPrepared() {
        // A player that exists but is Preparing doesn't count as prepared.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast goes out only when a seek was actually issued.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults are reported, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
