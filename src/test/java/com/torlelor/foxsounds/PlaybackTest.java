/*
 * Tests playback through the UI. Each test opens the six-row playlist, acts by tapping rows,
 * clicking buttons or choosing menu items, and advances simulated time with pass. It then checks
 * the texts on screen, the AudioService state and the saved preferences. The assertions rely on
 * row 0 being Morning Chime, row 1 Evening Bell, row 2 the remote track and row 3 the Fox Radio
 * live stream.
 */
package com.torlelor.foxsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public final AppRule app = new AppRule(4000);

    private AudioService player() {
        // Looked up on every call so each test reads the service the current device has bound.
        return app.device.service(AudioService.class);
    }

    private Audio218687 open() {
        Audio218687 activity = app.start();
        app.until(() -> app.rows().size() == 6);
        return activity;
    }

    private boolean pauseShows() {
        return app.device.activity().findViewById(R.id.pause).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapPlaysTheTrack() {
        open();
        app.device.tap(0);
        // After 1200 ms the clock reads 0:01 and the chime's total reads 0:03.
        app.device.pass(Duration.ofMillis(1200));
        assertEquals("Morning Chime", app.text(R.id.track_title));
        assertEquals("0:01", app.text(R.id.time_current));
        assertEquals("0:03", app.text(R.id.time_total));
        assertTrue(pauseShows());
        assertTrue(app.rows().get(0).endsWith("| Playing"));
        assertFalse(player().isStreaming());
    }

    @Test
    public void remoteLengthFromTheServerAndALiveStreamPlaysOn() {
        open();
        app.device.tap(2);
        app.device.pass(Duration.ofSeconds(1));
        assertEquals("0:01", app.text(R.id.time_current));
        // The remote track's total of 0:04 comes from the file the server sends.
        assertEquals("0:04", app.text(R.id.time_total));
        app.device.tap(3);
        app.device.pass(Duration.ofSeconds(5));
        assertEquals("Fox Radio", player().getCurrentItem().title);
        assertTrue(player().isPlaying());
        // A live stream has no length, so the total reads 0:00 while it plays past 5 s.
        assertEquals("0:00", app.text(R.id.time_total));
    }

    @Test
    public void sourceThatCantBePlayedShowsTheError() {
        Audio218687 activity = open();
        ((AudioItem) ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(1)).uri = "missing.wav";
        app.device.tap(1);
        assertTrue(player().isStopped());
        assertEquals("Unable to play Evening Bell", app.text(R.id.track_title));
    }

    @Test
    public void playPauseStopAndContextActions() {
        open();
        app.device.tap(1);
        app.device.click(R.id.pause);
        assertTrue(player().isPaused());
        assertFalse(pauseShows());
        app.device.click(R.id.play);
        assertTrue(player().isPlaying());
        app.device.menu("Stop");
        assertTrue(player().isStopped());
        // Stopping clears the title.
        assertEquals("", app.text(R.id.track_title));

        app.device.hold(1);
        app.device.choose("Play");
        assertTrue(player().isPlaying());
        app.device.hold(1);
        app.device.choose("Pause");
        assertTrue(player().isPaused());
        app.device.pass(Duration.ofSeconds(1));
        app.device.hold(1);
        app.device.choose("Restart");
        // Restart puts the position back to 0 even after a second has passed while paused.
        assertEquals(0, player().getCurrentPosition());
        app.device.hold(1);
        app.device.choose("Stop");
        assertTrue(player().isStopped());
    }

    @Test
    public void nextAndPreviousMoveThePlayerOrOnlyTheSelection() {
        open();
        app.device.tap(0);
        app.device.click(R.id.next);
        assertEquals("Evening Bell", player().getCurrentItem().title);
        app.device.click(R.id.prev);
        assertEquals("Morning Chime", player().getCurrentItem().title);

        // With another playlist in the player, only the list's selection moves.
        Playlist other = new Playlist();
        other.id = "other";
        player().setPlaylist(other);
        app.device.click(R.id.next);
        assertEquals("Morning Chime", player().getCurrentItem().title);
        // The player still holds Morning Chime, while the list's selection has moved to row 1.
        assertTrue(app.rows().get(1).endsWith("| Current track"));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        open();
        app.device.tap(1);
        app.device.seek(2000);
        // seek sets the position in milliseconds: 2000 ms reads 0:02.
        assertEquals(2000, player().getCurrentPosition());
        assertEquals("0:02", app.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModes() {
        open();
        app.device.tap(0);
        app.device.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString(Audio218687.PLAYLIST_SHUFFLE_MODE, null));
        // Sorted, the shuffle order must hold each of the six row indexes exactly once.
        List<Integer> order = new ArrayList<>(player().getPlaylist().shuffleOrder);
        Collections.sort(order);
        assertEquals(List.of(0, 1, 2, 3, 4, 5), order);
        app.device.menu("Shuffle/Off");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        app.device.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs().getString(Audio218687.PLAYLIST_REPEAT_MODE, null));
        // With ONE_TRACK the 3 s chime is still current after 4 s, while with repeat off the same
        // wait moves on to Evening Bell.
        app.device.tap(0);
        app.device.pass(Duration.ofSeconds(4));
        assertEquals("Morning Chime", player().getCurrentItem().title);

        app.device.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        app.device.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        app.device.tap(0);
        app.device.pass(Duration.ofSeconds(4));
        assertEquals("Evening Bell", player().getCurrentItem().title);

        app.device.menu("Repeat/Single");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // Submenu items are named Parent/Child for both device.menu and findItem.
        assertTrue(Device.findItem(app.device.optionsMenu(), "Repeat/Single").isChecked());
    }

    private android.content.SharedPreferences prefs() {
        return app.device.app.getSharedPreferences("com.torlelor.foxsounds.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceBound() {
        // The extra is given directly rather than through the launcher intent; playback only
        // begins once the service is bound, so the test polls.
        app.device.start(new Intent().putExtra("AutoPlayTrack", 1));
        app.until(() -> player().isPlaying());
        assertEquals("Evening Bell", player().getCurrentItem().title);
    }
}
