/*
 * Checks Playlist's navigation rules without the activity: what next and previous do at the end of
 * the list under each repeat mode, and that shuffling yields a permutation whose order next
 * follows and wraps.
 */
package com.torlelor.foxsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Builds a playlist of size URL items and puts the cursor on the last one, so each test starts
     * at the end of the list.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeat) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("t" + i, "T" + i, "", AudioItem.Type.URL));
        }
        playlist.repeatMode = repeat;
        playlist.setCurrentIndex(size - 1);
        return playlist;
    }

    @Test
    public void endOfLastTrackUnderEachRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // With repeat off, the end of the last track returns false and the index stays at 2.
        assertFalse(off.next(Playlist.Trigger.TRACK_END));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the same track, index 2, while previous still steps back to 1.
        assertTrue(one.next(Playlist.Trigger.TRACK_END));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.previous());
        assertEquals(1, one.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(all.next(Playlist.Trigger.TRACK_END));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffledOrderIsAPermutationAndWrapsRound() {
        Playlist playlist = playlist(5, Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);

        // With the cursor on the last entry of the shuffle order, a manual next moves to the first
        // entry under ALL_TRACKS and fails once repeat is off.
        playlist.setCurrentIndex(playlist.shuffleOrder.get(4));
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(playlist.shuffleOrder.get(0), Integer.valueOf(playlist.getCurrentIndex()));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(playlist.shuffleOrder.get(4));
        assertFalse(playlist.next(Playlist.Trigger.MANUAL));
    }
}
