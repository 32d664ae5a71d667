/*
 * An Android activity that shows one audio playlist with now-playing controls, and lets the user
 * play, download, share a track or set it as a ringtone, notification sound or alarm sound.
 * onStart binds AudioService for playback and AudioCacheService for downloads, and registers four
 * local broadcast receivers. onStop reverses each of these steps. The playlist is either built
 * directly from four parallel resource arrays, or requested from Audio218687_PlaylistManager,
 * which answers with broadcasts and passes the Playlist object through its static current-playlist
 * slot. The fields playlist, audioService and cacheService are shared by the callbacks, receivers
 * and the background cache task. Setting a sound goes through canWriteSettings,
 * checkPermissionThenSet and applySound, and the pending sound type and track are kept across the
 * permission round trips.
 */
package com.torlelor.foxsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the transport buttons, and as the PlaylistAdapter's
 * item-click and context-menu listener, which is why refreshList passes this three times when it
 * creates the adapter.
 */
public class Audio218687 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    // Checks whether the parent activity is reachable.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Index of this activity in the activity class list.
    int activityIndex = -1;

    // Sound type and track waiting for a permission.
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode. onActivityResult retries only when both values
     * are not -1, so both must be set or cleared together.
     */
    private int pendingOption = -1;

    // Playback mode: streaming or caching
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    // Playlist data displayed in UI
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is not found, and is
     * saved and restored across recreation, so the title line survives a rotation.
     */
    private String statusText;
    /**
     * True when the playlist comes from the manager (expand, load and save). False when onCreate
     * builds it straight from the resource arrays. Only the true case loads on start, reloads in
     * onRestart and saves in onStop.
     */
    private boolean playlistExpandable;

    // Callback to run on the UI thread
    private final Handler uiHandler = new Handler();

    // Current display rotation
    private int displayRotation = -1;

    // Track to play when started with the AutoPlayTrack extra.
    private int autoPlayIndex = -1;

    // Whether to start playing the first track.
    private boolean playFromStart;

    // Toolbar
    private int toolbarSwatch;
    /**
     * 0xdfffffff is white with alpha 0xdf. It is used until applyColors takes a foreground color
     * from the toolbar theme or from the swatch callback.
     */
    private int toolbarColor = 0xdfffffff;
    /**
     * Starts as the same translucent white. applyColors derives it from the theme, and the shuffle
     * and repeat icons use it to show their off state.
     */
    private int accentColor = 0xdfffffff;

    // Set while the activity is retained across a configuration change.
    private boolean configChanging;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker for this activity under the
        // "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array that onCreate scans to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio218687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // Inflates the list layout. Every findViewById in onCreate depends on this layout being in
        // place.
        setContentView(R.layout.audio_main);
    }

    // Local broadcasts from the services.
    private LocalBroadcastManager broadcastManager;

    // The items to display
    protected RecyclerView recyclerView;
    /**
     * Vertical linear layout. restoreScrollPosition and saveScrollAndState read and set its
     * position.
     */
    protected LinearLayoutManager layoutManager;

    // UI elements
    private MenuItem refreshItem;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info shown in a Dialog
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) should show its fields. Its OK button or a cancel
     * clears it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved in onSaveInstanceState and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The six trackX strings feed dialog 2. Each one is saved and restored by name, and a section
     * of the dialog is hidden when its string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Root view of dialog 2, kept so that onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is saved as a parcelable under "GettingTrackInfo", so a
     * recreated activity restarts the fetch when the managed progress dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled in onDestroy, or when the progress dialog is
     * cancelled, and cleared when a result or a failure arrives.
     */
    MetadataTask currentTask;
    /**
     * Compared against a live stream's uri in isTrackChanged. When they are equal, the metadata
     * fetch is skipped. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Which actions are offered in the menus.
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so that the base activity is set up before any view lookups
        // below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Title comes from the same string resource used for analytics.
        setToolbarTitle(R.string.Audio218687_activity_title);

        // Show the "now playing" controls.
        ViewStub musicStub = findViewById(R.id.music_controls);
        // The stub may be missing from the layout, so the controls bar is optional and every
        // control lookup below is null-checked.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id.
            musicStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicStub.inflate();
            if (musicControlsView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // On a new instance the field is null, so this lookup runs. The cached view is then reused
        // by updatePlayButtons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Adapter changes do not change the RecyclerView's own size, which lets it skip relayout
        // of its parent when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the activity class list.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int thisIndex = -1;
            // Each array entry is a class name relative to the package. For example, with package
            // com.torlelor.foxsounds, the entry "Audio218687" builds
            // "com.torlelor.foxsounds.Audio218687" and matches this class.
            for (int i = 0, n = classNames.length; i < n; i++) {
                if (thisClassName.equals(packagePrefix + classNames[i])) {
                    thisIndex = i;
                    break;
                }
            }

            activityIndex = thisIndex;
        }

        // True when a track-info dialog was showing or an info fetch was pending before
        // recreation. It then makes the playlist load pass 0 instead of the one-day age limit.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Restored so that isTrackChanged makes the same decision after a rotation as before
            // it.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null restored item means a fetch was in progress. onPrepareDialog for dialog 3
            // will start it again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the restored now-playing text at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags drive the refresh menu entry. They are restored here, and the
            // branch below recomputes them only on a fresh start.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track is requested. Any index of 0 or more is played once a service is
            // connected.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;
        // While the manager is already loading, a second request is not sent. The answer arrives
        // through PlaylistManagerReceiver instead.
        if (!Audio218687_PlaylistManager.isBusyLoading(this)) {
            // Try and load the track list.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? maxAge : 0);
            } else {
                // Non-expandable case: the playlist is built here from the four parallel resource
                // arrays. It uses the same id string as expandPlaylist, "Audio218687/playlist_0".
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio218687/playlist_0";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;

                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio218687_track_files);
                String[] titles = res.getStringArray(R.array.Audio218687_track_titles);
                String[] descriptions = res.getStringArray(R.array.Audio218687_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio218687_track_types);
                playlistExpander.setTracks(files, titles, descriptions, types);
                playlistExpander.provider = Playlist.Provider.AUTOMATIC;
                // Both modes come from preferences first (see currentShuffleMode), so the user's
                // last choice overrides the playlist's defaults.
                playlistExpander.shuffleMode = currentShuffleMode();
                playlistExpander.repeatMode = currentRepeatMode();

                playlistExpander.ownerClassName = this.getClass().getName();
                playlist = playlistExpander.build();

                // Shows the new list at once. Playback cannot start yet because audioService is
                // still null this early.
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here. After recreation, the restored values
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio218687_PlaylistManager.isExpanding(this)) {
                // The manager is still expanding the playlist.
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in the foreground.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE is the sentinel that makes applyColors read the colors from the toolbar
        // theme.
        applyColors(Color.WHITE);
    }

    // Color.WHITE (-1) means: take the colors from the toolbar theme.
    private void applyColors(int color) {
        if (color == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            toolbarColor = color;
        }

        // Without a toolbar theme, the accent stays equal to toolbarColor.
        accentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView currentLabel = findViewById(R.id.time_current);
        if (currentLabel != null) {
            currentLabel.setTextColor(toolbarColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalLabel = findViewById(R.id.time_total);
        if (totalLabel != null) {
            totalLabel.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatch);
            }
        }

        applyColors(color);
    }

    // Analytics tracking.

    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to the music service.
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, because the connection callback arrives later. A second
            // onStart in the meantime sees the flag and does not bind again.
            serviceBinding = true;

            Intent svcIntent = new Intent("com.torlelor.foxsounds.audio.action.START", null,
                    this, AudioService.class);

            // Player type 0 is the same value used by the play button and by context-menu group
            // 11.
            svcIntent.putExtra("com.torlelor.foxsounds.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running. audioService stays null
            // until playerConnection.onServiceConnected runs on the main thread.
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            // The base STATUS_CHANGE action plus six actions built from one prefix, for example
            // "DOWNLOADED" becomes "com.example.foxsounds.AudioCache.broadcast.DOWNLOADED". Every
            // one of them only redraws the list.
            IntentFilter cacheFilter = new IntentFilter("com.example.foxsounds.AudioCache.broadcast.STATUS_CHANGE");
            for (String event : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "LOADED", "DELETED", "ERROR"}) {
                cacheFilter.addAction("com.example.foxsounds.AudioCache.broadcast." + event);
            }
            // Matching broadcasts may carry CATEGORY_DEFAULT, and adding it here keeps them
            // matching.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioReceiver == null) {
            // Filter for messages from the music service.
            IntentFilter musicFilter = new IntentFilter(
                    "com.torlelor.foxsounds.broadcast.STATE_CHANGED");

            musicFilter.addAction("com.torlelor.foxsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            musicFilter.addAction("com.torlelor.foxsounds.broadcast.POSITION_CHANGED");
            musicFilter.addAction("com.torlelor.foxsounds.broadcast.TRACK_CHANGED");
            musicFilter.addAction("com.torlelor.foxsounds.broadcast.ERROR");

            musicFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, musicFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService for the sound that applySound requested.
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.torlelor.foxsounds.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.torlelor.foxsounds.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Five manager outcomes, all handled by PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // When no service is connected yet, this shows the stopped state with the no_track title.
        // onServiceConnected refreshes it again once the service connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Check again to see if the playlist has been expanded or saved.
            PlaylistStatus status = Audio218687_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes the scroll position, player state and current track to the activity's preferences
        // before the process may be killed.
        saveScrollAndState();

        // Cleared on every pause. It is set again only when the activity is retained for a
        // configuration change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown mirrors onStart in reverse: save the playlist, stop the cache task, unbind,
     * unregister, and drop cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The file is saved only when it comes from the manager and no save is already running
        // there.
        if (playlistExpandable && !Audio218687_PlaylistManager.isBusySaving(this)) {
            savePlaylistFile();
        }

        // cancel(true) interrupts the background loop. doInBackground checks isCancelled on each
        // item, and onPostExecute does not run for a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared along with serviceBound, so that the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With cacheService null, the context-menu actions fall back to starting
            // AudioCacheService with intents.
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these forces setTrackTitle and refreshPlaybackUi to look the views up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses any expanded refresh item and clears the pending-progress flag.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a metadata fetch still running, so that its result cannot reach a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this instance is going through a configuration change. The base class still
        // supplies the retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view only while it is showing. Otherwise no
        // TrackInfoScrollY entry is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Playlist
    private void expandPlaylist() {
        // Expand the playlist in the playlist manager service.
        Intent expandIntent = new Intent(
                "com.torlelor.foxsounds.Audio218687.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218687_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio218687/playlist_0";

        playlistExpander.provider = Playlist.Provider.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();

        playlistExpander.ownerClassName = this.getClass().getName();
        // The Playlist object is handed over through the manager's static slot, not in the intent.
        // This must happen before startService so that the manager finds it.
        Audio218687_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Pass the track resource arrays so the manager can expand them.
        expandIntent.putExtra("com.torlelor.foxsounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio218687_track_files);

        expandIntent.putExtra("com.torlelor.foxsounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio218687_track_titles);

        expandIntent.putExtra("com.torlelor.foxsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio218687_track_descriptions);

        expandIntent.putExtra("com.torlelor.foxsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio218687_track_types);

        // Save the expanded playlist when done.
        expandIntent.putExtra("com.torlelor.foxsounds.PlaylistManager.extra.FILENAME", "Audio218687_playlist.json");
        expandIntent.putExtra("com.torlelor.foxsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The application context in the intent ties the request to the app, not to this activity
        // instance.
        startService(expandIntent);

        // Shows progress on the refresh item until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    // Display the current Playlist if one exists.
    private void refreshList() {
        // refreshList can be called by a broadcast before onCreate has set the list up, and
        // returns early in that case.
        if (recyclerView == null) {
            return;
        }

        boolean sameQueue;

        // The adapter is created once and afterwards only has its playlist swapped, so the
        // RecyclerView keeps its scroll state and view holders.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so reloading or expanding the playlist jumps back to the index
        // saved in saveScrollAndState.
        restoreScrollPosition();

        // Without a music service instance, don't start playback.
        if (playlist == null || audioService == null) {
            // Playback can start only with both a playlist and a connected service. Otherwise the
            // pending request stays and onServiceConnected handles it.
            return;
        }

        // Example: autoPlayIndex 3 with the service stopped plays track 3. If the service is
        // paused on this same playlist, nothing starts, so the paused session is left alone. In
        // both cases autoPlayIndex becomes -1.
        if (autoPlayIndex >= 0) {
            sameQueue = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameQueue)) {
                playTrack(autoPlayIndex);
            }

            autoPlayIndex = -1;
        } else if (playFromStart) {
            sameQueue = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameQueue)) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only after the auto-play or play-from-start branch, so each request is used up
        // at most once.
        playFromStart = false;
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventKey();
        getActivityTitleForAnalytics();
    }

    // Start playing the track at the given index of the displayed playlist.
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item == null || audioService == null) {
            return;
        }

        // The service is given this playlist, with the offset reset and continuous play off,
        // before the PLAY intent is sent, so that TRACK_INDEX refers to this playlist.
        audioService.setPlaylist(playlist);
        audioService.trackOffset = 0;
        audioService.setContinuousPlay(false);

        Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

        svcIntent.putExtra("com.torlelor.foxsounds.extra.TRACK_INDEX", index);
        startService(svcIntent);

        // Forces setTrackTitle to look the title view up again on its next call.
        trackTitleView = null;

        // Reached only with audioService set, so binding here covers a service that has
        // disconnected. The new binding calls onServiceConnected, which refreshes the UI.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    // Store playlist state in SharedPreferences.

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named private file. Scroll position and player
        // state use the activity's own getPreferences file instead.
        return getSharedPreferences("com.torlelor.foxsounds.AudioActivity", Context.MODE_PRIVATE);
    }

    // Store repeat mode in UI, music service, SharedPreferences, and Playlist.
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    // Store shuffle mode in UI, music service, SharedPreferences, and Playlist.
    private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceQueue = null;
        if (audioService != null) {
            // Music service has its own copy of the Playlist.
            serviceQueue = audioService.getPlaylist();
        }

        if (serviceQueue != null) {
            serviceQueue.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Re-arrange the service queue so it's shuffled like the displayed
                // playlist.
                boolean useDisplayedQueue =
                        (playlist != null && playlist.shuffleOrder != null &&
                                (serviceQueue.items == null || (serviceQueue.items.size() == 0) ||
                                        playlist.shuffleOrder.size() == serviceQueue.items.size()));

                if (useDisplayedQueue) {
                    // A copy, so a later reshuffle of one list does not reorder the other.
                    serviceQueue.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                } else {
                    // The queues don't match, so shuffle the service queue on its own.
                    serviceQueue.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    // First check for a SharedPreferences mode, and if not found check the
    // current Playlist.
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    // First check for a SharedPreferences mode, and if not found check the
    // current Playlist.
    private Playlist.ShuffleMode currentShuffleMode() {
        // As with repeat, a missing preference already yields SEQUENTIAL, so the later fallbacks
        // apply only when there are no preferences.
        Playlist.ShuffleMode mode = savedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    private void restoreScrollPosition() {
        // getPreferences uses a private file named after this activity class. A missing index
        // gives 0, the top of the list.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollAndState() {
        if (layoutManager != null) {
            // Only a row that is fully on screen counts, so a partly scrolled-off top row is not
            // saved.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No completely visible item: save the top of the list.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Save the player's state and current position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Options menu, context menu and dialog.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is always promoted to an action with an icon, since showShareAction starts true
        // and nothing shown changes it. Refresh stays in the menu only when needRefreshAction is
        // set.
        MenuInflater menuInflater = getMenuInflater();

        // Load the menu options.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show Share action?
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show Refresh action?
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a progress request that arrived before the menu existed, now that
            // refreshItem can be expanded.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the current modes each time the menu opens. For
        // example, a SHUFFLE mode checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subShuffleMenu = shuffleItem.getSubMenu();
            if (subShuffleMenu != null) {
                int checkId = (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = subShuffleMenu.findItem(checkId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subRepeatMenu = repeatItem.getSubMenu();
            if (subRepeatMenu != null) {
                int checkId;
                // Example: ONE_TRACK checks repeat_mode_single. Any unlisted value falls to
                // repeat_mode_off.
                switch (currentRepeatMode()) {
                    case OFF:
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = subRepeatMenu.findItem(checkId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            // Stopping needs a connected service to resolve the action name. Without one, the item
            // is still reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    // Send an Intent for the stop action.
                    Intent svcIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(svcIntent);
                }

                handled = true;
                break;

            case R.id.share: {
                // Builds the share text: the service's now-playing title wrapped in listening_to,
                // then the item's uri for URL items, separated by a space. Otherwise the displayed
                // current item is described. The activity title is the last fallback.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        // The no_track placeholder is never shared as if it were a title.
                        if (!title.equals(noTrack)) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its text in listening_to, so it is not wrapped
                    // again here.
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.refresh:
                // Saving first means the refreshList that follows PLAYLIST_EXPANDED restores the
                // current scroll position.
                saveScrollAndState();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The two shuffle entries leave handled false, so the base class also sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes are taken only when there is a playlist. Without one, the item
                // falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * True only when both the service and the playlist exist and isSameAs says the service is
     * playing this playlist. The play and pause buttons, seek bar, prev and next, and every player
     * broadcast are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean inPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            inPlaylist = playlist.isSameAs(serviceQueue);
        }

        return inPlaylist;
    }

    // Context menu and async callbacks.

    private PlaylistCacheTask cacheSyncTask;

    @Override
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the row has an item. Its title then heads the menu
        // instead of the generic header.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report a phone radio, which matches the
        // check applySound makes again later.
        if (ringtoneAllowed && hasPhoneService()) {
            contextMenu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            contextMenu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            contextMenu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            contextMenu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index comes back as the menu item id. INVALID_POSITION (-1) means this menu did
        // not come from onItemContextMenu, so the base class handles it.
        int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();

        switch (id) {
            // Groups 14 and 15 both start the row's track, as a tap on the row does.
            case 14:
                playTrack(position);
                eventKey();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(position);
                eventKey();
                getActivityTitleForAnalytics();
                break;

            // Group 18 rewinds a row. If the row is the service's current track of this playlist,
            // playback seeks to 0. In either case the cache position for its uri is reset to 0.
            // The list is redrawn whenever one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isEqual = ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position));
                    if (isEqual) {
                        audioService.trackOffset = 0;
                        audioService.setContinuousPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                        }
                    }

                    if (isEqual || cacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 17 sends stop only when the row is the track the service is playing from this
            // playlist. Any other row is ignored.
            case 17:
                // Notify the music service.
                if (audioService != null && playlist != null) {
                    boolean isEqual = ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position));
                    if (isEqual) {
                        audioService.trackOffset = 0;
                        audioService.setContinuousPlay(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                }
                break;

            // Group 16 is the pause counterpart of group 17, with the same current-track check.
            case 16:
                // Notify the music service.
                if (audioService != null && playlist != null) {
                    boolean isEqual = ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position));
                    if (isEqual) {
                        audioService.trackOffset = 0;
                        audioService.setContinuousPlay(false);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                }
                break;

            // Group 13 cancels a download only while the cache reports QUEUED or DOWNLOADING for
            // the row's uri. The FileDownloader intent carries the uri, a timestamp and the cache
            // file name.
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        String uri = selected.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.example.foxsounds.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.example.foxsounds.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.example.foxsounds.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.example.foxsounds.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // Group 12 downloads without autoplay. A bound cache service is called directly.
            // Otherwise an AUTOPLAY=false intent starts AudioCacheService.
            case 12: {
                if (playlist == null) {
                    break;
                }

                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    // Rows that are not cacheable, and live streams, are skipped without any
                    // message.
                    if (selected.isCacheable()) {
                        if (!selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(selected.uri);
                            } else {
                                Intent svcIntent = new Intent("com.example.foxsounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                svcIntent.putExtra("com.example.foxsounds.extra.FROM_URI", selected.uri);
                                svcIntent.putExtra("com.example.foxsounds.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Group 11 downloads a track and then plays it. A PLAY intent for AudioService is
            // wrapped in a PendingIntent, so the cache side can start playback once the download
            // completes. It carries the track index, playlist id, manager prefix, title, and a
            // second PendingIntent that reloads Audio218687_playlist.json.
            case 11: {
                if (playlist == null) {
                    break;
                }

                AudioItem selectedForCaching = playlist.getItem(position);
                if (selectedForCaching != null) {
                    if (selectedForCaching.isCacheable()) {
                        if (!selectedForCaching.type.isLiveStream()) {
                            // A fresh request code for each download keeps PendingIntents
                            // distinct, because matching ignores extras. Two PLAY intents to
                            // AudioService with the same code would otherwise be the same
                            // PendingIntent, and with flags 0 the older extras would be kept.
                            int requestCode = RequestCodeGenerator.next();
                            String title = selectedForCaching.title;

                            Intent svcIntent = new Intent("com.torlelor.foxsounds.audio.action.PLAY", null,
                                    this, AudioService.class);

                            svcIntent.putExtra("com.torlelor.foxsounds.extra.TRACK_INDEX", position);
                            svcIntent.putExtra("com.torlelor.foxsounds.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                svcIntent.putExtra("com.torlelor.foxsounds.extra.PLAYLIST_ID", playlist.id);
                            }

                            svcIntent.putExtra("com.torlelor.foxsounds.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio218687_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                svcIntent.putExtra("com.torlelor.foxsounds.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio218687_PlaylistManager.createLoadIntent(this,
                                    "Audio218687_playlist.json");

                            // The load PendingIntent takes its own request code from the same
                            // generator.
                            svcIntent.putExtra("com.torlelor.foxsounds.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, svcIntent, 0);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedForCaching.uri, false, true, pendingIntent);
                                } else {
                                    Intent startIntent = new Intent("com.example.foxsounds.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    startIntent.putExtra("com.example.foxsounds.extra.FROM_URI", selectedForCaching.uri);
                                    startIntent.putExtra("com.example.foxsounds.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.example.foxsounds.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }

                                eventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Group 19 deletes the row's cached file through the bound service, or through a
            // DELETE intent when unbound.
            case 19: {
                AudioItem selectedForDeletion = null;
                if (playlist != null) {
                    selectedForDeletion = playlist.getItem(position);
                }

                if (selectedForDeletion != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(selectedForDeletion.uri);
                    } else {
                        Intent svcIntent = new Intent("com.example.foxsounds.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        svcIntent.putExtra("com.example.foxsounds.extra.FROM_URI", selectedForDeletion.uri);
                        startService(svcIntent);
                    }
                }
                break;
            }

            // Groups 1 to 3 first need WRITE_SETTINGS. Example: group 3 on a device without it
            // goes to requestWriteSettings(3, row), then to the settings screen, then
            // onActivityResult calls checkPermissionThenSet(3, row), which finally calls
            // applySound for TYPE_ALARM.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // Group 4 shares one row. When describeTrack gives empty text, it falls back to
            // listening_to with the activity title. A missing item or playlist shows an error
            // toast instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Group 6 stores the row as pendingItem before showDialog(3), because onPrepareDialog
            // reads it to start the fetch.
            case 6: {
                if (playlist == null) {
                    break;
                }

                AudioItem selectedForInfo = playlist.getItem(position);
                if (selectedForInfo != null) {
                    pendingItem = selectedForInfo;
                    showDialog(3);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Request codes 1, 2 and 3 set a ringtone, notification sound or alarm sound.
    private void checkPermissionThenSet(int requestCode, int trackIndex) {
        // In case we need to call requestPermissions(), prepare to set the sound.
        pendingRequestCode = requestCode;
        pendingOption = trackIndex;

        // Now check for the permission.
        int writePermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Shows an explanation first when the system says a rationale is due. Only the OK
            // button goes on to request the permission.
            if (shouldShow) {
                DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingOption = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field, not the parameter, since this listener runs
                                // after the method has returned.
                                ActivityCompat.requestPermissions(Audio218687.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingOption = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingOption = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        okayListener, cancelListener);
            } else {
                // Immediately request the permission(s).
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case 1:
                    applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Request code 3 maps to TYPE_ALARM (4); codes 1 and 2 equal TYPE_RINGTONE and
                    // TYPE_NOTIFICATION. getSoundTypeName accepts only these three types.
                    applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // With permission already granted, the sound is applied at once and nothing stays
            // pending.
            pendingRequestCode = -1;
            pendingOption = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okayListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okayListener)
                .setNegativeButton(android.R.string.cancel, okayListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingOption, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingOption = -1;
    }

    // WRITE_SETTINGS is granted on a system settings screen, not through
    // requestPermissions().
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingOption = trackIndex;

        DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingOption = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens this app's own write-settings page. The result
                        // comes back under REQUEST_WRITE_SETTINGS (50), which cannot clash with
                        // permission codes 1 to 3.
                        intent.setData(Uri.parse("package:com.torlelor.foxsounds"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingOption = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingOption = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okayListener, cancelListener);
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Clears the fetch state right away, then builds the dialog fields on the UI thread. For live
     * streams with a song title, the title becomes the item title, two line separators and the
     * song, for example "Radio X", blank line, "Tune". trackShoutcast is five lines: online or
     * offline status, current and unique listeners, peak, maximum and bitrate.
     */
    void loadTrackInfo(final AudioItem item, final StreamMetadata track) {
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, rather than only dismissing it, makes the next
                    // showDialog(3) create a new one.
                    removeDialog(3);
                    if (track != null && track != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (track.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + track.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        trackShoutcast = getString(track.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, track.peakListeners) + newline + getString(R.string.metadata_max_listeners, track.maxListeners) + newline + getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are cleared here, so only title, the trackShoutcast
                    // text and the description can appear from this path.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog(2), because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackChanged(item.uri);
                }
            });
        }
    }

    // The metadata fetch is over.
    void dismissTrackProgress() {
        currentTask = null;
        pendingItem = null;
    }

    // A new track's info opens at the top.
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    // Drops the info dialog's old view, so that dialog 2 is made anew from the fields.
    void refreshTrackInfoView() {
        removeDialog(2);
    }

    /**
     * False for a null uri, or when the uri equals lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as changed.
     */
    private boolean isTrackChanged(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a task runs. It then cancels the task, clears the
                // pending item and removes dialog 3, so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            case 2: {
                // A null parent is fine because the dialog attaches the view. The view is kept for
                // onPrepareDialog and for saving the scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                // Load the track info in the background while the progress dialog shows.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch stream metadata, unless isTrackChanged rejects the uri.
                    // In that case the dialog is filled from empty metadata at once.
                    if (item.type.isLiveStream()) {
                        if (isTrackChanged(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoStreamListener(this, item));

                            currentTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            loadTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoTagsListener(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask locTask = new AssetMetadataTask(listener);
                            currentTask = locTask;
                            try {
                                String filepath = item.uri;
                                // Asset paths are relative to the playlist's folder. For example,
                                // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filepath = folder + '/' + filepath;
                                }

                                // openFd throws IOException for a missing asset or one stored
                                // compressed, and the catch then shows the fallback info.
                                AssetFileDescriptor afd = getAssets().openFd(filepath);
                                locTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // No metadata available.
                                currentTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Other items are neither assets nor live streams, and their tags are
                            // read from the uri in the background.
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (uiHandler != null) {
                    // With no item to fetch, a failure is posted so the progress dialog does not
                    // stay open.
                    uiHandler.post(new TrackInfoFailure(this));
                }
                break;
            case 2:
                // Each of the five sections (artist, album, year, trackShoutcast, description) is
                // shown with its heading and separator line only when its text is non-empty. The
                // title falls back to track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            if (trackTitle != null && trackTitle.length() > 0) {
                                titleTextView.setText(trackTitle);
                            } else {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setText(trackArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so that scrollTo runs after the new description has
                                    // been laid out. An immediate scroll would be clamped to the
                                    // old content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Request code for the write-settings screen, outside the 1 to 3 range used for storage
     * permissions.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Retries setting the sound after returning from the write settings screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingOption != -1) {
                    checkPermissionThenSet(pendingRequestCode, pendingOption);
                }
            } else {
                pendingRequestCode = -1;
                pendingOption = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available. Otherwise a phone type of NONE means
     * no radio.
     */
    private boolean hasPhoneService() {
        boolean hasRadio = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasRadio = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasRadio;
    }

    // Sound types: RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
    private void applySound(int index, int option) {
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(option));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(option)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Only ringtones (TYPE_RINGTONE) need a phone radio; notification and alarm sounds
                    // are set without one.
                    if (!hasPhoneService() && option == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.torlelor.foxsounds.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.torlelor.foxsounds.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        svcIntent.putExtra("com.torlelor.foxsounds.SetRingtoneService.RINGTONE_TYPE",
                                option);

                        startService(svcIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three types are valid; callers map request code 3 to TYPE_ALARM first.
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }

        return name;
    }

    /**
     * Only a read-write mount counts. A read-only card fails here, although PlaylistCacheTask
     * accepts it.
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Example: title "Song", artist "Band", no album and no year gives "Song (Band)". Album "LP"
     * and artist "Band" gives "Song (LP, Band)". URL items then get a space and the uri appended.
     * With no title, the uri alone is used, and an empty uri leaves the text empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                if (showAlbum || showArtist || showYear) {
                    title += " (";

                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }

                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showArtist) {
                        title += artist;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                text = title;
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // A description is wrapped in the listening_to format; an empty one stays empty, so that
        // callers fall back to the activity title.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.foxsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torlelor.foxsounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Both modes and serviceFollowsList are computed before playlist is replaced, so they describe
     * the previous playlist. The loaded or expanded list then takes the user's current modes
     * instead of those stored in it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // True when the service has no playlist or is playing the displayed one. Only then is
            // the new playlist also handed to the service directly.
            boolean serviceFollowsList = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)));

            Playlist.RepeatMode repeatMode = currentRepeatMode();
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();

            if ("com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist pl = Audio218687_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Keep the current repeat/shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Both callers assign the new playlist to the field first, so syncServiceQueue
                    // compares against it before the list redraws.
                    syncServiceQueue(playlist);
                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // A loaded playlist is written back to the file straight away, keeping the
                    // file in step with the modes just applied.
                    savePlaylistFile();

                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }

                    refreshPlaybackUi();

                    // Resumes the blinking time only when the service is paused on this same
                    // playlist.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            blinkTimeCurrent();
                        }
                    }
                }
            } else if ("com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Ask the manager to expand the playlist.
                expandPlaylist();
            } else if ("com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist pl = Audio218687_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Keep the current repeat/shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServiceQueue(playlist);
                    refreshList();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (serviceFollowsList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackOffset = 0;
                    }
                }

                // Progress is hidden even when the manager has no playlist to return.
                hideRefreshAction();
            } else if ("com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.torlelor.foxsounds.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the UI, by hiding the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the music service, keeping the track that the
    // service is on when the playlists differ.
    private void syncServiceQueue(Playlist newPlaylist) {
        // When the displayed playlist is the same object as the service queue, or equal in all ten
        // compared fields, the service simply takes the new playlist. When they differ and the
        // service queue is not the same playlist as the new one, it returns without touching the
        // service. Otherwise the service's current item is located in the new list so that
        // playback keeps its place.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                Playlist.checkState();
                Playlist displayed = playlist;
                boolean same = true;
                if (displayed != serviceQueue) {
                    if (displayed != null) {
                        if (!ObjectUtils.equal(serviceQueue.provider, displayed.provider)
                                || !ObjectUtils.equal(serviceQueue.id, displayed.id)
                                || !ObjectUtils.equal(serviceQueue.ownerClassName, displayed.ownerClassName)
                                || !ObjectUtils.equal(serviceQueue.folder, displayed.folder)
                                || !ObjectUtils.equal(serviceQueue.shuffleMode, displayed.shuffleMode)
                                || !ObjectUtils.equal(serviceQueue.position, displayed.position)
                                || !ObjectUtils.equal(serviceQueue.repeatMode, displayed.repeatMode)
                                || !ObjectUtils.equal(serviceQueue.source, displayed.source)
                                || !ObjectUtils.equal(serviceQueue.items, displayed.items)
                                || !ObjectUtils.equal(serviceQueue.shuffleOrder, displayed.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    if (!serviceQueue.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = serviceQueue.getCurrentIndex();
                    // The service queue's own index is kept when it still points at the item the
                    // service is playing. Only otherwise is the new list searched.
                    if (index == -1 || !AudioItem.isSame(serviceQueue.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        index = -1;
                        if (current != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                // First search is by equals on the whole item. The second loop
                                // retries by uri, ignoring case. For example, a current uri
                                // "B.mp3" matches item 1 of [a.mp3, b.mp3].
                                for (int k = 0; k < size; k++) {
                                    if (current.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }

                            // Fall back to matching by uri.
                            if (index == -1) {
                                String uri = current.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When no match is found, the index stays -1 and the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state into the new playlist so saveScrollAndState records
                // the right playerState.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackOffset = 0;
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Null until playerConnection connects, and again after onDestroy. Package-private, unlike the
     * other service fields.
     */
    AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The binder exposes the service through serviceReference. A null result leaves audioService
     * null, and every use below is guarded.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance.
            audioService = (AudioService) ((LocalServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    blinkTimeCurrent();
                }
            }

            if (playlist != null && audioService != null) {
                // Give the service our playlist if it has none, or take over the
                // service's copy if it is the same playlist.
                Playlist serviceQueue = audioService.getPlaylist();
                // An empty or missing service queue takes this playlist. When the service holds
                // the same playlist, its instance is adopted by both this activity and the
                // adapter, so cursor and state are shared.
                if (serviceQueue == null || serviceQueue.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackOffset = 0;
                    audioService.setContinuousPlay(false);
                } else if (playlist.isSameAs(serviceQueue)) {
                    playlist = serviceQueue;

                    audioService.trackOffset = 0;
                    audioService.setContinuousPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceQueue);
                    }
                }

                // Handles an auto-play or play-from-start request that refreshList could not start
                // because the service was not connected yet.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFromStart = false;
                }

                else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }

            // Update the repeat and shuffle icons for the current mode.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. playTrack checks it and binds again.
            serviceBound = false;
        }
    };

    /**
     * Set by cacheConnection when connected, and cleared in onStop and on disconnect.
     */
    private boolean cacheBound;

    /**
     * Any cache status broadcast redraws the whole list, so every row's download state is
     * refreshed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Null while unbound. Context-menu cache actions then fall back to intents for
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi loadTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one it had open.
            // Moves the cache service to the shared "audio_cache.dat". A different file it had
            // open is saved and unloaded first; a service with no cache loads the shared file.
            if (cacheService.cache != null) {
                // An open cache with an empty or missing file name is switched with the true flag.
                // A cache under another name is queued for saving and registered under that name
                // before switching.
                if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.switchCache("audio_cache.dat", true);
                    } else {
                        cacheService.queueSave(cacheService.currentFilename);
                        AudioCacheService.registerCache(cacheService.currentFilename, cacheService.cache);
                        cacheService.switchCache("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.switchCache("audio_cache.dat", false);
            }

            // Merge this activity's own cache file into the shared one and delete it.
            // The activity's own cache file, when present and not the one open, is merged into the
            // open cache and then deleted by AudioCacheLoader.
            if (!AudioCacheService.isFileNotFound(cacheService, "Audio218687_cache.dat")
                    && !"Audio218687_cache.dat".equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.foxsounds.extra.FILENAME", "Audio218687_cache.dat");
                intent.putExtra("com.example.foxsounds.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // A new task is started on every connection, after the switch, so it reconciles the
            // playlist against the shared cache file.
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = Audio218687.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * False without a cache service or for an empty name. Otherwise it checks whether the path
     * from getSavePath exists on disk.
     */
    private boolean savedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getSavePath(filename)).exists();
    }

    // Check the cache info and bring the cached items of the playlist up to date.
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio218687 activity;

        @Override
        protected final void onPostExecute(Boolean success) {
            if (!isCancelled() && success && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            Playlist list = activity.playlist;
            boolean update = false;

            if (list != null && activity.cacheService != null) {
                String extStgState = Environment.getExternalStorageState();
                // Here a read-only mount counts as storage present, because this pass only checks
                // that saved files exist.
                boolean hasExtStg = Environment.MEDIA_MOUNTED.equals(extStgState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStgState);

                boolean hasInternet = ConnectivityChecker.isOnline();

                if (activity.audioService != null) {
                    boolean isCurrentQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudio;
                    if (isCurrentQueue) {
                        currentAudio = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, AudioItem.empty() stands in as
                        // the current item.
                        currentAudio = AudioItem.empty();
                    }

                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentItem;
                            if (currentAudio != null && item.uri != null && currentAudio.uri != null) {
                                // Compares only what AudioItem.getFileName returns for each uri,
                                // ignoring case.
                                isCurrentItem = AudioItem.getFileName(item.uri)
                                        .equalsIgnoreCase(AudioItem.getFileName(currentAudio.uri));
                            } else {
                                isCurrentItem = false;
                            }

                            if (activity.cacheService.hasEntry(filename)) {
                                CacheItem fileItem = activity.cacheService.getCacheItem(filename);
                                // A saved entry whose file is gone, or whose storage is
                                // unavailable, is unpinned. A DOWNLOADED entry is pinned if its
                                // file exists, and otherwise reset to NONE.
                                if (fileItem.saved) {
                                    // The saved file may have been erased.
                                    if (!(hasExtStg && activity.savedFileExists(fileItem.savedFileName))) {
                                        activity.cacheService.setPinned(filename, false);
                                        update = true;
                                    }
                                } else if (fileItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (hasExtStg && activity.savedFileExists(fileItem.savedFileName)) {
                                        activity.cacheService.setPinned(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.Status.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.Status status = fileItem.status;
                                // Entries left QUEUED are requested again once the device is
                                // online, skipping live streams and items that are not cacheable.
                                if (hasInternet && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentQueue || !isCurrentItem)) {
                                    activity.cacheService.setStatus(filename, CacheItem.Status.STOPPED);
                                    update = true;
                                }
                            }

                            // The current row gets its live status: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other state the row is skipped
                            // without marking a change.
                            if (isCurrentQueue && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(filename, CacheItem.Status.PAUSED);
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the disk checks run: saved files that are gone are
                    // unpinned, and DOWNLOADED entries are pinned or reset.
                    int total = activity.playlist.size();
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.hasEntry(filename)) {
                                CacheItem fileItem = activity.cacheService.getCacheItem(filename);
                                if (fileItem.saved) {
                                    if (hasExtStg && activity.savedFileExists(fileItem.savedFileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(filename, false);
                                } else {
                                    if (fileItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasExtStg && activity.savedFileExists(fileItem.savedFileName)) {
                                        activity.cacheService.setPinned(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.Status.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }

            return update;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Every player broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.torlelor.foxsounds.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.torlelor.foxsounds.extra.STATE");
                intent.getIntExtra("com.torlelor.foxsounds.extra.PLAYER_TYPE", 0);
                // The STATE extra is required. valueOf throws for a null or unknown name.
                AudioService.State state = AudioService.State.valueOf(name);

                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets the seek bar to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // onStop may have nulled seekBar, so it is looked up again. A real title is
                    // blanked, while the no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        updatePlayButtons(false);
                        stopBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole UI, which also starts the once-a-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayButtons(false);
                        blinkTimeCurrent();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlelor.foxsounds.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.torlelor.foxsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                }
            } else if ("com.torlelor.foxsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. A non-empty text while the service is
                // stopped blanks the title, unless the title is already the placeholder.
                String desc = intent.getStringExtra("com.torlelor.foxsounds.extra.NOW_PLAYING_TEXT");
                if (desc != null && desc.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        desc = "";
                    }
                } else {
                    desc = getString(R.string.no_track);
                }

                setTrackTitle(desc);
            } else if ("com.torlelor.foxsounds.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torlelor.foxsounds.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title line.
                String desc = intent.getStringExtra("com.torlelor.foxsounds.extra.ERROR_MESSAGE");
                if (desc != null) {
                    setTrackTitle(desc);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    /**
     * Toggled on each tick. When it is true the time is shown, otherwise hidden, and then it
     * flips.
     */
    private boolean blinkOn = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on
     * pause or stop. A position of -1 resets the label to 0:00, and setProgress clamps the
     * negative value to the bar's minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, java.util.concurrent.TimeUnit.SECONDS.toMillis(1));
                }
            }
        }
    };

    // Update the play button based on the current state.
    private void updatePlayButtons(boolean isActive) {
        boolean isPlaying = isActive && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints with toolbarColor. SEQUENTIAL, or any other value, resets the drawable and
     * tints with accentColor, the off color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS uses the repeat icon and ONE_TRACK the repeat-one icon, both in toolbarColor.
     * OFF, or any other value, uses the repeat icon in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default: {
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the message instead of
     * queueing several.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up lazily and caches it. It does nothing when the layout has no such view.
     */
    private void setTimeTotal(final String time) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text is saved and shown after
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Stops blinking and leaves the current time visible.
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time, unless it already blinks.
    private void blinkTimeCurrent() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Looks the seek bar up again each time, since onStop drops it. With a service playing this
     * playlist, it sets range, time labels and listener. Otherwise it resets every control to the
     * stopped, no_track state.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean loaded = audioService.hasTrack();

                if (loaded) {
                    // The seek bar range is the track duration, in the same units as
                    // getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached yet, there is no
                    // status, or the status is the placeholder. A title already set from a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTimeTotal(TimeFormatter.format(pos));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, java.util.concurrent.TimeUnit.SECONDS.toMillis(1));
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each refresh. A user drag seeks only
                // while the service plays this playlist, but the label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's actual state.
                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is always cleared, so a later menu creation does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressPending = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The age limit is passed
     * through as given, 86,400,000 ms (one day) from onCreate and onRestart.
     */
    private void loadPlaylist(long maxAge) {
        // Ask the manager to load the saved playlist if it is not older than maxAge.
        Intent loadIntent = new Intent(
                "com.torlelor.foxsounds.Audio218687.PlaylistManager.action.LOAD", null,
                this, Audio218687_PlaylistManager.class);

        loadIntent.putExtra("com.torlelor.foxsounds.PlaylistManager.extra.FILENAME", "Audio218687_playlist.json");
        loadIntent.putExtra("com.torlelor.foxsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The playlist goes through the manager's static slot, which may receive null when no playlist
     * exists. It is written under the same file name used by load and expand.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
                "com.torlelor.foxsounds.Audio218687.PlaylistManager.action.SAVE", null,
                this, Audio218687_PlaylistManager.class);

        saveIntent.putExtra("com.torlelor.foxsounds.PlaylistManager.extra.FILENAME", "Audio218687_playlist.json");
        Audio218687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackOffset = 0;

                // Send an Intent for the play action.
                Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // With no playlist, track 0 is requested. Otherwise the current index is sent as
                // is, which may be -1 when no row is selected.
                int trackNum = 0;
                if (playlist != null) {
                    trackNum = playlist.getCurrentIndex();
                }

                svcIntent.putExtra("com.torlelor.foxsounds.extra.TRACK_INDEX", trackNum);
                svcIntent.putExtra("com.torlelor.foxsounds.extra.PLAYER_TYPE", 0);
                startService(svcIntent);

                eventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Send an Intent for the pause action.
                Intent svcIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(svcIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Send an Intent for the stop action.
                Intent svcIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(svcIntent);
            }
        } else if (id == R.id.prev) {
            // Send an Intent for the previous action.
            if (isPlayingPlaylist()) {
                Intent svcIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());

                startService(svcIntent);
            } else {
                if (playlist != null) {
                    // Without this playlist playing, only the displayed cursor moves and the list
                    // redraws to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Send an Intent for the next action.
            if (isPlayingPlaylist()) {
                Intent svcIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                startService(svcIntent);
            } else {
                if (playlist != null) {
                    // MANUAL marks the move as user-initiated for the playlist's next logic.
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = currentRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Key names in the getPrefs file, which differ from the constant names. Values are enum names,
     * for example SHUFFLE is stored as "SHUFFLE" under "PLAYLIST_MODE".
     */
    static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
}
