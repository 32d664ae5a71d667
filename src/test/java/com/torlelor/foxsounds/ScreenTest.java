/*
 * Checks what the main screen shows and keeps: title, track rows, the idle player bar, the menu's
 * toast and share intents, and state that must survive a rotation. Each test starts the activity
 * through the rule and waits for the six rows before acting.
 */
package com.torlelor.foxsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Rule
    public final AppRule app = new AppRule(4000);

    @Test
    public void opensWithTitleTracksAndIdleBar() {
        Audio218687 activity = app.start();
        assertEquals("Fox Sounds", activity.getSupportActionBar().getTitle().toString());
        app.until(() -> app.rows().size() == 6);
        // The four listed tracks come first, then the two feed episodes; each row joins its fields
        // with " | ", and the last field is empty for every row here.
        assertEquals(Arrays.asList(
                "Morning Chime | A bright chime to wake up to | ",
                "Evening Bell | A low bell for the evening | ",
                "Remote Track | A track from the web | ",
                "Fox Radio | Live from the den | ",
                "Episode 1: Tracks in the Snow | How foxes hear what moves under the snow | ",
                "Episode 2: The Night Chorus | Calls and answers after dark | "), app.rows());
        assertEquals("No track playing", app.text(R.id.track_title));
        assertEquals("0:00", app.text(R.id.time_current));
        assertEquals("0:00", app.text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void goToCurrentTrackToastsAndSharesDescribeTracks() {
        app.start();
        app.until(() -> app.rows().size() == 6);
        app.device.menu("Go to current track");
        // With nothing playing, going to the current track only shows this hint.
        assertEquals("Tap a track to play it", ShadowToast.getTextOfLatestToast());

        // Sharing from the menu with no track sends only the app's name; sharing from a row's
        // context menu, below, sends that track's title and URL.
        app.device.menu("Share");
        Intent shared = shadowOf(app.device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Fox Sounds", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Row 2 is Remote Track, whose URL points at the local server.
        app.device.hold(2);
        app.device.choose("Share");
        shared = shadowOf(app.device.app).getNextStartedActivity();
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Remote Track http://localhost:8765/files/remote.wav",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsStatusTextAndListPosition() {
        Audio218687 activity = app.start();
        app.until(() -> app.rows().size() == 6);
        app.device.tap(1);
        // Tapping row 1 plays Evening Bell, and scrolling row 3 to the top gives a position for
        // the rotated activity to restore.
        activity.layoutManager.scrollToPositionWithOffset(3, 0);
        app.device.pass(Duration.ofMillis(500));
        app.device.rotate();

        Audio218687 rotated = app.device.activity();
        // Rotation must create a new activity; the title and first visible row are checked on that
        // one.
        assertNotSame(activity, rotated);
        assertEquals("Evening Bell", app.text(R.id.track_title));
        assertEquals(3, rotated.layoutManager.findFirstVisibleItemPosition());
    }
}
